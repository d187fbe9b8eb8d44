/*
 * Checks the lock protocol from the phone side and the offline rules for a cached key. The first
 * test decrypts each AppCommUtil frame with Des4 and compares it with the expected plain block.
 * The second signs in through AppHost with a paired lock and stops the server. It then calls
 * slideOffline once per case, which rewrites the cached key row, picks the key, slides and goes
 * back to the key list.
 */
package com.taltefen.app.rules;

import android.content.ContentValues;
import android.os.Looper;
import android.widget.AdapterView;

import com.taltefen.app.AppHost;
import com.taltefen.app.MainActivity;
import com.taltefen.app.R;
import com.taltefen.app.activity.ChoiceOneKeyActivity;
import com.taltefen.app.db.MySQLiteUtils;
import com.taltefen.app.utils.AppCommUtil;
import com.taltefen.library.util.DateUtil;
import com.taltefen.library.util.Des4;
import com.taltefen.library.util.HexStringUtil;
import com.taltefen.library.util.SystemUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockRulesTest {

    /**
     * The paired key, given to the server's lock record and to the lock, and the key of the
     * temporary-key request frame.
     */
    private static final String KEY = "K1234567";

    /**
     * Set by offlineGracePeriods and read by slideOffline, which drives the app, server and lock
     * through it.
     */
    private AppHost host;

    /** Each AppCommUtil builder sends one DES block under its key that holds "mac tail, command, value". */
    @Test
    public void commandFramesDecryptToTheLocksCommands() throws Exception {
        // The plain block starts with the MAC's last eight hex digits, 84123456, then the command
        // byte, the value and 0x30 padding. Command 2C, the temporary-key request, goes under the
        // paired key, and every other command goes under the temporary key tk.
        String mac = "C4:BE:84:12:34:56";
        String tk = "Tk9xQ2aZ";
        assertFrame(KEY, AppCommUtil.getTemporaryKey(KEY, mac), "841234562C003030");
        assertFrame(tk, AppCommUtil.verifyKey(tk, mac), "841234561C003030");
        // open "10" / close "20" against a left "10" or right "20" fitted lock: the turning sense byte
        assertFrame(tk, AppCommUtil.openOrCloseLock(tk, "10", mac, "10"), "841234560C010130");
        assertFrame(tk, AppCommUtil.openOrCloseLock(tk, "10", mac, "20"), "841234560C000130");
        assertFrame(tk, AppCommUtil.openOrCloseLock(tk, "20", mac, "10"), "841234560C000130");
        assertFrame(tk, AppCommUtil.openOrCloseLock(tk, "20", mac, "20"), "841234560C010130");
        assertFrame(tk, AppCommUtil.setDirection(tk, "10", mac), "841234560B003030");
        assertFrame(tk, AppCommUtil.setDirection(tk, "20", mac), "841234560B013030");
        assertFrame(tk, AppCommUtil.qureyDeviceHardwareVersion(tk, mac), "841234560A003030");
        assertFrame(tk, AppCommUtil.qureyDeviceVersion(tk, mac), "841234561B003030");
        assertFrame(tk, AppCommUtil.qureyDeviceSoftVersion(tk, mac), "841234561A003030");
    }

    private static void assertFrame(String key, byte[] sent, String plain) throws Exception {
        // A frame must fit one 20-byte write, the payload of a BLE write at the default MTU.
        assertTrue(sent.length <= 20);
        Des4 des4 = new Des4();
        des4.secretKey = key;
        assertEquals(plain, HexStringUtil.byte2HexStr(des4.DecryptAsDevice2(new String(sent, "US-ASCII"))));
        // Decrypting under another key must not give the same block, which shows the frame depends
        // on its key.
        des4.secretKey = "Other123";
        assertNotEquals(plain, HexStringUtil.byte2HexStr(des4.DecryptAsDevice2(new String(sent, "US-ASCII"))));
    }

    /**
     * When the key list can't be refreshed, sliding still works with the cached key: a long-term key for
     * foreverKeepTime hours after its last sync, a short-term key for tempKeepTime minutes, the main key always.
     */
    @Test
    public void offlineGracePeriods() throws Exception {
        host = new AppHost();
        try {
            host.server.addAccount("13800000022", "abc123", SystemUtil.getDeviceMac());
            host.server.addLock("13800000022", AppHost.LOCK_MAC, KEY, "家门", "10");
            host.lock.setPairedKey(KEY);
            host.signIn("13800000022", "abc123");
            // With the server down the key list can't be refreshed, so each slide below relies on
            // the cached row alone.
            host.server.stop();
            // 71 hours since the last sync is inside the 72-hour long-term grace and 73 hours is
            // past it. For a short-term key, 59 minutes is inside the 60-minute grace and 61 is
            // past it. The main key works even 1000 hours later.
            slideOffline("10", 71 * 60, true);
            slideOffline("10", 73 * 60, false);
            slideOffline("20", 59, true);
            slideOffline("20", 61, false);
            slideOffline("00", 1000 * 60, true);
        } finally {
            host.stop();
        }
    }

    /** Sets the cached key's type and last sync (foreverKeepTime 72 h, tempKeepTime 60 min), picks it, slides. */
    private void slideOffline(String rtype, long minutesAgo, boolean usable) {
        long now = System.currentTimeMillis();
        ContentValues row = new ContentValues();
        row.put("Rtype", rtype);
        // The window runs from a day before now to a day after, so a short-term key is inside it
        // and only the sync age decides.
        row.put("start_at", DateUtil.getDateToString(now - 86400000L));
        row.put("end_at", DateUtil.getDateToString(now + 86400000L));
        row.put("foreverKeepTime", "72");
        row.put("tempKeepTime", "60");
        // Last sync as epoch milliseconds; for example, minutesAgo 4260 (71 h) puts it 255,600,000
        // ms back.
        row.put("lastRequestTime", String.valueOf(now - minutesAgo * 60000L));
        row.put("isRefreshTime", "0");
        new MySQLiteUtils(host.app).updateOneKey(AppHost.LOCK_MAC, row);
        AdapterView<?> grid = host.top(ChoiceOneKeyActivity.class).findViewById(R.id.gv_keys);
        grid.performItemClick(null, 0, 0);
        host.top(MainActivity.class);
        host.waitUntil(() -> host.screenText().contains("已连接"), 15000);
        // Clears earlier toasts so the refusal check reads only this slide's toast.
        ShadowToast.reset();
        boolean wasOpen = host.lock.isOpen();
        // The slide direction follows the current state so that a usable key flips isOpen.
        host.drag(R.id.iv_center, wasOpen ? -1 : 1);
        if (usable) {
            host.waitUntil(() -> host.lock.isOpen() != wasOpen, 10000);
        } else {
            String refused = host.app.getString(R.string.error_network);
            host.waitUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 10000);
            // A refused slide must leave the lock's state unchanged.
            assertEquals(wasOpen, host.lock.isOpen());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));   // the slider's pause
        // The next call looks up ChoiceOneKeyActivity as the top screen, so the test leaves the
        // lock screen here.
        host.click(R.id.layout_lock_name);
    }
}
