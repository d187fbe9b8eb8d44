package com.taltefen.app.jobs;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.taltefen.app.AppHost;
import com.taltefen.app.MainActivity;
import com.taltefen.app.R;
import com.taltefen.app.activity.ChoiceOneKeyActivity;
import com.taltefen.app.activity.GuideAddKeyActivity;
import com.taltefen.app.activity.HelpInstallActivity;
import com.taltefen.app.activity.addkey.OldAddKeyWelActivity;
import com.taltefen.app.activity.user.AboutUsActivity;
import com.taltefen.app.activity.user.FeedBackActivity;
import com.taltefen.app.activity.user.UserServiceActivity;
import com.taltefen.library.util.SystemUtil;
import com.taltefen.stubs.server.FakeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MiscJobsTest {

    private static final String PHONE = "13800000005";

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Signs in; with a key the user ends on MainActivity, without one on OldAddKeyWelActivity. */
    private void home(boolean withKey) {
        host.server.addAccount(PHONE, "abc123", SystemUtil.getDeviceMac());
        if (withKey) {
            host.server.addLock(PHONE, AppHost.LOCK_MAC, "K1234567", "家门", "10");
        }
        host.signIn(PHONE, "abc123");
        if (withKey) {
            host.top(ChoiceOneKeyActivity.class);
            host.click(R.id.ivback);
            host.waitFor(MainActivity.class, 5000);
        } else {
            host.waitFor(OldAddKeyWelActivity.class, 5000);
        }
        host.click(R.id.iv_more);
    }

    /** An empty feedback is refused once; a written one is stored by the server and the screen closes. */
    @Test
    public void sendFeedback() {
        home(true);
        host.click(R.id.tv_feedback);
        host.top(FeedBackActivity.class);
        host.click(R.id.tv_submit);
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        host.type(R.id.et_your_subject_feedback, "开锁有点慢");
        assertTrue(host.screenText().contains("5/300"));
        host.click(R.id.tv_submit);
        host.waitFor(MainActivity.class, 10000);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        List<FakeServer.Feedback> feedback = host.server.feedback();
        assertEquals(1, feedback.size());
        assertEquals("开锁有点慢", feedback.get(0).opinion);
        assertEquals(PHONE, feedback.get(0).mobile);
    }

    /** A feedback that can't reach the server is told, and stays on the screen to send again. */
    @Test
    public void feedbackNotSentIsShown() {
        home(true);
        host.click(R.id.tv_feedback);
        host.top(FeedBackActivity.class);
        host.type(R.id.et_your_subject_feedback, "开锁有点慢");
        host.server.stop();
        host.click(R.id.tv_submit);
        host.waitUntil(() -> "服务器异常，请稍后再试".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertTrue(host.top() instanceof FeedBackActivity);
    }

    /** About shows the installed version; its hotline calls, its agreement entry opens the user agreement. */
    @Test
    public void aboutAndUserAgreement() {
        home(false);
        host.click(R.id.tv_about);
        host.top(AboutUsActivity.class);
        assertTrue(host.screenText(), host.screenText().contains("小睿智能钥匙  V1.0"));
        shadowOf(host.app).grantPermissions(Manifest.permission.CALL_PHONE);
        host.click(R.id.tv_tel_phone);
        assertEquals(Intent.ACTION_CALL, host.outside.get(0).getAction());
        host.click(R.id.layout_web);
        host.top(UserServiceActivity.class);
        assertTrue(host.screenText(), host.screenText().contains("用户服务协议"));
    }

    /** About finds a newer version, the dialog downloads it with progress, checks it and asks to install it. */
    @Test
    public void checkUpdateAndDownload() {
        host.server.setAppVersion(2, "1.1", false, "修复已知问题\\n提升稳定性");
        shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(true);
        openUpdateDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(host.screenText(), host.screenText().contains("修复已知问题\n提升稳定性"));
        dialog.findViewById(R.id.ifltek_sure).performClick();
        host.waitUntil(() -> !host.outside.isEmpty(), 20000);
        assertEquals("100%", ((TextView) dialog.findViewById(R.id.tv_progress)).getText().toString());
        Intent install = host.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString(), install.getData().toString().endsWith("/taltefen_2.apk"));
    }

    /** A forced update's dialog can't be put aside with back. */
    @Test
    public void forcedUpdateStaysOnBack() {
        host.server.setAppVersion(2, "1.1", true, "必须更新");
        openUpdateDialog();
        ShadowDialog.getLatestDialog().onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Signs in without keys and asks About for an update, up to the dialog that offers it. */
    private void openUpdateDialog() {
        home(false);
        host.click(R.id.tv_about);
        host.top(AboutUsActivity.class);
        host.click(R.id.layout_update);
        host.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(),
                10000);
    }

    /** The drawer's help entry opens the install guide. */
    @Test
    public void help() {
        home(true);
        host.click(R.id.layout_help);
        host.top(HelpInstallActivity.class);
        assertTrue(host.screenText(), host.screenText().contains("智能钥匙安装指南"));
    }

    /**
     * A login with no keys lands on OldAddKeyWelActivity; when the app later reaches MainActivity with no
     * key (a start on 3G skips the key refresh), the hint overlay opens and its add area leads to adding a key.
     */
    @Test
    public void firstRunHintToAddKey() {
        home(false);
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, true, NetworkInfo.State.CONNECTED));
        host.launch();
        host.top(GuideAddKeyActivity.class);
        assertTrue(host.screenText(), host.screenText().contains("您还没有钥匙"));
        host.click(R.id.layout_add);
        host.top(OldAddKeyWelActivity.class);
        assertTrue(host.screenText(), host.screenText().contains("您还没有钥匙，请先添加智能钥匙"));
    }
}
