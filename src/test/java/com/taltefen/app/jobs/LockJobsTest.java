package com.taltefen.app.jobs;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.taltefen.app.AppHost;
import com.taltefen.app.MainActivity;
import com.taltefen.app.R;
import com.taltefen.app.activity.ChoiceMainKeyActivity;
import com.taltefen.app.activity.ChoiceOneKeyActivity;
import com.taltefen.app.activity.DeviceInfoActivity;
import com.taltefen.app.activity.DeviceUpdateActivity;
import com.taltefen.app.activity.MainKeySetActivity;
import com.taltefen.app.activity.MyKeysActivity;
import com.taltefen.app.activity.addkey.AddKey1Activity;
import com.taltefen.app.activity.addkey.AddKey2PairingActivity;
import com.taltefen.app.activity.addkey.AddKey3VerifyActivity;
import com.taltefen.app.activity.addkey.AddKey4Activity;
import com.taltefen.app.activity.addkey.AddKey5SetDirectionActivity;
import com.taltefen.app.activity.addkey.AddKeyCompleteActivity;
import com.taltefen.app.activity.addkey.OldAddKeyWelActivity;
import com.taltefen.app.activity.addkey.VerifyKeyActivity;
import com.taltefen.library.util.SystemUtil;
import com.taltefen.stubs.server.FakeServer;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockJobsTest {

    private static final String PHONE = "13800000021";
    private static final String PWD = "abc123";
    private static final String KEY = "K1234567";

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.server.addAccount(PHONE, PWD, SystemUtil.getDeviceMac());
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Of two keys the user picks the second; the main screen takes it as the current key. */
    @Test
    public void chooseCurrentKey() {
        host.server.addLock(PHONE, AppHost.LOCK_MAC, KEY, "家门", "10");
        host.server.addLock(PHONE, "C4:BE:84:AB:CD:EF", "K7654321", "办公室", "10");
        host.signIn(PHONE, PWD);
        pick(host.top(ChoiceOneKeyActivity.class), 1);
        assertEquals("办公室", text(host.top(MainActivity.class), R.id.tv_lock_name));
    }

    /** With the current key chosen the app connects to the lock and shows the battery it reports. */
    @Test
    public void connectAndShowBattery() {
        host.lock.setBattery(57);
        mainConnected();
        host.waitUntil(() -> host.screenText().contains("电量57%"), 10000);
    }

    /** Sliding the centre icon right opens the lock, sliding it left closes it again. */
    @Test
    public void slideToOpenAndClose() {
        mainConnected();
        host.drag(R.id.iv_center, 1);
        host.waitUntil(() -> host.lock.isOpen(), 10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        host.drag(R.id.iv_center, -1);
        host.waitUntil(() -> !host.lock.isOpen(), 10000);
    }

    /** The key's settings show the versions that the lock reports. */
    @Test
    public void viewDeviceVersions() {
        host.lock.setHardwareVersion(0x0A03);
        host.lock.setFirmwareVersion(0x0102);
        host.lock.setSoftwareVersion(0x0205);
        keySettings();
        host.click(R.id.layout_devide_info);
        DeviceInfoActivity info = host.top(DeviceInfoActivity.class);
        assertEquals("0A03 0102 0205", text(info, R.id.tv_hw_code) + " " + text(info, R.id.tv_fw_code)
                + " " + text(info, R.id.tv_sw_code));
    }

    /**
     * A newer firmware on the server is offered and downloaded, and the DFU service takes the zip to the
     * lock; the lock's DFU bootloader is the device's part (not rebuilt), so the app reports the failed update.
     */
    @Test
    public void updateFirmware() {
        int[] dfuError = {0};
        DfuServiceListenerHelper.registerProgressListener(host.app, new DfuProgressListenerAdapter() {
            @Override
            public void onError(String deviceAddress, int error, int errorType, String message) {
                dfuError[0] = error;
            }
        }, AppHost.LOCK_MAC);
        host.lock.setHardwareVersion(0x0A03);
        host.server.setFirmwareVersion("0A03", "0102", "0206");
        keySettings();
        host.click(R.id.layout_updata_device);
        host.top(DeviceUpdateActivity.class);
        host.waitUntil(() -> host.top().findViewById(R.id.btnSure).isShown(), 10000);
        host.click(R.id.btnSure);
        host.waitFor(MainKeySetActivity.class, 20000);
        assertEquals(DfuBaseService.ERROR_SERVICE_NOT_FOUND, dfuError[0]);   // zip opened, lock reached
        assertEquals("固件升级失败", ShadowToast.getTextOfLatestToast());
    }

    /** A server version that names the software code only, the lock's own, offers no update. */
    @Test
    public void sameSoftwareVersionOffersNoUpdate() {
        host.lock.setHardwareVersion(0x0A03);
        host.lock.setSoftwareVersion(0x0205);
        host.server.setFirmwareVersion("0A03", "", "0205");
        keySettings();
        host.click(R.id.layout_updata_device);
        host.top(DeviceUpdateActivity.class);
        host.waitUntil(() -> host.top().findViewById(R.id.layout_no_update).isShown(), 10000);
    }

    /** The drawer's key verification asks the lock, which accepts the key. */
    @Test
    public void verifyKey() {
        openVerifyKey();
        host.click(R.id.baseBtn);
        host.waitUntil(() -> "校验成功".equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /** Leaving the screen while the lock is still being asked closes the "verifying" dialog with it. */
    @Test
    public void verifyKeyLeftMidway() {
        openVerifyKey();
        host.top().findViewById(R.id.baseBtn).performClick();
        Dialog verifying = ShadowDialog.getLatestDialog();
        host.pressBack();
        assertFalse(verifying.isShowing());
    }

    /** A user without keys pairs a new lock; the server registers it and the lock holds its key. */
    @Test
    public void addKey() {
        pairToStepPages();
        for (int i = 0; i < 4; i++) {   // one tap past the last of the four step pages
            host.click(R.id.ivRight);
        }
        host.click(R.id.ivLeft);
        assertEquals(2, ((ViewPager) host.top().findViewById(R.id.stepViewPager)).getCurrentItem());
        host.click(R.id.baseBtn);
        host.top(AddKey5SetDirectionActivity.class);
        host.click(R.id.rb_left);
        host.click(R.id.baseBtn);
        host.top(AddKeyCompleteActivity.class);
        host.click(R.id.tvComplete);
        host.top(MainActivity.class);
        FakeServer.Lock lock = host.server.locks().get(0);
        assertEquals(AppHost.LOCK_MAC, lock.mac);
        assertEquals(lock.lockKey, host.lock.getPairedKey());
        host.waitUntil(() -> host.screenText().contains("已连接"), 15000);
    }

    /** With the server out of reach at the last step, the user is told instead of left waiting. */
    @Test
    public void addKeyServerDown() {
        pairToStepPages();
        for (int i = 0; i < 3; i++) {
            host.click(R.id.ivRight);
        }
        host.click(R.id.baseBtn);
        host.top(AddKey5SetDirectionActivity.class);
        host.click(R.id.rb_left);
        host.server.stop();
        host.click(R.id.baseBtn);
        host.waitUntil(() -> "服务器异常，请稍后再试".equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    // ---------------------------------------------------------------- steps

    /** Signs in with a lock already paired to the account's key, picks it, and waits for the link. */
    private void mainConnected() {
        host.server.addLock(PHONE, AppHost.LOCK_MAC, KEY, "家门", "10");
        host.lock.setPairedKey(KEY);
        host.signIn(PHONE, PWD);
        pick(host.top(ChoiceOneKeyActivity.class), 0);
        host.top(MainActivity.class);
        host.waitUntil(() -> host.screenText().contains("已连接"), 15000);
    }

    /** From the main screen: my keys, the first owned key, its settings. */
    /** Drawer → key verification → the first key, connected. */
    private void openVerifyKey() {
        mainConnected();
        host.click(R.id.tv_jiaozheng);
        pick(host.top(ChoiceMainKeyActivity.class), 0);
        host.top(VerifyKeyActivity.class);
        host.waitUntil(() -> "已连接".equals(text(host.top(), R.id.tv_ble_status)), 10000);
    }

    /** A user without keys pairs the lock and verifies it, up to the step pages. */
    private void pairToStepPages() {
        host.signIn(PHONE, PWD);
        host.top(OldAddKeyWelActivity.class);
        host.click(R.id.tvStart);
        host.top(AddKey1Activity.class);
        host.click(R.id.baseBtn);
        host.top(AddKey2PairingActivity.class);
        host.click(R.id.baseBtn);
        host.waitFor(AddKey3VerifyActivity.class, 20000);
        host.waitUntil(() -> "已连接".equals(text(host.top(), R.id.tv_ble_status)), 10000);
        host.click(R.id.baseBtn);
        host.waitFor(AddKey4Activity.class, 10000);
    }

    private void keySettings() {
        mainConnected();
        host.click(R.id.layout_mine_keys);
        MyKeysActivity keys = host.top(MyKeysActivity.class);
        host.waitUntil(() -> ((AdapterView<?>) keys.findViewById(R.id.gv_keys)).getCount() > 0, 10000);
        pick(keys, 0);
        host.top(MainKeySetActivity.class);
    }

    private void pick(android.app.Activity screen, int position) {
        AdapterView<?> grid = screen.findViewById(R.id.gv_keys);
        grid.performItemClick(null, position, position);
        host.run(300);
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
