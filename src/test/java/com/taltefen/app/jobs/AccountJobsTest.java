package com.taltefen.app.jobs;

import android.widget.TextView;

import com.taltefen.app.AppHost;
import com.taltefen.app.MainActivity;
import com.taltefen.app.R;
import com.taltefen.app.TaltefenConfigs;
import com.taltefen.app.activity.ChoiceOneKeyActivity;
import com.taltefen.app.activity.GuideAddKeyActivity;
import com.taltefen.app.activity.MyKeysActivity;
import com.taltefen.app.activity.WelcomeActivity;
import com.taltefen.app.activity.user.FindPwdActivity;
import com.taltefen.app.activity.user.LoginInputPwdActivity;
import com.taltefen.app.activity.user.LoginInputTelActivity;
import com.taltefen.app.activity.user.NewRegisterActivity;
import com.taltefen.app.activity.user.NewRegisterPwdActivity;
import com.taltefen.app.activity.user.NewRegisterTwoTelActivity;
import com.taltefen.app.activity.user.SetNewPwdActivity;
import com.taltefen.app.utils.AppCommUtil;
import com.taltefen.app.widgets.PhoneCode;
import com.taltefen.library.util.CommonUtils;
import com.taltefen.library.util.SPUtils;
import com.taltefen.library.util.SystemUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private static final String MOBILE = "13800000001";
    private static final String BACKUP = "13900000002";
    private static final String OTHER_PHONE = "02:00:00:00:00:01";

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** A remembered login goes from the splash to the main screen, with the current key's name from the server. */
    @Test
    public void rememberedLoginOpensMain() {
        remembered();
        host.launch();
        host.top(MainActivity.class);
        assertTrue(host.screenText(), host.screenText().contains("家门"));
    }

    /** A remembered login whose token has expired opens the phone login and closes the splash. */
    @Test
    public void rememberedLoginWithExpiredTokenOpensPhoneLogin() {
        remembered();
        host.server.expireToken(MOBILE);
        host.launch();
        host.top(LoginInputTelActivity.class);
        host.pressBack();
        assertFalse(String.valueOf(host.top()), host.top() instanceof WelcomeActivity);
    }

    /** A known phone signs in with its number and password and reaches the main screen with its key. */
    @Test
    public void signInWithPhoneAndPassword() {
        host.server.addAccount(MOBILE, "abc123", SystemUtil.getDeviceMac());
        host.server.addLock(MOBILE, AppHost.LOCK_MAC, "K1234567", "家门", "10");
        host.launch();
        host.top(LoginInputTelActivity.class);
        host.type(R.id.editTel, "1380000000");
        host.click(R.id.tvNext);
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        host.type(R.id.editTel, MOBILE);
        host.click(R.id.tvNext);
        host.top(LoginInputPwdActivity.class);
        host.type(R.id.editPwd, "abc123");
        host.click(R.id.tvNext);
        host.top(ChoiceOneKeyActivity.class);
        host.click(R.id.ivback);
        host.waitFor(MainActivity.class, 5000);
        assertTrue(host.screenText(), host.screenText().contains("未连接钥匙"));
        assertEquals(CommonUtils.md5("abc123"), SPUtils.get(TaltefenConfigs.SP_PWD, ""));
    }

    /** A new number gets a code, sets a password (a mismatch is refused) and a backup phone, and is signed in. */
    @Test
    public void registerNewAccount() {
        registerUpToBackupPhone();
        host.click(R.id.tv_submit);
        host.top(GuideAddKeyActivity.class);
        assertTrue(host.server.checkPassword(MOBILE, "abc123"));
        assertEquals(BACKUP, host.server.account(MOBILE).backupMobile);
        assertEquals(CommonUtils.md5("abc123"), SPUtils.get(TaltefenConfigs.SP_PWD, ""));
    }

    /** A register that can't reach the server is told, and the wait dialog closes. */
    @Test
    public void failedRegisterIsShown() {
        registerUpToBackupPhone();
        host.server.stop();
        host.click(R.id.tv_submit);
        host.waitUntil(() -> "服务器异常，请稍后再试".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Tab 0: on a new phone, a code to the account phone lets the password sign in, and binds this phone. */
    @Test
    public void signInOnNewPhoneByAccountPhone() {
        host.server.addAccount(MOBILE, "abc123", OTHER_PHONE, BACKUP);
        host.server.addLock(MOBILE, AppHost.LOCK_MAC, "K1234567", "家门", "10");
        enterPhoneAndPick(R.id.tv_account_phone);
        host.waitUntil(() -> host.screenText().contains("验证码已发送至 " + MOBILE), 10000);
        typeCode("000000".equals(host.server.lastSmsCode(MOBILE)) ? "000001" : "000000");
        host.click(R.id.tv_next);
        assertEquals("验证码不正确", ShadowToast.getTextOfLatestToast());
        typeCode(host.server.lastSmsCode(MOBILE));
        host.click(R.id.tv_next);
        signInWithPassword();
    }

    /** A code that can't be sent is told on the code screen. */
    @Test
    public void codeNotSentIsShown() {
        host.server.addAccount(MOBILE, "abc123", OTHER_PHONE, BACKUP);
        enterPhone();
        host.server.stop();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_account_phone).performClick();
        host.top(NewRegisterActivity.class);
        host.waitUntil(() -> host.screenText().contains("验证码发送失败，请重新发送"), 10000);
        assertEquals("服务器异常，请稍后再试", ShadowToast.getTextOfLatestToast());
    }

    /** Tab 1: on a new phone, a code to the backup phone lets the password sign in, and binds this phone. */
    @Test
    public void signInOnNewPhoneByBackupPhone() {
        host.server.addAccount(MOBILE, "abc123", OTHER_PHONE, BACKUP);
        host.server.addLock(MOBILE, AppHost.LOCK_MAC, "K1234567", "家门", "10");
        enterPhoneAndPick(R.id.tv_backup_phone);
        host.waitUntil(() -> host.screenText().contains("验证码已发送至 139****0002"), 10000);
        typeCode(host.server.lastSmsCode(BACKUP));
        host.click(R.id.tv_next);
        signInWithPassword();
    }

    /** A forgotten password is reset by a code to the phone (a short one is refused); the new one signs in. */
    @Test
    public void resetForgottenPassword() {
        host.server.addAccount(MOBILE, "abc123", SystemUtil.getDeviceMac());
        host.launch();
        host.top(LoginInputTelActivity.class);
        host.click(R.id.tvFrogetPwd);
        host.top(FindPwdActivity.class);
        host.type(R.id.et_login_username, MOBILE);
        host.click(R.id.tv_code);
        host.waitUntil(() -> "验证码发送成功".equals(ShadowToast.getTextOfLatestToast()), 10000);
        host.type(R.id.et_login_code, host.server.lastSmsCode(MOBILE));
        host.click(R.id.tv_next);
        host.top(SetNewPwdActivity.class);
        host.type(R.id.et_pwd, "new12");
        host.type(R.id.et_again_pwd, "new12");
        host.click(R.id.tv_submit);
        assertEquals("密码为6-16位字母或数字", ShadowToast.getTextOfLatestToast());
        host.type(R.id.et_pwd, "new123");
        host.type(R.id.et_again_pwd, "new123");
        host.click(R.id.tv_submit);
        host.top(GuideAddKeyActivity.class);
        assertTrue(host.server.checkPassword(MOBILE, "new123"));
        assertEquals(CommonUtils.md5("new123"), SPUtils.get(TaltefenConfigs.SP_PWD, ""));
    }

    /** Leaving the code screen stops its countdown; a code that can't be sent is told and may be asked again. */
    @Test
    public void resetCodeCountdownAndFailedSend() {
        host.server.addAccount(MOBILE, "abc123", SystemUtil.getDeviceMac());
        host.launch();
        host.top(LoginInputTelActivity.class);
        host.click(R.id.tvFrogetPwd);
        host.top(FindPwdActivity.class);
        TextView send = host.top().findViewById(R.id.tv_code);
        host.type(R.id.et_login_username, MOBILE);
        host.click(R.id.tv_code);
        host.waitUntil(() -> "验证码发送成功".equals(ShadowToast.getTextOfLatestToast()), 10000);
        host.pressBack();
        host.top(LoginInputTelActivity.class);
        String left = send.getText().toString();
        host.run(2500);
        assertEquals(left, send.getText().toString());
        host.click(R.id.tvFrogetPwd);
        host.top(FindPwdActivity.class);
        host.type(R.id.et_login_username, MOBILE);
        host.server.stop();
        host.click(R.id.tv_code);
        host.waitUntil(() -> "服务器异常，请稍后再试".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertTrue(host.top().findViewById(R.id.tv_code).isClickable());
    }

    /** A reset that the server refuses, or that can't reach it, is told and the wait dialog closes. */
    @Test
    public void refusedOrFailedResetIsShown() {
        host.server.addAccount(MOBILE, "abc123", SystemUtil.getDeviceMac());
        host.server.addAccount(BACKUP, "abc123", OTHER_PHONE);
        host.launch();
        host.top(LoginInputTelActivity.class);
        host.click(R.id.tvFrogetPwd);
        host.top(FindPwdActivity.class);
        host.type(R.id.et_login_username, MOBILE);
        host.click(R.id.tv_code);
        host.waitUntil(() -> "验证码发送成功".equals(ShadowToast.getTextOfLatestToast()), 10000);
        host.type(R.id.et_login_username, BACKUP);
        host.type(R.id.et_login_code, host.server.lastSmsCode(MOBILE));
        host.click(R.id.tv_next);
        host.top(SetNewPwdActivity.class);
        host.type(R.id.et_pwd, "new123");
        host.type(R.id.et_again_pwd, "new123");
        host.click(R.id.tv_submit);
        host.waitUntil(() -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        host.server.stop();
        host.click(R.id.tv_submit);
        host.waitUntil(() -> "服务器异常，请稍后再试".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Logging out from the drawer returns to the phone login and forgets the session. */
    @Test
    public void logOut() {
        remembered();
        host.launch();
        host.top(MainActivity.class);
        host.click(R.id.tv_logout);
        ShadowDialog.getLatestDialog().findViewById(R.id.ifltek_sure).performClick();
        host.top(LoginInputTelActivity.class);
        assertEquals("", SPUtils.get(TaltefenConfigs.SP_TOKEN, ""));
        assertEquals(1, SPUtils.get(TaltefenConfigs.SP_ISREMEMBER, 1));
    }

    /**
     * My keys, asked with an expired token, get a new token for this phone and a list shows without a new login.
     * Both tabs refresh at once and the reply read second is decrypted with the other's new token, so only the first
     * tab's list comes back (either one).
     */
    @Test
    public void silentTokenRefresh() {
        remembered();
        host.server.addAccount("13700000003", "abc123", "02:00:00:00:00:03");
        String lockId = host.server.addLock("13700000003", "C4:BE:84:00:00:03", "K7654321", "办公室", "10");
        host.server.addGrant(lockId, MOBILE, "10", null, null);
        host.launch();
        host.top(MainActivity.class);
        host.server.expireToken(MOBILE);
        host.click(R.id.layout_mine_keys);
        host.top(MyKeysActivity.class);
        host.waitUntil(() -> host.screenText().contains("家门") || host.screenText().contains("办公室"), 15000);
        assertTrue(host.server.methods().contains("getToken"));
        assertTrue(host.top() instanceof MyKeysActivity);
    }

    /** Back on the main screen warns once, a second back within 2 s leaves the app. */
    @Test
    public void doubleBackLeavesApp() {
        remembered();
        host.launch();
        host.top(MainActivity.class);
        host.pressBack();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof MainActivity);
        host.pressBack();
        assertNull(host.top());
    }

    /** What an earlier sign-in on this phone left: the account with its lock, its token, and the current key. */
    private void remembered() {
        host.server.addAccount(MOBILE, "abc123", SystemUtil.getDeviceMac());
        host.server.addLock(MOBILE, AppHost.LOCK_MAC, "K1234567", "家门", "10");
        SPUtils.put(TaltefenConfigs.SP_MOBILE, MOBILE);
        SPUtils.put(TaltefenConfigs.SP_USERID, host.server.account(MOBILE).userId);
        SPUtils.put(TaltefenConfigs.SP_TOKEN, host.server.login(MOBILE));
        SPUtils.put(TaltefenConfigs.SP_ISREMEMBER, 2);
        AppCommUtil.saveCurBleInfo(AppHost.LOCK_MAC, "10", "", "", "");
    }

    private void enterPhoneAndPick(int tab) {
        enterPhone();
        ShadowDialog.getLatestDialog().findViewById(tab).performClick();
        host.top(NewRegisterActivity.class);
    }

    /** A new number: its code (resend waits), a password (a mismatch refused once), the backup phone typed. */
    private void registerUpToBackupPhone() {
        host.launch();
        host.top(LoginInputTelActivity.class);
        host.type(R.id.editTel, MOBILE);
        host.click(R.id.tvNext);
        host.top(NewRegisterActivity.class);
        host.waitUntil(() -> host.screenText().contains("验证码已发送至 " + MOBILE), 10000);
        assertFalse(host.top().findViewById(R.id.tvSendCode).isClickable());
        typeCode(host.server.lastSmsCode(MOBILE));
        host.click(R.id.tv_next);
        host.top(NewRegisterPwdActivity.class);
        host.type(R.id.editPwd, "abc123");
        host.type(R.id.editAgainPwd, "abc124");
        host.click(R.id.tv_next);
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        host.type(R.id.editAgainPwd, "abc123");
        host.click(R.id.tv_next);
        host.top(NewRegisterTwoTelActivity.class);
        host.type(R.id.editTel, BACKUP);
        host.type(R.id.editAgainTel, BACKUP);
    }

    /** Enters a known number on a new phone, up to the dialog that asks where to send the code. */
    private void enterPhone() {
        host.launch();
        host.top(LoginInputTelActivity.class);
        host.type(R.id.editTel, MOBILE);
        host.click(R.id.tvNext);
        host.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
    }

    private void typeCode(String code) {
        ((TextView) ((PhoneCode) host.top().findViewById(R.id.inputCode)).getChildAt(0)).setText(code);
    }

    private void signInWithPassword() {
        host.top(LoginInputPwdActivity.class);
        host.type(R.id.editPwd, "abc123");
        host.click(R.id.tvNext);
        host.top(ChoiceOneKeyActivity.class);
        assertEquals(SystemUtil.getDeviceMac(), host.server.account(MOBILE).phoneId);
    }
}
