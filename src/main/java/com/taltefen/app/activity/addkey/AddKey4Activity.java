/*
 * Fourth screen of the add-key wizard. It shows a title and two-colored content text, then a
 * ViewPager of four instruction pages that the user moves through with left and right arrows or by
 * swiping. Every page change goes through onPageSelected into curPos and setScrollConfig, which
 * sets which arrows, the step title and baseBtn are visible. The mac and forever_key extras from
 * the launching intent are passed on when the user taps through to the set-direction activity.
 */
package com.taltefen.app.activity.addkey;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltefen.app.R;
import com.taltefen.app.adapters.StepAdapter;
import com.taltefen.library.util.SpannableTxtColorUtil;

import java.util.ArrayList;
import java.util.List;

public class AddKey4Activity extends BaseAddKeyActivity implements View.OnClickListener {
    private TextView tvStepTitle;
    private ImageView ivLeft,ivRight;
    private ViewPager stepViewPager;
    private StepAdapter stepAdapter;
    private List<View> viewList = new ArrayList<>();
    /**
     * Index of the shown page, kept within 0..viewList.size()-1. The arrow handlers change it, and
     * onPageSelected sets it again to the selected position.
     */
    private int curPos;
    private String forever_key,mac;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStepImage(R.drawable.ic_blue_progress4);
        // The bottom button starts hidden; setScrollConfig makes baseBtn visible only when the
        // last page is reached.
        setBottomBtnVisibility(View.GONE);
        forever_key = getIntent().getStringExtra("forever_key");
        mac = getIntent().getStringExtra("mac");
    }

    @Override
    protected void addChildView() {
        // Strings and colors are paired by index, so the first content string is drawn gray and
        // the second red.
        SpannableStringBuilder builder=SpannableTxtColorUtil.setTextDifferent(this,
                new String[]{getResources().getString(R.string.add_key_four_content),
                getResources().getString(R.string.add_key_four_content2)},
                new int[]{R.color.app_gray_txt2,R.color.tip_red});
        setChildCommonView(R.layout.item_add_key3,getResources().getString(R.string.add_key_four_title),builder);
    }

    @Override
    protected void initChildView(View childView) {
        super.initChildView(childView);
        tvStepTitle = (TextView) childView.findViewById(R.id.stepTitle);
        ivLeft = (ImageView) childView.findViewById(R.id.ivLeft);
        ivRight = (ImageView) childView.findViewById(R.id.ivRight);
        stepViewPager = (ViewPager) childView.findViewById(R.id.stepViewPager);;
        ivLeft.setOnClickListener(this);
        ivRight.setOnClickListener(this);
        // Must run after stepViewPager is found, because it sets the pager's adapter and listener.
        addListView();
        // The pager opens on page 0, which has no previous page, so the left arrow starts hidden.
        ivLeft.setVisibility(View.GONE);

    }


    private void addListView() {
        // Four pages, one per entry in getStepList; this count sets viewList.size(), which bounds
        // curPos.
        for (int i=0;i<4;i++){
            viewList.add(LinearLayout.inflate(this,R.layout.item_key_step,null));
        }
        stepAdapter=new StepAdapter(viewList,getStepList());
        stepViewPager.setAdapter(stepAdapter);
        stepViewPager.setCurrentItem(0);
        stepViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                curPos=position;
                setScrollConfig();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    private void setScrollConfig() {
        // With four views, curPos 3 is the last page: the right arrow and step title hide and
        // baseBtn shows. The left arrow is not changed here, so it keeps its state from the
        // earlier page.
        if (curPos==viewList.size()-1){
            ivRight.setVisibility(View.GONE);
            tvStepTitle.setVisibility(View.GONE);
            baseBtn.setVisibility(View.VISIBLE);
        }else {
            if (curPos>0){
                ivLeft.setVisibility(View.VISIBLE);
            }else {
                ivLeft.setVisibility(View.GONE);
            }
            ivRight.setVisibility(View.VISIBLE);
            baseBtn.setVisibility(View.GONE);
            tvStepTitle.setVisibility(View.VISIBLE);
        }
    }

    private List<String> getStepList() {
        List<String> list=new ArrayList<>();
        list.add("1.用螺丝刀顶住物理钥匙， 确保智能钥匙完全插入门锁钥匙孔");
        list.add("2.智能钥匙左右旋转180度，确保可以无障碍转动");
        list.add("3.用物理钥匙从门外开锁，确保可以正常开锁");
        list.add("4.拔出物理钥匙，再次左右180度旋转智能钥匙");
        return list;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()){
            case R.id.baseBtn:
                //下一步
                skipToNextActivity();
                break;
            case R.id.ivLeft:
                if (curPos>0){
                    curPos--;
                    // Moving the pager fires onPageSelected, which sets curPos again and refreshes
                    // the arrow and button visibility.
                    stepViewPager.setCurrentItem(curPos);
                }
                break;
            case R.id.ivRight:
                // With four views, the right arrow does nothing once curPos reaches 3.
                if (curPos<viewList.size()-1){
                    curPos++;
                    stepViewPager.setCurrentItem(curPos);
                }

                break;
        }
    }

    private void skipToNextActivity() {
        Intent intent=new Intent(this,AddKey5SetDirectionActivity.class);
        // Forwards the extras unchanged; getStringExtra gives null when an extra was absent, and
        // that null is passed on.
        intent.putExtra("mac",mac);
        intent.putExtra("forever_key",forever_key);
        startActivity(intent);
    }
}
