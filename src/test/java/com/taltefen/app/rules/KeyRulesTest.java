/*
 * Checks which stored keys MySQLiteUtils.queryKeyList returns, by key type and by the start and
 * end times each key carries. Each test empties the key table, stores keys through add, and
 * compares the listed names against an expected text built by names(), in the order the query
 * returns them.
 */
package com.taltefen.app.rules;

import android.database.Cursor;

import com.taltefen.app.db.MySQLiteUtils;
import com.taltefen.app.entity.KeyListModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The short-term window of the local key list (MySQLiteUtils.queryKeyList), which every key screen reads. */
@RunWith(RobolectricTestRunner.class)
public class KeyRulesTest {

    /**
     * One hour in milliseconds, the offset unit that at() turns into window bounds.
     */
    private static final long HOUR = 3600000L;

    private MySQLiteUtils db;

    @Before
    public void setUp() {
        db = new MySQLiteUtils(RuntimeEnvironment.getApplication());
        // Emptying the table first keeps rows from an earlier test out of the list that names()
        // checks.
        db.deleteKeys();
    }

    /** A short-term key is listed only while now lies in start_at..end_at; unreadable times hide it. */
    @Test
    public void shortTermKeyShownOnlyInsideItsWindow() {
        add("inside", "20", at(-HOUR), at(HOUR));
        add("notYetStarted", "20", at(HOUR), at(2 * HOUR));
        add("ended", "20", at(-2 * HOUR), at(-HOUR));
        // Empty strings give no time to compare with now, so this key must stay hidden.
        add("unreadable", "20", "", "");
        assertEquals("[inside]", names());
    }

    /** A key stored again takes its new lockKey, also a short-term key outside its window. */
    @Test
    public void storingAKeyAgainTakesItsNewLockKeyOutsideItsWindowToo() {
        // Stored before its window opens, so queryKeyList hides it; the unfiltered queryKeys below
        // still reads its row.
        KeyListModel.DataBean key = add("notYetStarted", "20", at(HOUR), at(2 * HOUR));
        key.setLock_Key("K7654321");
        db.addKeyRecordToDB(key);
        Cursor row = db.queryKeys();
        row.moveToFirst();
        assertEquals("K7654321", row.getString(row.getColumnIndex("lockKey")));
        row.close();
    }

    /** Owned and long-term keys are listed whatever times they carry. */
    @Test
    public void ownedAndLongTermKeysAlwaysShown() {
        add("owned", "00", "", "");
        add("long", "10", "", "");
        add("ownedOld", "00", at(-2 * HOUR), at(-HOUR));
        add("longLater", "10", at(HOUR), at(2 * HOUR));
        assertEquals("[owned, long, ownedOld, longLater]", names());
    }

    /**
     * Formats now plus offset milliseconds as local "yyyy-MM-dd HH:mm:ss"; for example, at(-HOUR)
     * is one hour ago.
     */
    private static String at(long offset) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + offset));
    }

    /**
     * Uses name as lock id, MAC and display name, so each key here is a separate row. Rtype "00",
     * "10" and "20" mark the owned, long-term and short-term kinds the tests name.
     */
    private KeyListModel.DataBean add(String name, String rtype, String start, String end) {
        KeyListModel.DataBean key = new KeyListModel.DataBean();
        key.setLock_id(name);
        key.setMac(name);
        key.setLockName(name);
        key.setRtype(rtype);
        key.setStart_at(start);
        key.setEnd_at(end);
        db.addKeyRecordToDB(key);
        return key;
    }

    private String names() {
        List<String> names = new ArrayList<>();
        for (KeyListModel.DataBean key : db.queryKeyList()) {
            names.add(key.getLockName());
        }
        return names.toString();
    }
}
