package com.taltefen.app.jobs;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.taltefen.app.AppHost;
import com.taltefen.app.MainActivity;
import com.taltefen.app.R;
import com.taltefen.app.activity.AddPerTelActivity;
import com.taltefen.app.activity.AttachKeySetActivity;
import com.taltefen.app.activity.ChangePerTimeActivity;
import com.taltefen.app.activity.ChoiceMainKeyActivity;
import com.taltefen.app.activity.ChoiceOneKeyActivity;
import com.taltefen.app.activity.KeyPerssionsActivity;
import com.taltefen.app.activity.MainKeySetActivity;
import com.taltefen.app.activity.MyKeysActivity;
import com.taltefen.app.activity.SetPerTimeActivity;
import com.taltefen.app.activity.addkey.ChangeKeyInfoActivity;
import com.taltefen.app.fragment.AttachKeyFragment;
import com.taltefen.app.fragment.LongTimePerFragment;
import com.taltefen.app.fragment.MainKeyFragment;
import com.taltefen.app.fragment.ShortTimePerFragment;
import com.taltefen.library.util.SystemUtil;
import com.taltefen.stubs.server.FakeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The key screens, reached from the drawer as a user does. */
@RunWith(RobolectricTestRunner.class)
public class KeyJobsTest {

    private static final String ME = "13800000001", FRIEND = "13900000002", GUEST = "13700000003", PW = "abc123";
    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final int NEXT_YEAR = Calendar.getInstance().get(Calendar.YEAR) + 1;

    private AppHost host;
    private String myLock;
    private String friendGrant;

    /** I own 家门 (shared long-term with FRIEND); FRIEND owns 办公室 and shares it long-term with me. */
    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.server.addAccount(ME, PW, SystemUtil.getDeviceMac());
        host.server.addAccount(FRIEND, PW, "02:00:00:00:00:02");
        host.server.addAccount(GUEST, PW, "02:00:00:00:00:03");
        myLock = host.server.addLock(ME, AppHost.LOCK_MAC, "K1234567", "家门", "10");
        String friendLock = host.server.addLock(FRIEND, "C4:BE:84:65:43:21", "K7654321", "办公室", "10");
        host.server.addGrant(friendLock, ME, "10", "", "");
        friendGrant = host.server.addGrant(myLock, FRIEND, "10", "", "");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The owned tab lists my own key only, the shared tab the key shared with me only. */
    @Test
    public void viewMyKeys() {
        openMyKeys();
        assertTrue(text(page(MainKeyFragment.class)).contains("家门"));
        assertFalse(text(page(MainKeyFragment.class)).contains("办公室"));
        assertTrue(text(page(AttachKeyFragment.class)).contains("办公室"));
        assertFalse(text(page(AttachKeyFragment.class)).contains("家门"));
    }

    /** With the server down the key lists' wait dialogs close and the server error is shown. */
    @Test
    public void viewMyKeysWithServerDown() {
        home();
        host.server.stop();
        host.click(R.id.layout_mine_keys);
        host.top(MyKeysActivity.class);
        host.waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing), 10000);
        assertEquals("服务器异常，请稍后再试", ShadowToast.getTextOfLatestToast());
    }

    /** Tapping my key opens its settings, titled with its name and showing its direction. */
    @Test
    public void ownedKeySettings() {
        openOwnedKey();
        String screen = host.screenText();
        assertTrue(screen, screen.contains("(家门) 设置") && screen.contains("左开"));
    }

    /** Tapping a key shared with me opens its own settings screen. */
    @Test
    public void sharedKeySettings() {
        openSharedKey();
        assertTrue(host.screenText(), host.screenText().contains("(办公室) 设置"));
    }

    /** A seven-character name is refused once; a short name and colour 3 are saved. */
    @Test
    public void changeNameAndColour() {
        openOwnedKey();
        host.click(R.id.layout_change_keyname);
        host.top(ChangeKeyInfoActivity.class);
        host.type(R.id.et_name, "前门大门口的锁");
        host.click(R.id.tv_next);
        assertEquals("请输入1-6字符钥匙名称", ShadowToast.getTextOfLatestToast());
        host.type(R.id.et_name, "前门");
        host.click(R.id.iv3);
        host.click(R.id.tv_next);
        host.waitFor(MainKeySetActivity.class, 10000);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertTrue(host.screenText(), host.screenText().contains("(前门) 设置"));
        FakeServer.Lock lock = host.server.locks().get(0);
        assertEquals("前门", lock.lockName);
        assertEquals("3", lock.lockColor);
    }

    /** A rename that can't reach the server is told, and the screen stays with the edit. */
    @Test
    public void changeNameWithServerDown() {
        openOwnedKey();
        host.click(R.id.layout_change_keyname);
        host.top(ChangeKeyInfoActivity.class);
        host.type(R.id.et_name, "前门");
        host.server.stop();
        host.click(R.id.tv_next);
        host.waitUntil(() -> "服务器异常，请稍后再试".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertTrue(host.top() instanceof ChangeKeyInfoActivity);
    }

    /** Choosing "右开" in the direction popup stores direction 20 on the server. */
    @Test
    public void changeDirection() {
        openOwnedKey();
        host.click(R.id.layout_set_direction);
        choose(shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.pop_list), "右开");
        host.waitUntil(() -> "20".equals(host.server.locks().get(0).direction), 10000);
        host.run(300);
        assertEquals("修改开锁方向成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(host.screenText(), host.screenText().contains("右开") && !host.screenText().contains("左开"));
    }

    /** With the server down the direction change is reported as failed. */
    @Test
    public void changeDirectionWithServerDown() {
        openOwnedKey();
        host.server.stop();
        host.click(R.id.layout_set_direction);
        choose(shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.pop_list), "右开");
        host.waitUntil(() -> "修改开锁方向失败！".equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /** Deleting my key removes it from the server and from the owned tab. */
    @Test
    public void deleteOwnedKey() {
        openOwnedKey();
        host.click(R.id.layout_logout_key);
        confirm();
        backToMyKeys();
        assertFalse(text(page(MainKeyFragment.class)).contains("家门"));
        assertEquals(1, host.server.locks().size());
        assertEquals(0, host.server.grants().stream().filter(g -> g.lockId.equals(myLock)).count());
    }

    /** Removing the key shared with me deletes my grant and drops it from the shared tab. */
    @Test
    public void removeSharedKey() {
        openSharedKey();
        host.click(R.id.layout_logout_key);
        confirm();
        backToMyKeys();
        assertFalse(text(page(AttachKeyFragment.class)).contains("办公室"));
        assertEquals(1, host.server.grants().size());
        assertEquals(friendGrant, host.server.grants().get(0).accessId);
    }

    /** A deletion that can't reach the server closes its dialog and is told. */
    @Test
    public void deleteOwnedKeyWithServerDown() {
        openOwnedKey();
        deleteWithServerDown();
    }

    /** A removal that can't reach the server closes its dialog and is told. */
    @Test
    public void removeSharedKeyWithServerDown() {
        openSharedKey();
        deleteWithServerDown();
    }

    /** The long list shows the long-term grantee, the short list the short-term one with its period. */
    @Test
    public void seeWhomKeyIsSharedWith() {
        String[] period = {TIME.format(new Date(System.currentTimeMillis() - 3600000L)),
                TIME.format(new Date(System.currentTimeMillis() + 86400000L))};
        host.server.addGrant(myLock, GUEST, "20", period[0], period[1]);
        openPermissions();
        String longList = text(page(LongTimePerFragment.class));
        assertTrue(longList, longList.contains("授权用户:" + FRIEND) && !longList.contains(GUEST));
        host.waitUntil(() -> text(page(ShortTimePerFragment.class)).contains(GUEST), 10000);
        assertTrue(text(page(ShortTimePerFragment.class)).contains(period[0] + "~" + period[1]));
    }

    /** Both lists asked with an expired token get a new one for this phone; the list read first shows. */
    @Test
    public void grantListsRefreshAnExpiredToken() {
        host.server.addGrant(myLock, GUEST, "20", TIME.format(new Date()), TIME.format(new Date(System.currentTimeMillis() + 86400000L)));
        home();
        host.click(R.id.layout_key_permission);
        host.top(ChoiceMainKeyActivity.class);
        host.server.expireToken(ME);
        choose((AdapterView<?>) host.top().findViewById(R.id.gv_keys), "家门");
        host.top(KeyPerssionsActivity.class);
        host.waitUntil(() -> text(page(LongTimePerFragment.class)).contains(FRIEND)
                || text(page(ShortTimePerFragment.class)).contains(GUEST), 15000);
        assertTrue(host.server.methods().contains("getToken"));
    }

    /** With the server down, the grant lists say so. */
    @Test
    public void grantListsWithTheServerDownSaySo() {
        home();
        host.click(R.id.layout_key_permission);
        host.top(ChoiceMainKeyActivity.class);
        host.server.stop();
        choose((AdapterView<?>) host.top().findViewById(R.id.gv_keys), "家门");
        host.waitUntil(() -> "服务器异常，请稍后再试".equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /** A short-term grant whose end is before its start is refused once, then granted. */
    @Test
    public void grantShortTermKey() {
        setPerTime();
        choose(shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.pop_list), "临时");
        pick(R.id.tv_start_time, 3, 10, 10);
        pick(R.id.tv_end_time, 3, 10, 9);
        host.click(R.id.tv_save);
        assertEquals("开始时间必须早于结束时间", ShadowToast.getTextOfLatestToast());
        pick(R.id.tv_end_time, 3, 12, 10);
        host.click(R.id.tv_save);
        host.waitFor(KeyPerssionsActivity.class, 10000);
        assertEquals("授权成功", ShadowToast.getTextOfLatestToast());
        FakeServer.Grant grant = host.server.grants().get(2);
        assertEquals("20", grant.rtype);
        assertEquals(NEXT_YEAR + "-03-10 10:00:00~" + NEXT_YEAR + "-03-12 10:00:00", grant.startAt + "~" + grant.endAt);
        host.waitUntil(() -> text(page(ShortTimePerFragment.class)).contains("授权用户:" + GUEST), 10000);
    }

    /** Choosing the short type again after picking the period grants the picked period. */
    @Test
    public void grantKeepsPickedPeriodWhenTypeChosenAgain() {
        setPerTime();
        choose(shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.pop_list), "临时");
        pick(R.id.tv_start_time, 3, 10, 10);
        pick(R.id.tv_end_time, 3, 12, 10);
        host.click(R.id.tv_choose_type);
        choose(shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.pop_list), "临时");
        host.click(R.id.tv_save);
        host.waitFor(KeyPerssionsActivity.class, 10000);
        FakeServer.Grant grant = host.server.grants().get(2);
        assertEquals(NEXT_YEAR + "-03-10 10:00:00~" + NEXT_YEAR + "-03-12 10:00:00", grant.startAt + "~" + grant.endAt);
    }

    /** A grant sent while the server is down says so. */
    @Test
    public void grantWithTheServerDownSaysSo() {
        setPerTime();
        choose(shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.pop_list), "长期");
        host.server.stop();
        host.click(R.id.tv_save);
        host.waitUntil(() -> "服务器异常，请稍后再试".equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /** A new end time for a short-term grant is saved and shown in the short list. */
    @Test
    public void changeGrantPeriod() {
        String start = TIME.format(new Date(System.currentTimeMillis() - 3600000L));
        host.server.addGrant(myLock, GUEST, "20", start, TIME.format(new Date(System.currentTimeMillis() + 86400000L)));
        openPermissions();
        ((ViewGroup) host.top().findViewById(R.id.layout)).getChildAt(1).performClick();
        host.waitUntil(() -> text(page(ShortTimePerFragment.class)).contains(GUEST), 10000);
        choose((AdapterView<?>) page(ShortTimePerFragment.class).findViewById(R.id.lv_keys), GUEST);
        host.top(ChangePerTimeActivity.class);
        pick(R.id.tv_end_time, 4, 1, 12);
        host.click(R.id.tv_save);
        host.waitFor(KeyPerssionsActivity.class, 10000);
        String end = NEXT_YEAR + "-04-01 12:00:00";
        assertEquals(end, host.server.grants().get(2).endAt);
        assertTrue(text(page(ShortTimePerFragment.class)).contains(start + "~" + end));
    }

    /** A new period saved while the server is down says so. */
    @Test
    public void changeGrantPeriodWithTheServerDownSaysSo() {
        host.server.addGrant(myLock, GUEST, "20", TIME.format(new Date()), TIME.format(new Date(System.currentTimeMillis() + 86400000L)));
        openPermissions();
        ((ViewGroup) host.top().findViewById(R.id.layout)).getChildAt(1).performClick();
        host.waitUntil(() -> text(page(ShortTimePerFragment.class)).contains(GUEST), 10000);
        choose((AdapterView<?>) page(ShortTimePerFragment.class).findViewById(R.id.lv_keys), GUEST);
        host.top(ChangePerTimeActivity.class);
        pick(R.id.tv_end_time, 4, 1, 12);
        host.server.stop();
        host.click(R.id.tv_save);
        host.waitUntil(() -> "服务器异常，请稍后再试".equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /** Revoking the long-term grant deletes it and empties the long list. */
    @Test
    public void revokeGrant() {
        openPermissions();
        choose((AdapterView<?>) page(LongTimePerFragment.class).findViewById(R.id.lv_keys), FRIEND);
        host.top(ChangePerTimeActivity.class);
        host.click(R.id.layout_logout_key);
        confirm();
        host.waitFor(KeyPerssionsActivity.class, 10000);
        assertEquals("取消授权成功", ShadowToast.getTextOfLatestToast());
        assertFalse(text(page(LongTimePerFragment.class)).contains(FRIEND));
        assertTrue(host.server.grants().stream().noneMatch(g -> g.accessId.equals(friendGrant)));
    }

    // ---------------------------------------------------------------- a user's steps

    private void home() {
        host.signIn(ME, PW);
        host.top(ChoiceOneKeyActivity.class);
        host.click(R.id.ivback);
        host.top(MainActivity.class);
        host.click(R.id.iv_more);
    }

    private void openMyKeys() {
        home();
        host.click(R.id.layout_mine_keys);
        host.top(MyKeysActivity.class);
        host.waitUntil(() -> text(page(MainKeyFragment.class)).contains("家门")
                && text(page(AttachKeyFragment.class)).contains("办公室"), 10000);
    }

    private void openOwnedKey() {
        openMyKeys();
        choose((AdapterView<?>) page(MainKeyFragment.class).findViewById(R.id.gv_keys), "家门");
        host.top(MainKeySetActivity.class);
    }

    private void openSharedKey() {
        openMyKeys();
        ((ViewGroup) host.top().findViewById(R.id.layout)).getChildAt(1).performClick();
        choose((AdapterView<?>) page(AttachKeyFragment.class).findViewById(R.id.gv_keys), "办公室");
        host.top(AttachKeySetActivity.class);
    }

    /** After a deletion the home screen asks for a current key; the user backs out of that to the list. */
    private void backToMyKeys() {
        host.top(ChoiceOneKeyActivity.class);
        assertEquals("钥匙注销成功", ShadowToast.getTextOfLatestToast());
        host.click(R.id.ivback);
        host.top(MyKeysActivity.class);
    }

    /** Drawer → key permissions → my key 家门 → its grant lists. */
    private void openPermissions() {
        home();
        host.click(R.id.layout_key_permission);
        host.top(ChoiceMainKeyActivity.class);
        choose((AdapterView<?>) host.top().findViewById(R.id.gv_keys), "家门");
        host.top(KeyPerssionsActivity.class);
        host.waitUntil(() -> text(page(LongTimePerFragment.class)).contains(FRIEND), 10000);
    }

    /** Permissions → add → GUEST's number → the grant screen, with the type popup open. */
    private void setPerTime() {
        openPermissions();
        host.click(R.id.tv_add_permission);
        host.top(AddPerTelActivity.class);
        host.type(R.id.et_tel, GUEST);
        host.click(R.id.tv_next);
        host.top(SetPerTimeActivity.class);
        host.click(R.id.tv_choose_type);
    }

    /** Taps the list item that shows this text. */
    private void choose(AdapterView<?> list, String shows) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (text(item).contains(shows)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(item, position, list.getItemIdAtPosition(position));
                host.run(300);
                return;
            }
        }
        throw new AssertionError("no item " + shows + " in " + text(list));
    }

    /** Opens the time picker from this field, turns the wheels to next year's month/day hour:00:00, confirms. */
    private void pick(int field, int month, int day, int hour) {
        host.click(field);
        Dialog picker = ShadowDialog.getLatestDialog();
        int[] wheels = {R.id.year, R.id.month, R.id.day, R.id.hour, R.id.min, R.id.second};
        int[] values = {NEXT_YEAR, month, day, hour, 0, 0};
        for (int i = 0; i < wheels.length; i++) {
            ((NumberPicker) picker.findViewById(wheels[i])).setValue(values[i]);
        }
        picker.findViewById(R.id.btnSubmit).performClick();
        host.run(300);
    }

    /** Confirms the open delete dialog. */
    private void deleteWithServerDown() {
        host.server.stop();
        host.click(R.id.layout_logout_key);
        confirm();
        host.waitUntil(() -> "服务器异常，请稍后再试".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSubmit).performClick();
        host.run(300);
    }

    private View page(Class<? extends Fragment> type) {
        for (Fragment fragment : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on " + host.top());
    }

    /** The texts of the visible TextViews under this view. */
    private static String text(View view) {
        StringBuilder text = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                text.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    text.append(text(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return text.toString();
    }
}
