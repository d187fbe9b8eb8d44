/*
 * Shows two key fragments in a swipeable pager and keeps a row of tab views in step with it.
 * onCreate binds the views, fills the pager with the main-key fragment as page 0 and the
 * attach-key fragment as page 1, then links the two. Selecting a page recolours the tabs, and
 * tapping a tab moves the pager. The same position picks both a page and a child of layout, so the
 * tab order must match the page order.
 */
package com.taltefen.app.activity;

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
import com.taltefen.app.fragment.AttachKeyFragment;
import com.taltefen.app.fragment.MainKeyFragment;
import com.taltefen.library.util.LogUtil;
import com.taltefen.library.util.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

public class MyKeysActivity extends FragmentActivity {
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.ivback)
    ImageView ivback;
    @BindView(R.id.pager)
    ViewPager pager;
    @BindView(R.id.layout)
    LinearLayout layout;
    /**
     * The adapter reads this list, so the insertion order in showPagerFragment fixes the page
     * order: index 0 is the main-key fragment and index 1 the attach-key fragment.
     */
    private List<Fragment> list = new ArrayList<>();
    private MainKeyFragment  mainKeyFragment ;
    private AttachKeyFragment  attachKeyFragment ;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.colorPrimaryDark));
        setContentView(R.layout.activity_my_keys);
        ButterKnife.bind(this);
        title.setText(getResources().getString(R.string.mine_keys));
        // The pager is filled and set to page 0 before setLinkage attaches the page listener, so
        // the first tab's highlighted look is not produced by onPageSelected at start-up.
        showPagerFragment();
        setLinkage();
    }

    @OnClick({ R.id.ivback })
    public void click(View view) {
        switch (view.getId()) {
            case R.id.ivback:
                finish();
                break;
            default:
                break;
        }
    }

    private void showPagerFragment() {
        mainKeyFragment = new MainKeyFragment ();
        list.add(mainKeyFragment);
        attachKeyFragment = new AttachKeyFragment ();
        list.add(attachKeyFragment);
        MyFragmentPagerAdapter adapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), list);
        pager.setAdapter(adapter);
        pager.setCurrentItem(0);
    }

    private void setLinkage() {
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                LogUtil.e("bm", "onPageSelected");
                // Every tab is reset first. Each child of layout must be a LinearLayout whose
                // child 0 is the TextView label and whose child 1 is the underline view; any other
                // structure fails on the casts or on a null child.
                for (int i = 0; i < layout.getChildCount(); i++) {
                    LinearLayout child_layout = (LinearLayout) layout.getChildAt(i);
                    View view = child_layout.getChildAt(1);
                    view.setBackgroundColor(getResources().getColor(R.color.white));
                    TextView tv = (TextView) child_layout.getChildAt(0);
                    tv.setTextColor(getResources().getColor(R.color.app_black_txt));
                }
                // Only the selected tab is then coloured blue, e.g. swiping to position 1 turns
                // the second tab's label and underline blue. layout needs at least as many
                // children as the pager has pages.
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
            // j is a final copy of the loop index, so each click listener captures its own
            // position, e.g. tapping the second tab calls setCurrentItem(1).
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
}
