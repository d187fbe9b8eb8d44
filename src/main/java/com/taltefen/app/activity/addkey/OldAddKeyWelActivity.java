/*
 * Welcome screen with a side drawer. It shows the stored mobile number in the drawer and sends
 * taps to open or close the drawer, start the flow at AddKey1Activity, or open the about, feedback
 * and install-help screens. Logout goes through a confirmation dialog. Its confirm button clears
 * SPUtils, opens the phone-number login screen and finishes this activity.
 */
package com.taltefen.app.activity.addkey;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.taltefen.app.R;
import com.taltefen.app.TaltefenConfigs;
import com.taltefen.app.activity.BaseActivity;
import com.taltefen.app.activity.HelpInstallActivity;
import com.taltefen.app.activity.user.AboutUsActivity;
import com.taltefen.app.activity.user.FeedBackActivity;
import com.taltefen.app.activity.user.LoginInputTelActivity;
import com.taltefen.library.util.SPUtils;

public class OldAddKeyWelActivity extends BaseActivity {

    @BindView(R.id.iv_back)
    ImageView ivBack;
    @BindView(R.id.tvStart)
    TextView tvStart;
    @BindView(R.id.iv_more)
    ImageView ivMore;
    @BindView(R.id.tv_feedback)
    TextView tvFeedback;
    @BindView(R.id.tv_about)
    TextView tvAbout;
    @BindView(R.id.tv_tel)
    TextView tvTel;
    @BindView(R.id.tv_logout)
    TextView tvLogout;
    @BindView(R.id.tv_help)
    TextView tvHelp;
    @BindView(R.id.drawer_layout)
    DrawerLayout drawerLayout;
    @BindView(R.id.drawer_content)
    RelativeLayout drawerContent;

    /**
     * Kept as a field so the anonymous button listeners can dismiss it. Each call to
     * showLogoutDialog creates a new dialog.
     */
    private Dialog logoutdialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_key_wel);
        ButterKnife.bind(this);

        // Concatenating with an empty string turns the stored value into text for setText.
        tvTel.setText("" + SPUtils.get(TaltefenConfigs.SP_MOBILE, ""));

    }

    @OnClick({R.id.iv_more, R.id.iv_back, R.id.tv_help, R.id.tv_about, R.id.tv_feedback, R.id.tv_logout, R.id.tvStart})
    public void click(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                // The back icon only closes the drawer; it does not finish the activity.
                drawerLayout.closeDrawer(drawerContent);
                break;
            case R.id.iv_more:
                drawerLayout.openDrawer(drawerContent);
                break;
            case R.id.tvStart:
                skipToNext(AddKey1Activity.class);
                break;
            case R.id.tv_about:
                skipToNext(AboutUsActivity.class);
                break;
            case R.id.tv_feedback:
                skipToNext(FeedBackActivity.class);
                break;
            case R.id.tv_help:
                skipToNext(HelpInstallActivity.class);
                break;
            case R.id.tv_logout:
                showLogoutDialog();
                break;
        }
    }

    private void showLogoutDialog() {
        // Uses the Translucent_NoTitle style and gets its content from dialog_logout.
        logoutdialog = new Dialog(this, R.style.Translucent_NoTitle);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_logout, null);
        TextView btnCancel = (TextView) view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutdialog.dismiss();
            }
        });
        TextView ifltek_sure = (TextView) view.findViewById(R.id.ifltek_sure);
        ifltek_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutdialog.dismiss();
                // Stored data is cleared before the login screen opens, so that screen starts
                // without the old user's saved values.
                SPUtils.clear();
                skipToNext(LoginInputTelActivity.class);
                // Finishing removes this screen, so going back from the login screen does not
                // return here.
                finish();
            }
        });
        logoutdialog.setContentView(view);
        // setCanceledOnTouchOutside(false) below overrides this true, so outside taps do not close
        // the dialog. Because setCancelable is true, the back key still dismisses it.
        logoutdialog.setCanceledOnTouchOutside(true);
        logoutdialog.setCancelable(true);
        logoutdialog.setCanceledOnTouchOutside(false);
        logoutdialog.show();
    }
}
