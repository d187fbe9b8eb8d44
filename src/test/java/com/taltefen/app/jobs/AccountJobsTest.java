package com.taltefen.app.jobs;

import com.taltefen.app.AppHost;
import com.taltefen.app.MainActivity;
import com.taltefen.app.R;
import com.taltefen.app.activity.ChoiceOneKeyActivity;
import com.taltefen.library.util.SystemUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** J2: a known phone signs in with its number and password and reaches the main screen with its key. */
    @Test
    public void signInWithPhoneAndPassword() {
        host.server.addAccount("13800000001", "abc123", SystemUtil.getDeviceMac());
        host.server.addLock("13800000001", AppHost.LOCK_MAC, "K1234567", "家门", "10");
        host.signIn("13800000001", "abc123");
        host.top(ChoiceOneKeyActivity.class);
        host.click(R.id.ivback);
        host.waitFor(MainActivity.class, 5000);
        assertTrue(host.screenText(), host.screenText().contains("未连接钥匙"));
    }
}
