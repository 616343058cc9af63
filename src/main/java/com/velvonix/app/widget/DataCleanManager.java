/*
 * Both entry points share one path: cleanApplicationData runs cleanApplicationData2 with no extra
 * paths and then also empties Util.BasePath. The tables are cleared only while
 * Util.databaseManager is set; when it is null, only files are removed.
 */
package com.velvonix.app.widget;

import android.content.Context;

import com.velvonix.app.util.Util;

import java.io.File;

/**
 * Clears what the app keeps on the device for a load: cache files, the saved signatures, photos
 * and documents, and the local load, delivery, store and break rows. The RequestData queue and
 * the CONFIG preferences stay.
 */
public class DataCleanManager {

    public static void cleanApplicationData(Context context) {
        cleanApplicationData2(context);
        deleteFiles(new File(Util.BasePath));
    }

    /**
     * Same as cleanApplicationData but keeps Util.BasePath, where the update package waits to be
     * installed; also deletes the given paths.
     */
    public static void cleanApplicationData2(Context context, String... paths) {
        deleteFiles(context.getCacheDir());
        // Skips the tables when no DatabaseManager has been created yet, rather than throwing.
        if (Util.databaseManager != null) {
            Util.databaseManager.deleteLoads();
            Util.databaseManager.deleteDelivery();
            Util.databaseManager.deleteStore();
            Util.databaseManager.clearBreakTime();
        }
        // The varargs array is null only when a caller passes an explicit null.
        if (paths != null) {
            for (String path : paths) {
                deleteFiles(new File(path));
            }
        }
    }

    /**
     * Depth first: each child's contents go before the child itself. A directory passed in is
     * emptied but kept, a plain file passed in is deleted, and a path that does not exist does
     * nothing, because listFiles returns null and isFile is false. Failed deletes are not
     * reported.
     */
    private static void deleteFiles(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFiles(child);
                child.delete();
            }
        }
        if (file.isFile()) {
            file.delete();
        }
    }
}
