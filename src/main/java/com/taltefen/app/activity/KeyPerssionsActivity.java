/*
 * Shows a key's permissions in two swipeable pages under a two-tab header, long-term first and
 * short-term second. Each page fragment receives the key id from the intent, and setLinkage links
 * the tabs and the pager in both directions. A button opens AddPerTelActivity for the same key.
 * KeyEvent messages over EventBus switch to the page matching the permission type just added.
 */
package com.taltefen.app.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.taltefen.app.R;
import com.taltefen.app.adapters.MyFragmentPagerAdapter;
import com.taltefen.app.entity.KeyEvent;
import com.taltefen.app.fragment.LongTimePerFragment;
import com.taltefen.app.fragment.ShortTimePerFragment;
import com.taltefen.app.utils.UrlHelper;
import com.taltefen.library.util.EventBusUtil;
import com.taltefen.library.util.LogUtil;
import com.taltefen.library.util.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class KeyPerssionsActivity extends FragmentActivity {

    @BindView(R.id.tv1)
    TextView tv1;
    @BindView(R.id.view1)
    View view1;
    @BindView(R.id.layout1)
    LinearLayout layout1;
    @BindView(R.id.tv2)
    TextView tv2;
    @BindView(R.id.view2)
    View view2;
    @BindView(R.id.layout2)
    LinearLayout layout2;
    @BindView(R.id.layout)
    LinearLayout layout;
    @BindView(R.id.pager)
    ViewPager pager;
    @BindView(R.id.ivback)
    ImageView ivback;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.tv_add_permission)
    TextView tvAddPermission;
    /**
     * Insertion order fixes the pages: index 0 is long-term and index 1 is short-term.
     * onPageSelected indexes the tabs by the same position, so the tab order in layout must match.
     */
    private List<Fragment> list = new ArrayList<>();
    private ShortTimePerFragment shortTimePerFragment;
    private LongTimePerFragment longTimePerFragment;
    /**
     * Taken from the launching intent and passed on to the fragments and to AddPerTelActivity.
     */
    private String keyId;
    private String keyName;
    private String mac;

    /**
     * ADD_PER_LONG selects page 0 and ADD_PER_SHORT selects page 1; other change types are
     * ignored. Events are delivered from onStart until onDestroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMain(KeyEvent event) {
        if (event != null) {
            if (event.getChangeType() == UrlHelper.KeyEventChangeType.ADD_PER_LONG) {
                setCurrentPage(0);
            } else if (event.getChangeType() == UrlHelper.KeyEventChangeType.ADD_PER_SHORT) {
                setCurrentPage(1);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBusUtil.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusUtil.unregister(this);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StatusBarUtil.setStatusBarColor(KeyPerssionsActivity.this, getResources().getColor(R.color.colorPrimaryDark));
        setContentView(R.layout.activity_friends);
        ButterKnife.bind(KeyPerssionsActivity.this);
        keyId = getIntent().getStringExtra("keyId");
        keyName = getIntent().getStringExtra("keyName");
        mac = getIntent().getStringExtra("mac");
        showPagerFragment();
        setLinkage();
        title.setText(getResources().getString(R.string.key_permission));
    }

    private void showPagerFragment() {
        // Both fragments get the same Bundle instance, which carries only keyId.
        Bundle bundle = new Bundle();
        bundle.putString("keyId", keyId);
        longTimePerFragment = new LongTimePerFragment();
        longTimePerFragment.setArguments(bundle);
        list.add(longTimePerFragment);
        shortTimePerFragment = new ShortTimePerFragment();
        shortTimePerFragment.setArguments(bundle);
        list.add(shortTimePerFragment);
        MyFragmentPagerAdapter adapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), list);
        pager.setAdapter(adapter);
        // Page 0 is selected here before setLinkage attaches the listener, so onPageSelected does
        // not set the initial tab colours.
        setCurrentPage(0);
    }

    private void setLinkage() {
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                LogUtil.e("bm", "onPageSelected");
                // Each tab is a LinearLayout with its label TextView at child 0 and an underline
                // View at child 1. All tabs are reset to a white underline and black text, then
                // the selected one turns blue. A different child structure would break these
                // casts.
                for (int i = 0; i < layout.getChildCount(); i++) {
                    LinearLayout child_layout = (LinearLayout) layout.getChildAt(i);
                    View view = child_layout.getChildAt(1);
                    view.setBackgroundColor(getResources().getColor(R.color.white));
                    TextView tv = (TextView) child_layout.getChildAt(0);
                    tv.setTextColor(getResources().getColor(R.color.app_black_txt));
                }
                LinearLayout child_layout = (LinearLayout) layout.getChildAt(position);
                View view = child_layout.getChildAt(1);
                view.setBackgroundColor(getResources().getColor(R.color.blue));
                TextView tv = (TextView) child_layout.getChildAt(0);
                tv.setTextColor(getResources().getColor(R.color.blue));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        for (int i = 0; i < layout.getChildCount(); i++) {
            // j is a final copy of i, so each click listener keeps its own tab index. Tapping tab
            // 1 moves the pager to page 1, which then fires onPageSelected to recolour the tabs.
            final int j = i;
            LinearLayout child_layout = (LinearLayout) layout.getChildAt(j);
            child_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(j);
                }
            });
        }
    }


    @OnClick({R.id.ivback, R.id.tv_add_permission})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.ivback:
                finish();
                break;
            case R.id.tv_add_permission:
                // The key's name, MAC and id are passed on unchanged from this screen's intent.
                Intent intent = new Intent(KeyPerssionsActivity.this, AddPerTelActivity.class);
                intent.putExtra("keyName", keyName);
                intent.putExtra("mac", mac);
                intent.putExtra("keyId", keyId);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    public void setCurrentPage(int currentPage) {
        // The null check covers calls made before ButterKnife has bound the pager.
        if (pager != null) {
            pager.setCurrentItem(currentPage);
        }
    }
}
