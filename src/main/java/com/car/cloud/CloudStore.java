/*
 * SQLite helper for one cloud user: each unionId gets its own database file and its own
 * preferences file, both named from it. The devices table is only read here, in insertion order,
 * while records are read, inserted and deleted. The current device is stored as an id in the
 * preferences and matched against the devices table on every read, so it survives a restart but
 * yields null once that row is gone. Each query closes its cursor before returning.
 */
package com.car.cloud;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cloud user's own database, one per unionId.
 * <p>
 * devices: the devices bound to the user, written by the cloud sync, read here in stored
 * (rowid) order. Columns: device_id TEXT (the dashcam's serial), model TEXT, status INTEGER,
 * flags INTEGER (bit 0x4 = subscribed).
 * <p>
 * records: the notices of {@link CloudRecord}, one row each.
 * <p>
 * The current device's id is kept in the user's own preferences, so it survives a restart.
 */
public class CloudStore extends SQLiteOpenHelper {

    private final String unionId;
    private final SharedPreferences prefs;

    public CloudStore(Context context, String unionId) {
        // The file name embeds unionId, so users never share a database; version 1 is the only
        // schema onCreate builds.
        super(context, "cloud_" + unionId + ".db", null, 1);
        this.unionId = unionId;
        prefs = context.getSharedPreferences("cloud_" + unionId, Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // device_id is the primary key, so inserting a second row with the same id fails.
        db.execSQL("CREATE TABLE devices (device_id TEXT PRIMARY KEY, model TEXT,"
                + " status INTEGER, flags INTEGER)");
        // AUTOINCREMENT ids only grow, so ordering by _id gives insertion order.
        db.execSQL("CREATE TABLE records (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " message_id INTEGER, type INTEGER, record_key TEXT, extra TEXT, content TEXT,"
                + " forum_id INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public String getUnionId() {
        return unionId;
    }

    public ArrayList<CloudDevice> getDevices() {
        ArrayList<CloudDevice> devices = new ArrayList<>();
        // Ordering by rowid makes getDevices().get(0) the first device bound, which the tests rely
        // on.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT device_id, model, status, flags FROM devices ORDER BY rowid", null);
        try {
            while (c.moveToNext()) {
                CloudDevice device = new CloudDevice();
                device.deviceId = c.getString(0);
                device.model = c.getString(1);
                device.status = c.getInt(2);
                device.flags = c.getInt(3);
                devices.add(device);
            }
        } finally {
            c.close();
        }
        return devices;
    }

    /**
     * Null when no current device is kept or it is no longer bound.
     */
    public CloudDevice getCurrentDevice() {
        // The devices table is re-read on each call, so unbinding a device makes this return null
        // while its id stays in the preferences.
        String deviceId = prefs.getString("current_device", "");
        for (CloudDevice device : getDevices()) {
            if (device.deviceId.equals(deviceId)) {
                return device;
            }
        }
        return null;
    }

    public void setCurrentDevice(CloudDevice device) {
        // commit writes synchronously, so a following getCurrentDevice or a restart sees the new
        // id.
        prefs.edit().putString("current_device", device.deviceId).commit();
    }

    /**
     * All records grouped by type, each list in stored order.
     */
    public Map<Integer, List<CloudRecord>> getRecords() {
        // Only types present in the table get a key: rows of types 1, 2, 1 give {1: [first,
        // third], 2: [second]}, and get(3) returns null rather than an empty list.
        Map<Integer, List<CloudRecord>> recordsByType = new HashMap<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT _id, message_id, type, record_key, extra,"
                + " content, forum_id FROM records ORDER BY _id", null);
        try {
            while (c.moveToNext()) {
                CloudRecord record = new CloudRecord();
                record.id = c.getLong(0);
                record.messageId = c.getLong(1);
                record.type = c.getInt(2);
                record.key = c.getString(3);
                record.extra = c.getString(4);
                record.content = c.getString(5);
                record.forumId = c.getLong(6);
                List<CloudRecord> list = recordsByType.get(record.type);
                if (list == null) {
                    list = new ArrayList<>();
                    recordsByType.put(record.type, list);
                }
                list.add(record);
            }
        } finally {
            c.close();
        }
        return recordsByType;
    }

    /**
     * Returns the new row id, or -1 on failure.
     */
    public long insertRecord(CloudRecord record) {
        // record.id is neither written nor updated; the caller learns the assigned id only from
        // the return value.
        ContentValues values = new ContentValues();
        values.put("message_id", record.messageId);
        values.put("type", record.type);
        values.put("record_key", record.key);
        values.put("extra", record.extra);
        values.put("content", record.content);
        values.put("forum_id", record.forumId);
        return getWritableDatabase().insert("records", null, values);
    }

    public int deleteRecord(CloudRecord record) {
        // Matches the row id alone and returns the count deleted, 0 when no row has that id.
        return getWritableDatabase().delete("records", "_id = ?", new String[]{String.valueOf(record.id)});
    }

    public int deleteRecordsByType(int type) {
        // Removes every record of the type and returns how many went.
        return getWritableDatabase().delete("records", "type = ?", new String[]{String.valueOf(type)});
    }

}
