/*
 * Checks the app's account rules under Robolectric: phone and password validation, the two Des4
 * modes measured against the JDK's own DES Cipher, request signing, and where the splash screen
 * sends a remembered login depending on the server's key list, the network and the token. Tests
 * that launch seed the fake server and SharedPreferences through remembered and storedKey first,
 * so the splash reads that state on start. Each test builds its own AppHost, and tearDown stops it
 * after every test, whether it passes or fails.
 */
package com.taltefen.app.rules;

import android.content.Context;
import android.net.ConnectivityManager;

import com.taltefen.app.AppHost;
import com.taltefen.app.MainActivity;
import com.taltefen.app.TaltefenConfigs;
import com.taltefen.app.activity.BaseActivity;
import com.taltefen.app.activity.ChoiceOneKeyActivity;
import com.taltefen.app.activity.addkey.OldAddKeyWelActivity;
import com.taltefen.app.activity.user.LoginInputTelActivity;
import com.taltefen.app.db.MySQLiteUtils;
import com.taltefen.app.entity.KeyListModel;
import com.taltefen.app.utils.AppCommUtil;
import com.taltefen.library.util.CommonUtils;
import com.taltefen.library.util.Des4;
import com.taltefen.library.util.SPUtils;
import com.taltefen.library.util.SystemUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    /**
     * Used both as the fake server's account and as the SP_MOBILE value, so the token test can
     * check that exactly this number survives.
     */
    private static final String MOBILE = "13800000001";

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void phoneNumberIsElevenDigitsStartingWithOne() {
        assertTrue(CommonUtils.isPhoneNumber("13800000001"));
        // Each bad value breaks one rule: null, empty, ten digits, twelve digits, a leading 2, a
        // trailing letter, a leading space.
        for (String bad : new String[]{null, "", "1380000000", "138000000012", "23800000001", "1380000000a", " 13800000001"}) {
            assertFalse(bad, CommonUtils.isPhoneNumber(bad));
        }
    }

    @Test
    public void passwordIsSixToSixteenLettersOrDigitsAndIsSentAsLowerMd5() {
        assertTrue(CommonUtils.isPassword("abc123"));
        assertTrue(CommonUtils.isPassword("ABCdef1234567890"));
        // Both bounds pass above (6 and 16 characters); here five and seventeen characters fail,
        // as do a space, an underscore and non-ASCII letters.
        for (String bad : new String[]{null, "", "abc12", "abcdef12345678901", "abc 123", "abc_123", "密码abc123"}) {
            assertFalse(bad, CommonUtils.isPassword(bad));
        }
        assertEquals("e99a18c428cb38d5f260853678922e03", CommonUtils.md5("abc123"));
    }

    /** Net: DES/CBC/PKCS5, key = IV = the key's first 8 bytes, Base64 without wraps; the other key can't read it. */
    @Test
    public void des4NetBothWaysAndNotWithAnotherKey() throws Exception {
        // The non-ASCII name makes the UTF-8 encoding of the plain text part of what is compared.
        String plain = "mac_no=AA:BB&method=loginv2&mobile=13800000001&lockName=家门";
        String sent = des("0123456789abcdef").EncryptAsNet(plain);
        // Des4 got a 16-character key but the reference uses only its first 8 bytes as key and IV;
        // decrypting with the 8-character key below shows the rest is ignored.
        byte[] key = "01234567".getBytes("US-ASCII");
        assertEquals(Base64.getEncoder().encodeToString(cipher("DES/CBC/PKCS5Padding", key, plain.getBytes("UTF-8"))), sent);
        assertEquals(plain, des("01234567").DecryptAsNet(sent));
        // A wrong DES key either trips the padding check and throws, or yields other text; either
        // outcome passes.
        try {
            assertNotEquals(plain, des("changeme").DecryptAsNet(sent));
        } catch (Exception refused) {
            // a bad padding is the usual answer to the wrong key
        }
    }

    /** Device: DES/ECB without padding, 16 upper-case hex digits, and back; another key reads other bytes. */
    @Test
    public void des4DeviceBothWaysAndNotWithAnotherKey() throws Exception {
        // Exactly 8 bytes, one DES block, since NoPadding accepts only whole blocks.
        byte[] block = {0x2C, 0x01, 0x02, 0x03, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF};
        String hex = des("K1234567").EncryptAsDevice(block);
        StringBuilder expected = new StringBuilder();
        for (byte b : cipher("DES/ECB/NoPadding", "K1234567".getBytes("US-ASCII"), block)) {
            // Masking with 0xFF keeps negative bytes in 0..255, so (byte) 0xCC prints as "CC"
            // rather than a sign-extended value.
            expected.append(String.format("%02X", b & 0xFF));
        }
        assertEquals(expected.toString(), hex);
        assertArrayEquals(block, des("K1234567").DecryptAsDevice2(hex));
        // ISO-8859-1 maps each byte to one char, so the String form is checked byte for byte.
        assertEquals(new String(block, "ISO-8859-1"), des("K1234567").DecryptAsDevice(hex));
        assertFalse(Arrays.equals(block, des("Q7654321").DecryptAsDevice2(hex)));
    }

    @Test
    public void splashWithAnEmptyKeyListOpensTheFirstKeyScreen() {
        // No lock on the server, though remembered still stores a current key; the splash must
        // still end on the add-key welcome screen.
        remembered(null);
        host.launch();
        host.top(OldAddKeyWelActivity.class);
    }

    @Test
    public void splashDropsACurrentKeyTheServerNoLongerListsAndAsksForOne() {
        remembered(AppHost.LOCK_MAC);
        // Replaces the current key with a MAC the server does not list; the "x" default below
        // tells a missing SP_MAC apart from one cleared to "".
        AppCommUtil.saveCurBleInfo("C4:BE:84:00:00:09", "10", "旧门", "2009", "00");
        host.launch();
        host.top(ChoiceOneKeyActivity.class);
        assertEquals("", SPUtils.get(TaltefenConfigs.SP_MAC, "x"));
    }

    @Test
    public void splashOfflineOpensMainOnTheStoredKeysWithoutAsking() {
        remembered(AppHost.LOCK_MAC);
        storedKey();
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is the offline case; the last assertion shows no getLockOpenv2
        // request reached the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.launch();
        host.top(MainActivity.class);
        assertTrue(host.screenText(), host.screenText().contains("家门"));
        assertFalse(host.server.methods().contains("getLockOpenv2"));
    }

    @Test
    public void splashWithTheServerDownOpensMainOnTheStoredKeys() {
        remembered(AppHost.LOCK_MAC);
        storedKey();
        // Here the network is up but the server is stopped, so the stored key must still carry
        // MainActivity.
        host.server.stop();
        host.launch();
        host.top(MainActivity.class);
        assertTrue(host.screenText(), host.screenText().contains("家门"));
    }

    /** getSign joins the fields sorted by name and encrypts them with the token's first 8 characters, or "changeme". */
    @Test
    public void signSortsTheFieldsAndUsesTheTokenKey() throws Exception {
        host.launch();
        BaseActivity screen = host.top(LoginInputTelActivity.class);
        Map<String, String> map = new HashMap<>();
        map.put("token", "t1");
        map.put("method", "getLockOpenv2");
        map.put("Rtype", "");
        map.put("mac_no", "AA");
        String joined = "Rtype=&mac_no=AA&method=getLockOpenv2&token=t1";
        // No token is stored yet, so the default key is used; "Rtype" sorts before "mac_no"
        // because upper-case letters order before lower-case ones, and the empty value still
        // appears as "Rtype=".
        assertEquals(joined, des("changeme").DecryptAsNet(screen.getSign(map)));
        // A 16-character token; only its first 8 characters act as key, as the decryption with
        // "01234567" shows.
        SPUtils.put(TaltefenConfigs.SP_TOKEN, "0123456789abcdef");
        assertEquals(joined, des("01234567").DecryptAsNet(screen.getSign(map)));
    }

    /** A TOKEN_FAIL reply (here to the splash's key request) clears the session but the number and opens the login. */
    @Test
    public void tokenFailClearsTheSessionButTheNumberAndOpensLogin() {
        remembered(AppHost.LOCK_MAC);
        // Expires the token remembered just saved, so the splash's key request gets TOKEN_FAIL.
        host.server.expireToken(MOBILE);
        host.launch();
        host.top(LoginInputTelActivity.class);
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals("", SPUtils.get(TaltefenConfigs.SP_TOKEN, ""));
        // remembered set 2, so reading 1 means the flag was removed or reset to 1.
        assertEquals(1, SPUtils.get(TaltefenConfigs.SP_ISREMEMBER, 1));
        assertEquals(MOBILE, SPUtils.get(TaltefenConfigs.SP_MOBILE, ""));
    }

    /** A remembered login on this phone, with a lock on the server if lockMac is given, and it as the current key. */
    private void remembered(String lockMac) {
        // Binding the account to SystemUtil.getDeviceMac() makes this phone the account's device.
        host.server.addAccount(MOBILE, "abc123", SystemUtil.getDeviceMac());
        if (lockMac != null) {
            host.server.addLock(MOBILE, lockMac, "K1234567", "家门", "10");
        }
        SPUtils.put(TaltefenConfigs.SP_MOBILE, MOBILE);
        SPUtils.put(TaltefenConfigs.SP_USERID, host.server.account(MOBILE).userId);
        SPUtils.put(TaltefenConfigs.SP_TOKEN, host.server.login(MOBILE));
        SPUtils.put(TaltefenConfigs.SP_ISREMEMBER, 2);
        // The current key is LOCK_MAC with id 2001 whatever lockMac is, even null.
        AppCommUtil.saveCurBleInfo(AppHost.LOCK_MAC, "10", "家门", "2001", "00");
    }

    /** The key an earlier sync stored on the phone. */
    private void storedKey() {
        // The values match remembered's current key (id 2001, LOCK_MAC, name), so MainActivity can
        // show it from the database alone.
        KeyListModel.DataBean key = new KeyListModel.DataBean();
        key.setLock_id("2001");
        key.setMac(AppHost.LOCK_MAC);
        key.setLockName("家门");
        key.setRtype("00");
        key.setDirection("10");
        key.setLock_Key("K1234567");
        new MySQLiteUtils(host.app).addKeyRecordToDB(key);
    }

    private static Des4 des(String key) {
        Des4 des4 = new Des4();
        des4.secretKey = key;
        return des4;
    }

    private static byte[] cipher(String transformation, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        // CBC uses the key as its IV, as the net mode does; ECB takes no IV.
        if (transformation.contains("CBC")) {
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(key));
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        }
        return cipher.doFinal(data);
    }
}
