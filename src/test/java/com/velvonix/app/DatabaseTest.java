/*
 * Robolectric check of the upgrade path in DatabaseManager. The database file "Signon" is first
 * created through the manager at version 7, then edited directly to look like a version 3 file by
 * dropping five Delivery columns and setting the version back. Reopening through the manager must
 * restore those columns, and a delivery inserted afterwards must keep DelType, XDockLocationID and
 * IsXDock. Each raw handle is opened only after manager.close, so the two never hold the file at
 * once.
 */
package com.velvonix.app;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvonix.app.util.DatabaseManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The local database is made at version 7 and older ones are brought forward. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Opens the same file the manager uses, bypassing it, so the version and columns can be
     * changed underneath it.
     */
    private SQLiteDatabase raw() {
        return SQLiteDatabase.openDatabase(context.getDatabasePath("Signon").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    private List<String> deliveryColumns(SQLiteDatabase db) {
        List<String> columns = new ArrayList<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(Delivery)", null)) {
            while (c.moveToNext()) {
                columns.add(c.getString(c.getColumnIndex("name")));
            }
        }
        return columns;
    }

    @Test
    public void aVersionThreeDatabaseIsBroughtToSeven() throws Exception {
        DatabaseManager manager = new DatabaseManager();
        manager.open(context);
        manager.close();
        SQLiteDatabase db = raw();
        assertEquals(7, db.getVersion());
        for (String column : new String[]{"DelType", "Cont", "XDockLocationID", "SourceID", "IsXDock"}) {
            db.execSQL("ALTER TABLE Delivery DROP COLUMN " + column);
        }
        // Version 3 with the five columns gone is the old layout that open must bring forward to
        // 7.
        db.setVersion(3);
        db.close();

        manager.open(context);
        manager.insertDelivery(new JSONObject().put("ID", "9").put("LoadID", "1").put("DelType", "CSD").put("XDockLocationID", 4).put("IsXDock", true));
        JSONObject stored = manager.getDeliveriesByLoadID("1").getJSONArray("deliveries").getJSONObject(0);
        assertEquals("CSD", stored.getString("DelType"));
        assertEquals(4, stored.getInt("XDockLocationID"));
        // The boolean comes back as the text "true", so the check compares strings.
        assertEquals("true", stored.getString("IsXDock"));
        manager.close();
        db = raw();
        assertEquals(7, db.getVersion());
        // SVS6 and RetTotes were never dropped; checking them too confirms the upgrade kept the
        // existing columns.
        assertTrue(deliveryColumns(db).containsAll(List.of("DelType", "Cont", "XDockLocationID", "SourceID", "IsXDock", "SVS6", "RetTotes")));
        db.close();
    }
}
