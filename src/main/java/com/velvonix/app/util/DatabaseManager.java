/*
 * Keeps a local SQLite store for queued request payloads, deliveries, loads, stores and break
 * times, and converts between that store and org.json objects. The nested helper creates all five
 * tables at version 7 and walks older databases forward one version step at a time. Callers must
 * call open before any other method, because every query goes through the database handle that
 * open sets. Deliveries, loads and stores go in through paired methods that turn JSON into column
 * values. Deliveries and stores come back out through methods that turn cursor rows into JSON.
 * Queued requests are read back as one JSON object and removed in a single delete.
 */
package com.velvonix.app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every instance method except open uses mDb, so each one throws a NullPointerException if it is
 * called before open or after a failed open.
 */
public class DatabaseManager {

    /**
     * Writable handle taken from the helper in open. The instance holds it until close releases
     * it.
     */
    private SQLiteDatabase mDb;
    /**
     * Kept so that close can release the helper as well as the database it handed out.
     */
    private DatabaseHelper mDbHelper;
    /**
     * The table-name fields must stay above the CREATE strings that concatenate them, because
     * static initializers run in textual order. The same names are also used in every query, so
     * renaming one here renames the table everywhere.
     */
    private static String REQUEST_TABLE = "RequestData";
    private static String DELIVERY_TABLE = "Delivery";
    private static String LOAD_TABLE = "Load";
    private static String STORE_TABLE = "Store";
    private static String BREAKTIME_TABLE = "BreakTime";

    /**
     * Queue of request payloads. The id is assigned by AUTOINCREMENT, data holds the serialized
     * JSON, deliveryid optionally ties a row to a delivery, and key is an int written into a TEXT
     * column.
     */
    private static String CREATE_REQUEST_DATABASE = "CREATE TABLE IF NOT EXISTS " + "\"" + REQUEST_TABLE + "\"" + " (\n" +
            "\"id\"  INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "\"data\"  TEXT,\n" +
            "\"deliveryid\"  TEXT,\n" +
            "\"key\"  TEXT\n" +
            ");";

    /**
     * Every column is TEXT, but createLoadContent writes ID as an int. ID is the primary key, so a
     * second insert with the same ID is rejected.
     */
    private static String CREATE_LOAD_DATABASE = "CREATE TABLE " + "\"" + LOAD_TABLE + "\"" + " (\n" +
            "\"ReturnSignature\"  TEXT,\n" +
            "\"LoadAvail\"  TEXT,\n" +
            "\"LoginName\"  TEXT,\n" +
            "\"UserID\"  TEXT,\n" +
            "\"LoadDesc\"  TEXT,\n" +
            "\"TimeOnDock\"  TEXT,\n" +
            "\"LoadNo\"  TEXT,\n" +
            "\"Driver\"  TEXT,\n" +
            "\"ReturnName\"  TEXT,\n" +
            "\"TimeOnDockString\"  TEXT,\n" +
            "\"Date\"  TEXT,\n" +
            "\"ReturnSignatureString\"  TEXT,\n" +
            "\"ID\"  TEXT,\n" +
            "\"LoscamTotal\"  TEXT,\n" +
            "\"ReturnsTimeStamp\"  TEXT,\n" +
            "\"EndOfLoadKilometres\"  TEXT,\n" +
            "\"LoadDespString\"  TEXT,\n" +
            "\"VehType\"  TEXT,\n" +
            "\"DateString\"  TEXT,\n" +
            "\"LoadAvailString\"  TEXT,\n" +
            "\"Trailer\"  TEXT,\n" +
            "\"ReturnsTimeStampString\"  TEXT,\n" +
            "\"Dock\"  TEXT,\n" +
            "\"Truck\"  TEXT,\n" +
            "\"StartOfLoadKilometres\"  TEXT,\n" +
            "\"ChepTotal\"  TEXT,\n" +
            "\"LoadDesp\"  TEXT,\n" +
            "\"IsFinish\"  TEXT,\n" +
            "PRIMARY KEY (\"ID\")\n" +
            ");";


    /**
     * Fresh installs get the columns that the upgrade steps add (RetTotes, SVS6, SVS12, DelType,
     * Cont, XDockLocationID, SourceID, IsXDock) directly from this statement. Any new column
     * therefore has to be added both here and in a new upgrade step. Drop values from the JSON are
     * stored in the column MyDrop.
     */
    private static String CREATE_DELIVERY_DATABASE = "CREATE TABLE " + "\"" + DELIVERY_TABLE + "\"" + " (\n"+
            "\"RyPallets\"  TEXT,\n" +
            "\"SignatureString\"  TEXT,\n" +
            "\"ChilledLoscam\"  TEXT,\n" +
            "\"DryLoscam\"  TEXT,\n" +
            "\"IsDelivery\"  TEXT,\n" +
            "\"LoadNo\"  TEXT,\n" +
            "\"ConNote\"  TEXT,\n" +
            "\"FrozenPallets\"  TEXT,\n" +
            "\"IsActive\"  TEXT,\n" +
            "\"StoreName\"  TEXT,\n" +
            "\"PODSignTimeStamp\"  TEXT,\n" +
            "\"ID\"  TEXT,\n" +
            "\"ReturnLoscam\"  TEXT,\n" +
            "\"WhyNoReturn\"  TEXT,\n" +
            "\"StoreDescription\"  TEXT,\n" +
            "\"Zone\"  TEXT,\n" +
            "\"DryChep\"  TEXT,\n" +
            "\"DryCartons\"  TEXT,\n" +
            "\"StoreLocation\"  TEXT,\n" +
            "\"ReferenceNo\"  TEXT,\n" +
            "\"ReturnChep\"  TEXT,\n" +
            "\"NoOfTotes\"  TEXT,\n" +
            "\"Notes\"  TEXT,\n" +
            "\"StoreNo\"  TEXT,\n" +
            "\"EndOfDay\"  TEXT,\n" +
            "\"SubContract\"  TEXT,\n" +
            "\"Phone\"  TEXT,\n" +
            "\"ChilledCartons\"  TEXT,\n" +
            "\"FrozenChep\"  TEXT,\n" +
            "\"UserID\"  TEXT,\n" +
            "\"ChilledPallets\"  TEXT,\n" +
            "\"ChilledChep\"  TEXT,\n" +
            "\"StartOfDayString\"  TEXT,\n" +
            "\"Signature\"  TEXT,\n" +
            "\"Time\"  TEXT,\n" +
            "\"TimeWindow\"  TEXT,\n" +
            "\"MyDrop\"  TEXT,\n" +
            "\"LoadID\"  TEXT,\n" +
            "\"FrozenLoscam\"  TEXT,\n" +
            "\"ReturnsTimeStamp\"  TEXT,\n" +
            "\"NoOfPallets\"  TEXT,\n" +
            "\"Description\"  TEXT,\n" +
            "\"Quantity\"  TEXT,\n" +
            "\"StartOfDay\"  TEXT,\n" +
            "\"EndOfDayString\"  TEXT,\n" +
            "\"Location\"  TEXT,\n" +
            "\"Contract\"  TEXT,\n" +
            "\"Sec\"  TEXT,\n" +
            "\"DelType\"  TEXT,\n" +
            "\"Cont\"  TEXT,\n" +
            "\"XDockLocationID\"  INTEGER,\n" +
            "\"SourceID\"  INTEGER,\n" +
            "\"IsXDock\"  TEXT,\n" +
            "\"Name\"  TEXT,\n" +
            "\"ReturnsTimeStampString\"  TEXT,\n" +
            "\"FrozenCartons\"  TEXT,\n" +
            "\"StoreID\"  TEXT,\n" +
            "\"DelTotes\"  TEXT,\n" +
            "\"RetTotes\"  TEXT,\n" +
            "\"SVS6\"  TEXT,\n" +
            "\"SVS12\"  TEXT,\n" +
            "\"PODSignTimeStampString\"  TEXT,\n" +
            "\"TimeString\"  TEXT,\n" +
            "\"FreshPallets\"  TEXT,\n" +
            "\"SDSP\"  TEXT,\n" +
            "PRIMARY KEY (\"ID\")\n" +
            ");";



    /**
     * The column set matches the keys that createStoreContent writes and createStoreJsonObject
     * reads. ID is the primary key, which lets insertStore overwrite a row in place.
     */
    private static String CREATE_STORE_DATABASE = "CREATE TABLE " + "\"" + STORE_TABLE + "\"" + " (\n"+
            "\"Name\"  TEXT,\n" +
            "\"ID\"  TEXT,\n" +
            "\"StoreNo\"  TEXT,\n" +
            "\"Location\"  TEXT,\n" +
            "\"Description\"  TEXT,\n" +
            "\"Time\"  TEXT,\n" +
            "\"TimeString\"  TEXT,\n" +
            "PRIMARY KEY (\"ID\")\n" +
            ");";

    /**
     * Holds one timestamp string per row, with an auto-assigned id.
     */
    private static String CREATE_BREAKTIME_DATABASE = "CREATE TABLE IF NOT EXISTS " + "\"" + BREAKTIME_TABLE + "\"" + " (\n" +
            "\"id\"  INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "\"time\"  TEXT\n" +
            ");";

    /**
     * SQLiteOpenHelper calls onCreate for a database that has no tables yet. It calls onUpgrade
     * when the stored version is lower than DATABASE_VERSION. Both run inside the first
     * getWritableDatabase call.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "Signon";
        /**
         * Raising this number requires a matching upgradeDatabaseToVersionN method and a branch
         * for it in onUpgrade. Otherwise the loop reaches the new version without changing
         * anything.
         */
        private static final int DATABASE_VERSION = 7;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Builds the full version-7 schema in one pass, so a fresh database never goes through the
         * upgrade steps.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_LOAD_DATABASE);
            db.execSQL(CREATE_DELIVERY_DATABASE);
            db.execSQL(CREATE_STORE_DATABASE);
            db.execSQL(CREATE_REQUEST_DATABASE);
            db.execSQL(CREATE_BREAKTIME_DATABASE);
        }

        /**
         * This step and the version-3 step run ALTER TABLE without first checking that the column
         * exists. They assume the database really is at the version before them.
         */
        private void upgradeDatabaseToVersion2(SQLiteDatabase db) {
            String toAddRetTotes = "ALTER TABLE "
                    + DELIVERY_TABLE + " ADD RetTotes TEXT;";

            db.execSQL(toAddRetTotes);
        }

        /**
         * Adds two columns one after the other. If the first ALTER succeeds and the second throws,
         * the step stops partway.
         */
        private void upgradeDatabaseToVersion3(SQLiteDatabase db) {
            String toAddSVS6 = "ALTER TABLE "
                    + DELIVERY_TABLE + " ADD SVS6 TEXT;";

            String toAddSVS12 = "ALTER TABLE "
                    + DELIVERY_TABLE + " ADD SVS12 TEXT;";

            db.execSQL(toAddSVS6);
            db.execSQL(toAddSVS12);
        }
        /**
         * From this step on, each ALTER is guarded by isFieldExist, so running a step against a
         * table that already has the column does nothing.
         */
        private void upgradeDatabaseToVersion4(SQLiteDatabase db) {
            String toAddDeliveryType = "ALTER TABLE "
                    + DELIVERY_TABLE + " ADD DelType TEXT;";

            // The guard reads the table's stored CREATE text through isFieldExist.
            if (!DatabaseManager.isFieldExist(db, DatabaseManager.DELIVERY_TABLE, "DelType"))
                db.execSQL(toAddDeliveryType);
        }

        /**
         * The Cont column is guarded by word-boundary matching, so an existing Contract column
         * does not count as Cont. The boundary fails between "Cont" and the letter "r" that
         * follows it.
         */
        private void upgradeDatabaseToVersion5(SQLiteDatabase db) {
            String toAddContract = "ALTER TABLE "
                    + DELIVERY_TABLE + " ADD Cont TEXT;";

            if (!DatabaseManager.isFieldExist(db, DatabaseManager.DELIVERY_TABLE, "Cont"))
                db.execSQL(toAddContract);
        }
        /**
         * XDockLocationID is added as INTEGER, which matches the optInt and getInt calls used for
         * it.
         */
        private void upgradeDatabaseToVersion6(SQLiteDatabase db) {
            String toAddXDockLocationID = "ALTER TABLE "
                    + DELIVERY_TABLE + " ADD XDockLocationID INTEGER;";

            if (!DatabaseManager.isFieldExist(db, DatabaseManager.DELIVERY_TABLE, "XDockLocationID"))
                db.execSQL(toAddXDockLocationID);
        }
        /**
         * Adds two columns, each with its own existence check. Either one can be skipped on its
         * own if it is already present.
         */
        private void upgradeDatabaseToVersion7(SQLiteDatabase db) {
            String toAddSourceID = "ALTER TABLE "
                    + DELIVERY_TABLE + " ADD SourceID INTEGER;";

            if (!DatabaseManager.isFieldExist(db, DatabaseManager.DELIVERY_TABLE, "SourceID"))
                db.execSQL(toAddSourceID);

            // IsXDock is checked separately from SourceID, so a table that has only one of them
            // still gains the other.
            String toAddIsXDock = "ALTER TABLE "
                    + DELIVERY_TABLE + " ADD IsXDock TEXT;";

            if (!DatabaseManager.isFieldExist(db, DatabaseManager.DELIVERY_TABLE, "IsXDock"))
                db.execSQL(toAddIsXDock);
        }


        /**
         * Applies every step between the stored version and the target version in ascending order.
         * For example, going from version 3 to 7 runs the steps for 4, 5, 6 and 7. Going from 6 to
         * 7 runs only step 7.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The loop starts one past oldVersion and includes newVersion. A version with no
            // branch, such as 1 or anything above 7, is passed over without any change.
            for (int i = oldVersion + 1; i < newVersion + 1; i++) {
                if (i == 2) {
                    upgradeDatabaseToVersion2(db);
                } else if (i == 3) {
                    upgradeDatabaseToVersion3(db);
                } else if (i == 4) {
                    upgradeDatabaseToVersion4(db);
                }else if (i == 5) {
                    upgradeDatabaseToVersion5(db);
                }else if (i == 6) {
                    upgradeDatabaseToVersion6(db);
                }else if (i == 7) {
                    upgradeDatabaseToVersion7(db);
                }
            }
        }
    }

    /**
     * Must be called before any other method. Each call builds a new helper and handle, replacing
     * whatever the previous call set.
     */
    public void open(Context ctx) {
        mDbHelper = new DatabaseHelper(ctx);
        // Opening for write is what triggers onCreate or onUpgrade when the schema needs it.
        mDb = mDbHelper.getWritableDatabase();
    }

    /**
     * Closes the database handle first and then the helper. After this, mDb is closed but still
     * set, so the instance needs open again before further use.
     */
    public void close() {
        mDb.close();
        mDbHelper.close();
    }

    /**
     * An empty string is skipped and writes no row. A null timestamp throws a NullPointerException
     * from the isEmpty call.
     */
    public void insertBreakTime(String timestamp) {
        if (!(timestamp.isEmpty())) {
            ContentValues values = new ContentValues();
            values.put("time", timestamp);

            // Only the time column is given. The id comes from AUTOINCREMENT.
            mDb.insert(BREAKTIME_TABLE, null, values);
        }
    }

    /**
     * Passing a null where clause deletes every break-time row.
     */
    public void clearBreakTime() {
        mDb.delete(BREAKTIME_TABLE, null, null);
    }

    /**
     * Returns the stored time strings in the order the query yields them; there is no ORDER BY. An
     * empty table gives an empty list.
     */
    public List<String> getBreakTime() {
        String selectQuery = "SELECT * FROM  " + BREAKTIME_TABLE;

        Cursor c = mDb.rawQuery(selectQuery, null);

        List<String> timeArray = new ArrayList<>();
        // moveToFirst returns false on an empty cursor, which skips the do-while. That matters
        // because the do-while body would otherwise read before checking for a row.
        if (c.moveToFirst()) {
            do {
                String time = c.getString(c.getColumnIndex("time"));
                timeArray.add(time);
            } while (c.moveToNext());
        }
        c.close();

        return timeArray;
    }

    /**
     * Queues a payload with no delivery link, so its deliveryid column stays NULL. The caller's
     * JSONObject is changed in place, because the timestamp key is added to it.
     */
    public void insertRequestData(int key, JSONObject data) {
        String PATTERN = "yyyy-MM-dd HH:mm:ss";
        // The pattern gives a 24-hour date and time, down to the second. SimpleDateFormat uses the
        // device's default time zone and locale.
        SimpleDateFormat sdf2 = new SimpleDateFormat(PATTERN);
        if (data != null && !data.toString().isEmpty()) {
            //add timeStamp to json
            try {
                // An existing timestamp key in the caller's object is overwritten with the current
                // time.
                data.put("timestamp", sdf2.format(new Date()));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ContentValues values = new ContentValues();
            // The int key goes into a TEXT column. getAllRequestData later reads it back as a
            // string.
            values.put("key", key);
            values.put("data", data.toString());

            mDb.insert(REQUEST_TABLE, null, values);

            // Sets the shared static flag after every queued insert. deleteAllRequestData clears
            // it.
            Util.hasData = true;
        }
    }

    /**
     * Same as the two-argument version, but also records deliveryID. updateDelivery(String,
     * JSONObject) looks rows up by that column.
     */
    public void insertRequestData(int key, JSONObject data, String deliveryID) {
        String PATTERN = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf2 = new SimpleDateFormat(PATTERN);
        if (data != null && !data.toString().isEmpty()) {
            //add timeStamp to json
            try {
                data.put("timestamp", sdf2.format(new Date()));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("data", data.toString());
            // A null deliveryID is stored as NULL, and the WHERE deliveryid=? lookup never matches
            // NULL.
            values.put("deliveryid", deliveryID);

            mDb.insert(REQUEST_TABLE, null, values);

            Util.hasData = true;
        }
    }

    /**
     * Returns {"RequestData": [...]}. Each element has the row's id, its key and its data parsed
     * back into an object. deliveryid is not included. An empty table gives an empty array.
     */
    public JSONObject getAllRequestData() {

        String selectQuery = "SELECT * FROM  " + REQUEST_TABLE;

        Cursor c = mDb.rawQuery(selectQuery, null);

        JSONObject requestsDataObject = new JSONObject();
        JSONArray requestsArray = new JSONArray();
        if (c.moveToFirst()) {
            do {

                JSONObject requestObject = new JSONObject();
                try {
                    // id is an INTEGER column, but getString returns it as text, so the JSON holds
                    // the id as a string.
                    requestObject.put("id", c.getString(c.getColumnIndex("id")));
                    requestObject.put("key", c.getString(c.getColumnIndex("key")));
                    // If the stored text does not parse, the JSONException is caught. The element
                    // is still added, holding only id and key.
                    JSONObject data = new JSONObject(c.getString(c.getColumnIndex("data")));
                    requestObject.put("data", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The element is added after the try block, so it is kept whether or not parsing
                // succeeded.
                requestsArray.put(requestObject);
            } while (c.moveToNext());
        }
        c.close();

        try {
            // The array is attached only after it is filled. put can only fail here on a null
            // name, so this catch is not expected to run.
            requestsDataObject.put("RequestData", requestsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return requestsDataObject;
    }

    /**
     * Deletes every queued request and clears the shared flag that the insert methods set.
     */
    public void deleteAllRequestData() {
        mDb.delete(REQUEST_TABLE, null, null);
        Util.hasData = false;
    }

    /**
     * Uses plain insert. If a row already has the same ID, SQLiteDatabase.insert returns -1
     * instead of throwing, and no row is written.
     */
    public void insertDelivery(JSONObject deliveryData) {
        if (deliveryData != null)
            mDb.insert(DELIVERY_TABLE, null, createDeliveryContent(deliveryData));
    }

    /**
     * These three methods each empty one table with a null where clause. The table itself and its
     * schema stay in place.
     */
    public void deleteDelivery() {
        mDb.delete(DELIVERY_TABLE, null, null);
    }
    public void deleteLoads() {
        mDb.delete(LOAD_TABLE, null, null);
    }
    public void deleteStore() {
        mDb.delete(STORE_TABLE, null, null);
    }
    /**
     * Updates the delivery if any queued request references deliveryData's ID. If none does, it
     * inserts the delivery only when deliveryID starts with "#", and otherwise changes nothing.
     * For example, ID 12 with a queued request updates the row. "#12" with none inserts a row.
     * "12" with none does nothing. deliveryID is used only for the prefix test, and deliveryData
     * must not be null.
     */
    public void updateDelivery(String deliveryID, JSONObject deliveryData) {
        String selectRequestQuery = "SELECT * FROM  " + REQUEST_TABLE + " WHERE deliveryid=?";

        // The lookup key comes from deliveryData's ID field, not from the deliveryID argument.
        Cursor c = mDb.rawQuery(selectRequestQuery, new String[] {"" + deliveryData.optString("ID")});

        // A match means the delivery row is rewritten through updateDelivery(JSONObject), which
        // matches rows by the same ID.
        if (c.moveToFirst()) {
            updateDelivery(deliveryData);
        } else {
            // The insert goes through insertDelivery(JSONObject). That call does nothing if a row
            // with this ID already exists.
            if (deliveryID.startsWith("#"))
                insertDelivery(deliveryData);
        }
        c.close();
    }

    /**
     * Inserts prepared values directly, skipping the JSON mapping. A null argument is ignored.
     */
    public void insertDelivery(ContentValues values) {
        if (values != null) {

            mDb.insert(DELIVERY_TABLE, null, values);
        }
    }

    /**
     * Plain insert, so a load whose ID is already stored is not written. SQLiteDatabase.insert
     * returns -1 in that case.
     */
    public void insertLoad(JSONObject loadData) {
        if (loadData != null) {
            mDb.insert(LOAD_TABLE, null, createLoadContent(loadData));
        }
    }

    /**
     * Unlike the load and delivery inserts, this one uses replace.
     */
    public void insertStore(JSONObject storeData) {
        if (storeData != null) {
            // replace deletes any row whose ID conflicts and then inserts, so a repeated store ID
            // overwrites the old data instead of failing.
            mDb.replace(STORE_TABLE, null, createStoreContent(storeData));
        }
    }

    /**
     * Returns {"deliveries": [...]}, holding every row whose LoadID equals id. No match gives an
     * empty array. The empty-string prefix turns a null id into the text "null".
     */
    public JSONObject getDeliveriesByLoadID(String id) {
        String selectQuery = "SELECT * FROM " + DELIVERY_TABLE + " WHERE LoadID =?";

        Cursor c = mDb.rawQuery(selectQuery, new String[] {"" + id});

        JSONObject deliveries = createDeliveryJsonObject(c);
        c.close();
        return deliveries;
    }

    /**
     * Returns the first matching store as an object, or an empty object if there is no match. The
     * cursor is closed here after createStoreJsonObject has read it.
     */
    public JSONObject getStoreByID(String id) {
        String selectQuery = "SELECT * FROM " + STORE_TABLE + " WHERE ID =?";

        Cursor c = mDb.rawQuery(selectQuery, new String[] {"" + id});

        JSONObject store = createStoreJsonObject(c);
        c.close();
        return store;
    }

    /**
     * Rewrites every mapped column of each row whose ID matches. Keys missing from deliveryData
     * are written as empty strings, not left as they were. If no row matches, nothing changes.
     */
    public void updateDelivery(JSONObject deliveryData) {
        mDb.update(DELIVERY_TABLE, createDeliveryContent(deliveryData), "ID=?", new String[] {"" + deliveryData.optString("ID")});
    }

    /**
     * Same shape as getDeliveriesByLoadID, but covers every row in the table.
     */
    public JSONObject getDeliveries() {
        String selectQuery = "SELECT * FROM " + DELIVERY_TABLE + " ";

        Cursor c = mDb.rawQuery(selectQuery, null);

        JSONObject deliveries = createDeliveryJsonObject(c);
        c.close();
        return deliveries;
    }

    /**
     * Missing string keys become empty strings. ID is read with optInt, so a missing or
     * non-numeric ID becomes 0, and a numeric string such as "7" becomes 7.
     */
    public ContentValues createStoreContent(JSONObject storeObject)
    {
        ContentValues values = new ContentValues();
        values.put("Name", storeObject.optString("Name", ""));
        // All stores without a usable ID share the ID 0. Because insertStore uses replace, each
        // one overwrites the one before it.
        values.put("ID", storeObject.optInt("ID", 0));
        values.put("StoreNo", storeObject.optString("StoreNo", ""));
        values.put("Location", storeObject.optString("Location", ""));
        values.put("Description", storeObject.optString("Description", ""));
        values.put("Time", storeObject.optString("Time", ""));
        values.put("TimeString", storeObject.optString("TimeString", ""));

        return values;
    }

    /**
     * Reads only the first row of the cursor and leaves closing it to the caller. An empty cursor
     * gives an empty object.
     */
    public JSONObject createStoreJsonObject(Cursor c)
    {
        JSONObject storeObject = new JSONObject();

        try {
            // moveToFirst positions the cursor on the only row that this method reads.
            if (c.moveToFirst()) {
                storeObject.put("Name",  c.getString(c.getColumnIndex("Name")));
                storeObject.put("StoreNo",  c.getString(c.getColumnIndex("StoreNo")));
                storeObject.put("Location",  c.getString(c.getColumnIndex("Location")));
                storeObject.put("Description",  c.getString(c.getColumnIndex("Description")));
                storeObject.put("Time",  c.getString(c.getColumnIndex("Time")));
                storeObject.put("TimeString",  c.getString(c.getColumnIndex("TimeString")));
                // ID is read with getInt, turning the stored text back into a number. This mirrors
                // the optInt used in createStoreContent.
                storeObject.put("ID",  c.getInt(c.getColumnIndex("ID")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return storeObject;

    }

    /**
     * Maps each load JSON key to the column of the same name. A missing string key defaults to an
     * empty string.
     */
    public ContentValues createLoadContent(JSONObject loadObject)
    {
        ContentValues values = new ContentValues();

        values.put("ReturnSignature", loadObject.optString("ReturnSignature", ""));
        values.put("LoadAvail", loadObject.optString("LoadAvail", ""));
        values.put("LoginName", loadObject.optString("LoginName", ""));
        values.put("UserID", loadObject.optString("UserID", ""));
        values.put("LoadDesc", loadObject.optString("LoadDesc", ""));
        values.put("TimeOnDock", loadObject.optString("TimeOnDock", ""));
        values.put("LoadNo", loadObject.optString("LoadNo", ""));
        values.put("Driver", loadObject.optString("Driver", ""));
        values.put("ReturnName", loadObject.optString("ReturnName", ""));
        values.put("TimeOnDockString", loadObject.optString("TimeOnDockString", ""));
        values.put("Date", loadObject.optString("Date", ""));
        values.put("ReturnSignatureString", loadObject.optString("ReturnSignatureString", ""));
        // ID is the only integer value here. It defaults to 0 when missing or not numeric, so all
        // such loads collide on the primary key 0.
        values.put("ID", loadObject.optInt("ID", 0));
        values.put("LoscamTotal", loadObject.optString("LoscamTotal", ""));
        values.put("ReturnsTimeStamp", loadObject.optString("ReturnsTimeStamp", ""));
        values.put("EndOfLoadKilometres", loadObject.optString("EndOfLoadKilometres", ""));
        values.put("LoadDespString", loadObject.optString("LoadDespString", ""));
        values.put("VehType", loadObject.optString("VehType", ""));
        values.put("DateString", loadObject.optString("DateString", ""));
        values.put("LoadAvailString", loadObject.optString("LoadAvailString", ""));
        values.put("Trailer", loadObject.optString("Trailer", ""));
        values.put("ReturnsTimeStampString", loadObject.optString("ReturnsTimeStampString", ""));
        values.put("Dock", loadObject.optString("Dock", ""));
        values.put("Truck", loadObject.optString("Truck", ""));
        values.put("StartOfLoadKilometres", loadObject.optString("StartOfLoadKilometres", ""));
        values.put("ChepTotal", loadObject.optString("ChepTotal", ""));
        values.put("LoadDesp", loadObject.optString("LoadDesp", ""));
        values.put("IsFinish", loadObject.optString("IsFinish", ""));

        return values;
    }

    /**
     * Maps delivery JSON to columns, mostly under the same names, with an empty string for any
     * missing key. createDeliveryJsonObject reverses this mapping key for key. A field added to
     * one of the two methods must also be added to the other.
     */
    public ContentValues createDeliveryContent(JSONObject deliveryObject)
    {
        ContentValues values = new ContentValues();

        values.put("RyPallets", deliveryObject.optString("RyPallets", ""));
        values.put("DryLoscam", deliveryObject.optString("DryLoscam", ""));
        values.put("SignatureString", deliveryObject.optString("SignatureString", ""));
        values.put("ChilledLoscam", deliveryObject.optString("ChilledLoscam", ""));
        values.put("IsDelivery", deliveryObject.optString("IsDelivery", ""));
        values.put("LoadNo", deliveryObject.optString("LoadNo", ""));
        values.put("ConNote", deliveryObject.optString("ConNote", ""));
        values.put("FrozenPallets", deliveryObject.optString("FrozenPallets", ""));
        values.put("IsActive", deliveryObject.optString("IsActive", ""));
        values.put("StoreName", deliveryObject.optString("StoreName", ""));
        values.put("PODSignTimeStamp", deliveryObject.optString("PODSignTimeStamp", ""));
        // ID stays a string here, unlike in the load and store mappings. Every delivery without an
        // ID gets the empty string as its primary key, so after the first one the rest fail to
        // insert.
        values.put("ID", deliveryObject.optString("ID", ""));
        values.put("ReturnLoscam", deliveryObject.optString("ReturnLoscam", ""));
        values.put("WhyNoReturn", deliveryObject.optString("WhyNoReturn", ""));
        values.put("StoreDescription", deliveryObject.optString("StoreDescription", ""));
        values.put("Zone", deliveryObject.optString("Zone", ""));
        values.put("DryChep", deliveryObject.optString("DryChep", ""));
        values.put("DryCartons", deliveryObject.optString("DryCartons", ""));
        values.put("StoreLocation", deliveryObject.optString("StoreLocation", ""));
        values.put("ReferenceNo", deliveryObject.optString("ReferenceNo", ""));
        values.put("ReturnChep", deliveryObject.optString("ReturnChep", ""));
        values.put("NoOfTotes", deliveryObject.optString("NoOfTotes", ""));
        values.put("Notes", deliveryObject.optString("Notes", ""));
        values.put("DelType", deliveryObject.optString("DelType", ""));
        values.put("Cont", deliveryObject.optString("Cont", ""));
        // XDockLocationID and SourceID go in as ints, default to 0, and are stored in INTEGER
        // columns.
        values.put("XDockLocationID", deliveryObject.optInt("XDockLocationID", 0));
        values.put("SourceID", deliveryObject.optInt("SourceID", 0));
        values.put("IsXDock", deliveryObject.optString("IsXDock", ""));
        values.put("StoreNo", deliveryObject.optString("StoreNo", ""));
        values.put("EndOfDay", deliveryObject.optString("EndOfDay", ""));
        values.put("SubContract", deliveryObject.optString("SubContract", ""));
        values.put("Phone", deliveryObject.optString("Phone", ""));
        values.put("ChilledCartons", deliveryObject.optString("ChilledCartons", ""));
        values.put("FrozenChep", deliveryObject.optString("FrozenChep", ""));
        values.put("UserID", deliveryObject.optString("UserID", ""));
        values.put("ChilledPallets", deliveryObject.optString("ChilledPallets", ""));
        values.put("ChilledChep", deliveryObject.optString("ChilledChep", ""));
        values.put("StartOfDayString", deliveryObject.optString("StartOfDayString", ""));
        values.put("Signature", deliveryObject.optString("Signature", ""));
        values.put("Time", deliveryObject.optString("Time", ""));
        values.put("TimeWindow", deliveryObject.optString("TimeWindow", ""));
        // The JSON key Drop is stored in the column MyDrop. createDeliveryJsonObject maps it back
        // to Drop.
        values.put("MyDrop", deliveryObject.optString("Drop", ""));
        values.put("LoadID", deliveryObject.optString("LoadID", ""));
        values.put("FrozenLoscam", deliveryObject.optString("FrozenLoscam", ""));
        values.put("ReturnsTimeStamp", deliveryObject.optString("ReturnsTimeStamp", ""));
        values.put("NoOfPallets", deliveryObject.optString("NoOfPallets", ""));
        values.put("Description", deliveryObject.optString("Description", ""));
        values.put("Quantity", deliveryObject.optString("Quantity", ""));
        values.put("StartOfDay", deliveryObject.optString("StartOfDay", ""));
        values.put("EndOfDayString", deliveryObject.optString("EndOfDayString", ""));
        values.put("Location", deliveryObject.optString("Location", ""));
        values.put("Contract", deliveryObject.optString("Contract", ""));
        values.put("Sec", deliveryObject.optString("Sec", ""));
        values.put("Name", deliveryObject.optString("Name", ""));
        values.put("ReturnsTimeStampString", deliveryObject.optString("ReturnsTimeStampString", ""));
        values.put("FrozenCartons", deliveryObject.optString("FrozenCartons", ""));
        values.put("StoreID", deliveryObject.optString("StoreID", ""));
        values.put("DelTotes", deliveryObject.optString("DelTotes", ""));
        values.put("RetTotes", deliveryObject.optString("RetTotes", ""));
        values.put("PODSignTimeStampString", deliveryObject.optString("PODSignTimeStampString", ""));
        values.put("TimeString", deliveryObject.optString("TimeString", ""));
        values.put("SDSP", deliveryObject.optString("SDSP", ""));
        values.put("SVS6", deliveryObject.optString("SVS6", ""));
        values.put("SVS12", deliveryObject.optString("SVS12", ""));
        values.put("FreshPallets", deliveryObject.optString("FreshPallets", ""));

        return values;
    }

    /**
     * Builds {"deliveries": [...]} from every cursor row and leaves closing the cursor to the
     * caller. An empty cursor still gives the wrapper holding an empty array.
     */
    public JSONObject createDeliveryJsonObject(Cursor c)
    {
        JSONObject deliveriesObject = new JSONObject();

        JSONArray deliveryArray = new JSONArray();

        try {
            // The array is attached before it is filled. That works because the wrapper keeps a
            // reference to the array, so rows added later still appear in the returned object.
            deliveriesObject.put("deliveries", deliveryArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Starts from the first row whatever the cursor's current position, which is why
        // getDeliveries and getDeliveriesByLoadID can pass a fresh cursor.
        if (c.moveToFirst()) {
            do {

                JSONObject deliveryObject = new JSONObject();
                try {
                    deliveryObject.put("RyPallets",  c.getString(c.getColumnIndex("RyPallets")));
                    deliveryObject.put("DryLoscam",  c.getString(c.getColumnIndex("DryLoscam")));
                    deliveryObject.put("SignatureString",  c.getString(c.getColumnIndex("SignatureString")));
                    deliveryObject.put("ChilledLoscam",  c.getString(c.getColumnIndex("ChilledLoscam")));
                    deliveryObject.put("IsDelivery", c.getString(c.getColumnIndex("IsDelivery")));
                    deliveryObject.put("LoadNo",  c.getString(c.getColumnIndex("LoadNo")));
                    deliveryObject.put("ConNote",  c.getString(c.getColumnIndex("ConNote")));
                    deliveryObject.put("FrozenPallets",  c.getString(c.getColumnIndex("FrozenPallets")));
                    deliveryObject.put("IsActive",  c.getString(c.getColumnIndex("IsActive")));
                    deliveryObject.put("StoreName",  c.getString(c.getColumnIndex("StoreName")));
                    deliveryObject.put("PODSignTimeStamp",  c.getString(c.getColumnIndex("PODSignTimeStamp")));
                    deliveryObject.put("ID",  c.getString(c.getColumnIndex("ID")));
                    deliveryObject.put("ReturnLoscam",  c.getString(c.getColumnIndex("ReturnLoscam")));
                    deliveryObject.put("WhyNoReturn", c.getString(c.getColumnIndex("WhyNoReturn")));
                    deliveryObject.put("StoreDescription",  c.getString(c.getColumnIndex("StoreDescription")));
                    deliveryObject.put("Zone",  c.getString(c.getColumnIndex("Zone")));
                    deliveryObject.put("DryChep",  c.getString(c.getColumnIndex("DryChep")));
                    deliveryObject.put("DryCartons",  c.getString(c.getColumnIndex("DryCartons")));
                    deliveryObject.put("StoreLocation",  c.getString(c.getColumnIndex("StoreLocation")));
                    deliveryObject.put("ReferenceNo",  c.getString(c.getColumnIndex("ReferenceNo")));
                    deliveryObject.put("ReturnChep",  c.getString(c.getColumnIndex("ReturnChep")));
                    deliveryObject.put("NoOfTotes",  c.getString(c.getColumnIndex("NoOfTotes")));
                    deliveryObject.put("Notes",  c.getString(c.getColumnIndex("Notes")));
                    deliveryObject.put("DelType",  c.getString(c.getColumnIndex("DelType")));
                    deliveryObject.put("Cont",  c.getString(c.getColumnIndex("Cont")));
                    deliveryObject.put("XDockLocationID", c.getInt(c.getColumnIndex("XDockLocationID")));
                    deliveryObject.put("SourceID", c.getInt(c.getColumnIndex("SourceID")));
                    deliveryObject.put("IsXDock", c.getString(c.getColumnIndex("IsXDock")));
                    deliveryObject.put("StoreNo",  c.getString(c.getColumnIndex("StoreNo")));
                    deliveryObject.put("EndOfDay",  c.getString(c.getColumnIndex("EndOfDay")));
                    deliveryObject.put("SubContract",  c.getString(c.getColumnIndex("SubContract")));
                    deliveryObject.put("Phone",  c.getString(c.getColumnIndex("Phone")));
                    deliveryObject.put("ChilledCartons",  c.getString(c.getColumnIndex("ChilledCartons")));
                    deliveryObject.put("FrozenChep",  c.getString(c.getColumnIndex("FrozenChep")));
                    deliveryObject.put("UserID",  c.getString(c.getColumnIndex("UserID")));
                    deliveryObject.put("ChilledPallets",  c.getString(c.getColumnIndex("ChilledPallets")));
                    deliveryObject.put("ChilledChep",  c.getString(c.getColumnIndex("ChilledChep")));
                    deliveryObject.put("StartOfDayString",  c.getString(c.getColumnIndex("StartOfDayString")));
                    deliveryObject.put("Signature",  c.getString(c.getColumnIndex("Signature")));
                    deliveryObject.put("Time",  c.getString(c.getColumnIndex("Time")));
                    deliveryObject.put("TimeWindow",  c.getString(c.getColumnIndex("TimeWindow")));
                    // Reads the MyDrop column back under the JSON key Drop.
                    deliveryObject.put("Drop", c.getString(c.getColumnIndex("MyDrop")));
                    deliveryObject.put("LoadID",  c.getString(c.getColumnIndex("LoadID")));
                    deliveryObject.put("FrozenLoscam",  c.getString(c.getColumnIndex("FrozenLoscam")));
                    deliveryObject.put("ReturnsTimeStamp",  c.getString(c.getColumnIndex("ReturnsTimeStamp")));
                    deliveryObject.put("NoOfPallets",  c.getString(c.getColumnIndex("NoOfPallets")));
                    deliveryObject.put("Description",  c.getString(c.getColumnIndex("Description")));
                    deliveryObject.put("Quantity",  c.getString(c.getColumnIndex("Quantity")));
                    deliveryObject.put("StartOfDay",  c.getString(c.getColumnIndex("StartOfDay")));
                    deliveryObject.put("EndOfDayString",  c.getString(c.getColumnIndex("EndOfDayString")));
                    deliveryObject.put("Location",  c.getString(c.getColumnIndex("Location")));
                    deliveryObject.put("Contract",  c.getString(c.getColumnIndex("Contract")));
                    deliveryObject.put("Sec",  c.getString(c.getColumnIndex("Sec")));
                    deliveryObject.put("Name",  c.getString(c.getColumnIndex("Name")));
                    deliveryObject.put("ReturnsTimeStampString",  c.getString(c.getColumnIndex("ReturnsTimeStampString")));
                    deliveryObject.put("FrozenCartons",  c.getString(c.getColumnIndex("FrozenCartons")));
                    deliveryObject.put("StoreID",  c.getString(c.getColumnIndex("StoreID")));
                    deliveryObject.put("DelTotes",  c.getString(c.getColumnIndex("DelTotes")));
                    deliveryObject.put("RetTotes",  c.getString(c.getColumnIndex("RetTotes")));
                    deliveryObject.put("PODSignTimeStampString",  c.getString(c.getColumnIndex("PODSignTimeStampString")));
                    deliveryObject.put("TimeString",  c.getString(c.getColumnIndex("TimeString")));
                    deliveryObject.put("SDSP",  c.getString(c.getColumnIndex("SDSP")));
                    deliveryObject.put("SVS6",  c.getString(c.getColumnIndex("SVS6")));
                    deliveryObject.put("SVS12",  c.getString(c.getColumnIndex("SVS12")));
                    deliveryObject.put("FreshPallets",  c.getString(c.getColumnIndex("FreshPallets")));

                    // Each row is added only after all its fields were put. If any put throws,
                    // that row is left out and the loop moves on. A column that holds NULL makes
                    // getString return null, and org.json's put with a null value removes the key
                    // instead of storing it.
                    deliveryArray.put(deliveryObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (c.moveToNext());
        }

        return deliveriesObject;
    }
    /**
     * Checks whether or not there is a column for a field exists in the table.
     *
     * @param db is SQLiteDatabase.
     * @param tableName is Name of Table.
     * @param fieldName is the Column Name for the desired Field.
     * @return Returns true if field Exists, False Otherwise.
     */
    private static boolean isFieldExist(SQLiteDatabase db, String tableName, String fieldName) {
        boolean isExist = false;
        // Reads the CREATE TABLE text that SQLite stores in sqlite_master, not the column list.
        // Finding a column depends on that text naming it. An unknown table gives no row, and the
        // method then returns false.
        Cursor res = db.rawQuery("select sql from sqlite_master where type = 'table' and name = '" + tableName + "'", null);
        String CurrentColumns = null;
        try {
            if (res != null && res.moveToFirst()) {
                // Only the first row is read. The table name is unique, so at most one table row
                // can match.
                CurrentColumns = res.getString(res.getColumnIndex("sql"));
            }
        } finally {
            if (res != null)
                res.close();
        }

        // A null value here means the table was not found, and the method reports the field as
        // absent.
        if (CurrentColumns != null) {
            // (?s) lets . match the line breaks in the stored statement. The \b anchors stop a
            // partial-word hit, so DelType matches the column DelType but the name Del alone would
            // not. fieldName becomes part of the regular expression, so it should contain only
            // word characters.
            if (CurrentColumns.matches("(?s).*\\b" + fieldName + "\\b.*")) {
                isExist = true;
            }
        }

        return isExist;
    }
}
