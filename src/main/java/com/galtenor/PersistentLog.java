/*
 * Keeps application log lines in a local SQLite table and exports them as CSV. Each row holds a
 * numeric type, the log name joined to the message, and a UTC timestamp. Ids grow with each
 * insert, and clean relies on this to keep only the newest rows.
 */
package com.galtenor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class PersistentLog extends SQLiteOpenHelper {
    private static final String Name = "com.galtenor.PersistentLog";

    private static final String DATABASE_NAME = "logs.db";

    private static final int DATABASE_VERSION = 1;


    private static final String TABLE_NAME = "logs";

    private static final String CREATE_TABLE_LOGS_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( "
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, " + "type INTEGER, data TEXT, time TEXT );";

    private static final String DROP_TABLE_LOGS_SQL = "DROP TABLE IF EXISTS " + TABLE_NAME;

    public PersistentLog(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_LOGS_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change discards all stored rows by dropping and recreating the table.
        db.execSQL(DROP_TABLE_LOGS_SQL);
        onCreate(db);
    }

    /**
     * Returns the new row id, or 0 when an exception is caught; SQLiteDatabase.insert itself
     * reports a failed insert as -1.
     */
    public long log(String logname, String message, int type) {
        long returnId = 0;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put("type", type);
            // Name and message are stored joined with no separator, so "com.galtenor.MainActivity"
            // and ":stop" become "com.galtenor.MainActivity:stop".
            values.put("data", logname + message);
            values.put("time", this.getCurrentDateIsoString());

            returnId = db.insert(TABLE_NAME, null, values);
            Log.d("[DbLog]", " inserted `" + message + "` with id " + returnId);
            db.close();
        }catch(Exception e) {
            Log.e(Name, ":log:save db error");
        }
        return returnId;
    }

    public long getLastId() {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("select id from " + TABLE_NAME + " order by id desc limit 1", null);
        long id = 0;
        try {
            // On an empty table there is no row, so getInt throws and the method returns 0.
            cursor.moveToFirst();
            id = cursor.getInt(0);
        }catch (Exception e) {
            Log.d(Name, "getLastId");
        }
        cursor.close();

        return id;
    }

    public void clean() {
        long maxlogs = 500000;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("select id from " + TABLE_NAME + " order by id desc limit 1", null);

        try {
            cursor.moveToFirst();
            long id = cursor.getInt(0);
            // With a newest id of 600000, minId is 100000; ids below it are deleted, which leaves
            // ids 100000 to 600000.
            long minId = id - maxlogs;

            cursor.close();
            Log.d(Name, ":start:clean from " + minId + " to " + id);
            cursor = db.rawQuery("delete from " + TABLE_NAME + " where id < " + minId, null);
            // rawQuery does not run its statement until the cursor is read, so this step is what
            // carries out the delete.
            cursor.moveToFirst();
            cursor.close();

            Log.d(Name, ":finish:clean");
            // On an empty table getInt throws above, so nothing is deleted and this row is not
            // written.
            this.log(Name, ":finish:clean", 1);
        }catch (Exception e) {
            Log.e(Name, ":export:error " + e.getMessage(), e);
        }
        db.close();
    }

    public long exportToCsvFile(File file) throws IOException {
        SQLiteDatabase db = this.getReadableDatabase();
        // With select * the columns come in table order: id, type, data, time.
        Cursor cursor = db.rawQuery("select * from " + TABLE_NAME, null);

        long items = 0;
        try (FileOutputStream out = new FileOutputStream(file);
             BufferedWriter fw = new BufferedWriter(new OutputStreamWriter(out))) {

            while (cursor.moveToNext())
            {
                // Each row becomes the time, a semicolon, then the data, ended by CRLF, for
                // example a timestamp followed by ";com.galtenor.MainActivity:stop".
                fw.write(cursor.getString(3) + ";" + cursor.getString(2) + "\r\n");
                items++;
            }

            fw.close();
            out.close();
            Log.d(Name, ":export:finished total items " + items);
            // This row is added after the file is written, so it appears only in the next export.
            this.log(Name, ":export:finished total items " + items, 1);
        }catch (IOException e) {
            Log.e(Name, ":export:error " + e.getMessage(), e);
            // A failed write leaves the file incomplete, so the caller gets the error, not a count.
            throw e;
        } finally {
            cursor.close();
            db.close();
        }

        return items;
    }

    public String getCurrentDateIsoString() {
        // Formats the current time in UTC to millisecond precision, with a literal Z suffix.
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        df.setTimeZone(tz);
        return df.format(new Date());
    }
}
