/*
 * Stores MQTT connection definitions in a SQLite table so they survive process restarts, with one
 * row per connection keyed by name. Each add method runs a row count check, a name check and an
 * insert inside one transaction. Each also records a connection type, so getMqttConnections can
 * later rebuild the matching PartnerMqttConnection or GeneralMqttConnection. Topic filters are
 * kept as a JSON string array, which addTopic and removeTopic read, edit as a set and write back.
 * Every method opens the database itself and closes it before returning, so no handle outlives a
 * call.
 */
package so.partner.lib.android.mqtt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Hashtable;

import so.partner.lib.android.dev.Logger;
import so.partner.lib.android.sqlite.SQLiteHelper;
import so.partner.lib.android.utils.FileUtils;
import so.partner.lib.android.utils.Utils;

class MqttConnectionsDB extends SQLiteOpenHelper {
    private static final String TAG = MqttConnectionsDB.class.getSimpleName();

    private static final String DATABASE_NAME = "mqtt_connections_db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, and
     * onUpgrade only handles a start from version 1.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String TABLE_CONNECTION = "connection";
    private static final String CONNECTION_ATTRIBUTE_NAME = "name";
    private static final String CONNECTION_ATTRIBUTE_SERVER_URI = "server_uri";
    private static final String CONNECTION_ATTRIBUTE_API_KEY = "api_key";
    private static final String CONNECTION_ATTRIBUTE_CLIENT_ID = "client_id";
    private static final String CONNECTION_ATTRIBUTE_PASSWORD = "password";
    private static final String CONNECTION_ATTRIBUTE_TOPIC_FILTERS = "topic_filters";
    private static final String CONNECTION_ATTRIBUTE_TYPE = "type";
    private static final String CONNECTION_ATTRIBUTE_ALIVE_INTERVAL = "alive_interval";

    /**
     * Kept only so caught exceptions can be written to a file through FileUtils.
     */
    private Context mContext;

    MqttConnectionsDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.i(TAG, "onCreate");

        // Column order matters because getMqttConnections and the topic methods read columns by
        // position: index 4 is topic_filters, 5 is type and 6 is alive_interval. The name is the
        // primary key, and api_key is the only nullable text column because general connections
        // store none.
        SQLiteHelper.createTable(db,
                TABLE_CONNECTION,
                CONNECTION_ATTRIBUTE_NAME + " TEXT PRIMARY KEY NOT NULL, " +
                        CONNECTION_ATTRIBUTE_SERVER_URI + " TEXT NOT NULL, " +
                        CONNECTION_ATTRIBUTE_API_KEY + " TEXT, " +
                        CONNECTION_ATTRIBUTE_CLIENT_ID + " TEXT NOT NULL, " +
                        CONNECTION_ATTRIBUTE_TOPIC_FILTERS + " TEXT NOT NULL, " +
                        CONNECTION_ATTRIBUTE_TYPE + " TEXT NOT NULL, " +
                        CONNECTION_ATTRIBUTE_ALIVE_INTERVAL + " INTEGER DEFAULT(600)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.i(TAG, "onUpgrade");

        // Only a version 1 table lacks alive_interval. Appending it with ALTER places it last, at
        // position 6 where getMqttConnections reads it, and existing rows take the column default.
        if (oldVersion == 1) {
            db.execSQL("ALTER TABLE " + TABLE_CONNECTION + " ADD " + CONNECTION_ATTRIBUTE_ALIVE_INTERVAL + " INTEGER DEFAULT(60)");
        }
    }

    /**
     * Inserts a partner-type row that carries an API key and returns true. It returns false
     * without writing when three rows already exist, when the name is already stored, or when any
     * step throws. Example: with rows "a" and "b" stored, adding "a" fails the name check and
     * adding "c" succeeds; a later "d" then fails the count check.
     */
    boolean addConnection(String name, String serverUri, String apiKey, String clientId, String[] topicFilters, int aliveInterval) {
        boolean result = false;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        Cursor c = null;

        try {
            String addSql = "SELECT * FROM " + TABLE_CONNECTION;
            c = db.rawQuery(addSql, null);
            // at most three connections are stored
            if (c.getCount() < 3) {
                // The count cursor is closed before being replaced by the name lookup. When the
                // count check fails, that same cursor is closed after the if block instead.
                c.close();
                // sqlEscapeString quotes the name for the raw SQL. String.valueOf turns a null
                // name into the text "null" instead of failing here.
                addSql = "SELECT * FROM " + TABLE_CONNECTION + " WHERE " + CONNECTION_ATTRIBUTE_NAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(name));
                c = db.rawQuery(addSql, null);
                if (!c.moveToNext()) {
                    ContentValues contentValues = new ContentValues();

                    contentValues.put(CONNECTION_ATTRIBUTE_NAME, name);
                    contentValues.put(CONNECTION_ATTRIBUTE_SERVER_URI, serverUri);
                    contentValues.put(CONNECTION_ATTRIBUTE_API_KEY, apiKey);
                    contentValues.put(CONNECTION_ATTRIBUTE_CLIENT_ID, clientId);
                    // Empty entries are dropped and duplicates collapse in the HashSet, so
                    // ["x","","x","y"] is stored as a JSON array holding "x" and "y" once each, in
                    // set order rather than input order. A null array is stored as "[]".
                    if (topicFilters != null) {
                        HashSet<String> topicFiltersHashSet = new HashSet<>();
                        for (String topicFilter : topicFilters) {
                            if (!Utils.isStrEmpty(topicFilter)) {
                                topicFiltersHashSet.add(topicFilter);
                            }
                        }
                        contentValues.put(CONNECTION_ATTRIBUTE_TOPIC_FILTERS, new Gson().toJson(topicFiltersHashSet.toArray(new String[0])));
                    } else {
                        contentValues.put(CONNECTION_ATTRIBUTE_TOPIC_FILTERS, new Gson().toJson(new String[0]));
                    }
                    // This type string decides which connection class getMqttConnections builds
                    // from the row.
                    contentValues.put(CONNECTION_ATTRIBUTE_TYPE, MqttConnection.TYPE_PARTNER);
                    contentValues.put(CONNECTION_ATTRIBUTE_ALIVE_INTERVAL, aliveInterval);

                    SQLiteHelper.insertRow(db, TABLE_CONNECTION, contentValues);
                    result = true;
                }
            }
            c.close();

            // Reached only when nothing threw; without it, endTransaction rolls the insert back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FileUtils.writeMessageToFile(mContext, e);
            result = false;
            // A failed insert leaves the name-check cursor open.
            if (c != null) {
                c.close();
            }
        } finally {
            db.endTransaction();
        }
        db.close();

        return result;
    }

    /**
     * Follows the same flow as the partner overload, but for a general connection. No api_key is
     * written, so that column stays null, and the row is tagged TYPE_GENERAL. It returns false for
     * a full table, an existing name or an exception.
     */
    boolean addConnection(String name, String brokerServerUri, String clientId, String[] topicFilters, int aliveInterval) {
        boolean result = false;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        Cursor c = null;

        try {
            String addSql = "SELECT * FROM " + TABLE_CONNECTION;
            c = db.rawQuery(addSql, null);
            // at most three connections are stored
            if (c.getCount() < 3) {
                c.close();
                addSql = "SELECT * FROM " + TABLE_CONNECTION + " WHERE " + CONNECTION_ATTRIBUTE_NAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(name));
                c = db.rawQuery(addSql, null);
                if (!c.moveToNext()) {
                    ContentValues contentValues = new ContentValues();

                    contentValues.put(CONNECTION_ATTRIBUTE_NAME, name);
                    contentValues.put(CONNECTION_ATTRIBUTE_SERVER_URI, brokerServerUri);
                    contentValues.put(CONNECTION_ATTRIBUTE_CLIENT_ID, clientId);
                    if (topicFilters != null) {
                        HashSet<String> topicFiltersHashSet = new HashSet<>();
                        for (String topicFilter : topicFilters) {
                            if (!Utils.isStrEmpty(topicFilter)) {
                                topicFiltersHashSet.add(topicFilter);
                            }
                        }
                        contentValues.put(CONNECTION_ATTRIBUTE_TOPIC_FILTERS, new Gson().toJson(topicFiltersHashSet.toArray(new String[0])));
                    } else {
                        contentValues.put(CONNECTION_ATTRIBUTE_TOPIC_FILTERS, new Gson().toJson(new String[0]));
                    }
                    contentValues.put(CONNECTION_ATTRIBUTE_TYPE, MqttConnection.TYPE_GENERAL);
                    contentValues.put(CONNECTION_ATTRIBUTE_ALIVE_INTERVAL, aliveInterval);

                    SQLiteHelper.insertRow(db, TABLE_CONNECTION, contentValues);
                    result = true;
                }
            }
            c.close();

            db.setTransactionSuccessful();
        } catch (Exception e) {
            FileUtils.writeMessageToFile(mContext, e);
            result = false;
            // A failed insert leaves the name-check cursor open.
            if (c != null) {
                c.close();
            }
        } finally {
            db.endTransaction();
        }
        db.close();

        return result;
    }

    /**
     * Merges new topic filters into the stored set for the named row and writes the set back; a
     * null array or an unknown name changes nothing. Example: stored ["a"] plus ["b","a",""]
     * becomes a stored array holding "a" and "b".
     */
    synchronized void addTopic(String name, String[] topicFilters) {
        if (topicFilters == null) {
            return;
        }

        SQLiteDatabase db = getWritableDatabase();

        String sql = "SELECT * FROM " + TABLE_CONNECTION + " WHERE " + CONNECTION_ATTRIBUTE_NAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(name));
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToNext()) {
            HashSet<String> topicFiltersHashSet = new HashSet<>();

            // Column 4 is topic_filters, per the onCreate column order, and empty entries already
            // stored are dropped again while the set is rebuilt.
            for (String topicFilter : new Gson().fromJson(c.getString(4), String[].class)) {
                if (!Utils.isStrEmpty(topicFilter)) {
                    topicFiltersHashSet.add(topicFilter);
                }
            }

            for (String topicFilter : topicFilters) {
                if (!Utils.isStrEmpty(topicFilter)) {
                    topicFiltersHashSet.add(topicFilter);
                }
            }

            // The JSON is escaped and embedded as the SET clause text, and the WHERE clause
            // repeats the same name match used for the lookup.
            String setContent = CONNECTION_ATTRIBUTE_TOPIC_FILTERS + "=" +
                    DatabaseUtils.sqlEscapeString(new Gson().toJson(topicFiltersHashSet.toArray(new String[0])));
            String whereContent = CONNECTION_ATTRIBUTE_NAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(name));
            SQLiteHelper.updateRow(db, TABLE_CONNECTION, setContent, whereContent);
        }
        c.close();
        db.close();
    }

    /**
     * Removes the given filters from the stored set for the named row, ignoring filters that are
     * not present. Example: stored ["a","b"] minus ["a","c"] is written back as ["b"]. A null
     * array or an unknown name writes nothing.
     */
    synchronized void removeTopic(String name, String[] topicFilters) {
        if (topicFilters == null) {
            return;
        }

        SQLiteDatabase db = getWritableDatabase();

        String sql = "SELECT * FROM " + TABLE_CONNECTION + " WHERE " + CONNECTION_ATTRIBUTE_NAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(name));
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToNext()) {
            HashSet<String> topicFiltersHashSet = new HashSet<>();

            for (String topicFilter : new Gson().fromJson(cursor.getString(4), String[].class)) {
                if (!Utils.isStrEmpty(topicFilter)) {
                    topicFiltersHashSet.add(topicFilter);
                }
            }

            for (String topicFilter : topicFilters) {
                if (!Utils.isStrEmpty(topicFilter)) {
                    topicFiltersHashSet.remove(topicFilter);
                }
            }

            String setContent = CONNECTION_ATTRIBUTE_TOPIC_FILTERS + "=" +
                    DatabaseUtils.sqlEscapeString(new Gson().toJson(topicFiltersHashSet.toArray(new String[0])));
            String whereContent = CONNECTION_ATTRIBUTE_NAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(name));
            SQLiteHelper.updateRow(db, TABLE_CONNECTION, setContent, whereContent);
        }
        cursor.close();
        db.close();
    }

    /**
     * Deletes the row with this name, and an unknown name deletes nothing. Because at most three
     * rows are kept, a delete frees a slot for a later addConnection.
     */
    void removeConnection(String name) {
        SQLiteDatabase db = getWritableDatabase();
        String where = CONNECTION_ATTRIBUTE_NAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(name));
        SQLiteHelper.deleteRow(db, TABLE_CONNECTION, where);
        db.close();
    }

    /**
     * Reads every row and builds one connection object per known type, keyed by name. Rows whose
     * type matches neither constant are skipped, and an empty table yields an empty Hashtable.
     */
    Hashtable<String, MqttConnection> getMqttConnections() {
        Hashtable<String, MqttConnection> connectionsHashtable = new Hashtable<>();

        SQLiteDatabase db = getReadableDatabase();

        String sql = "SELECT * FROM " + TABLE_CONNECTION;
        Cursor c = db.rawQuery(sql, null);

        while (c.moveToNext()) {
            String type = c.getString(5);
            if (MqttConnection.TYPE_PARTNER.equals(type)) {
                PartnerMqttConnection connection = new PartnerMqttConnection(
                        c.getString(0),
                        c.getString(1),
                        c.getString(2),
                        c.getString(3),
                        new Gson().fromJson(c.getString(4), String[].class),
                        c.getInt(6)
                );
                connectionsHashtable.put(c.getString(0), connection);
            } else if (MqttConnection.TYPE_GENERAL.equals(type)) {
                // General connections skip column 2, the API key, which their rows leave null.
                GeneralMqttConnection connection = new GeneralMqttConnection(
                        c.getString(0),
                        c.getString(1),
                        c.getString(3),
                        new Gson().fromJson(c.getString(4), String[].class),
                        c.getInt(6)
                );
                connectionsHashtable.put(c.getString(0), connection);
            }
        }
        c.close();
        db.close();

        return connectionsHashtable;
    }
}
