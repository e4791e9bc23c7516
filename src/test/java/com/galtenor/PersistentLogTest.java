/*
 * Robolectric tests of PersistentLog, the SQLite-backed log. Ids grow and getLastId returns the
 * newest, and exportToCsvFile writes one "time;data" line per row in id order with CRLF endings.
 * clean keeps only the newest ids, and a failing write surfaces as IOException.
 */
package com.galtenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PersistentLogTest {
    private final PersistentLog log = new PersistentLog(RuntimeEnvironment.getApplication());

    @Test
    public void exportWritesTimeAndDataLinesInIdOrder() throws Exception {
        assertEquals(0, log.getLastId());
        log.log("first", ":a", 1);
        long last = log.log("second", ":b", 0);
        assertEquals(last, log.getLastId());

        // A limit of -1 keeps the trailing empty string, so three parts mean exactly two lines,
        // each ending in CRLF.
        String[] lines = TestApplication.exportedLog(RuntimeEnvironment.getApplication()).split("\r\n", -1);
        assertEquals(3, lines.length);
        assertTrue(lines[0].matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z;first:a"));
        assertTrue(lines[1].endsWith("Z;second:b"));
        assertEquals("", lines[2]);
    }

    @Test
    public void cleanKeepsNewest500000Ids() throws Exception {
        SQLiteDatabase db = log.getWritableDatabase();
        // The ids straddle the limit: 600000 − 500000 = 100000, so row 100000 stays while 99999
        // goes. getLastId is 600001 afterwards, one past the highest inserted id, so clean also
        // adds a row of its own after these.
        for (long id : new long[] {99999, 100000, 600000}) {
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("data", "row" + id);
            values.put("time", "t");
            db.insert("logs", null, values);
        }
        db.close();

        log.clean();
        assertEquals(600001, log.getLastId());
        String exported = TestApplication.exportedLog(RuntimeEnvironment.getApplication());
        assertTrue(exported.startsWith("t;row100000\r\nt;row600000\r\n"));
    }

    @Test
    public void exportOntoFullStorageThrows() {
        log.log("row", ":one", 1);
        // Linux's /dev/full fails every write with "No space left on device".
        assertThrows(IOException.class, () -> log.exportToCsvFile(new File("/dev/full")));
    }
}
