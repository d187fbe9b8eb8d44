/*
 * Shows a full-screen popup holding a single-choice list of strings, anchored to the bottom of a
 * given view. setItemData fills the adapter and preselects the entry equal to a title, and show
 * repeats that preselection before displaying the window. Tapping a row marks it, reports its
 * string through OnPopPupListener and closes the popup. Tapping the surrounding layout only closes
 * it.
 */
package com.taltefen.app.widgets;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.taltefen.app.R;
import com.taltefen.app.adapters.ListPopAdapter;

import java.util.ArrayList;
import java.util.List;

public class ListPopupWindow extends PopupWindow {
    private Context context;
    private ListView itemLv;
    private RelativeLayout mainLayout;
    private ListPopAdapter listPopAdapter;
    /**
     * Starts as an empty list, so show can run its title loop before any setItemData call.
     */
    private List<String> data = new ArrayList<>();
    private OnPopPupListener onPopPupListener;
    private View contentView;
    private String title;

    public ListPopupWindow(Context context) {
        super(context);
        this.context = context;
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        // 0x30000000 is black at alpha 0x30, giving a light dim behind the list.
        ColorDrawable dw = new ColorDrawable(0x30000000);
        //设置弹出窗体的背景
        this.setBackgroundDrawable(dw);
        //点外部popupwindow就关闭
        this.setOutsideTouchable(true);
        this.setFocusable(true);


        contentView = LayoutInflater.from(context).inflate(R.layout.pup_list, null, false);
        itemLv = (ListView) contentView.findViewById(R.id.pop_list);
        mainLayout = (RelativeLayout) contentView.findViewById(R.id.mainLayout);
        this.setContentView(contentView);
        listPopAdapter = new ListPopAdapter(context);
        itemLv.setAdapter(listPopAdapter);
        itemLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection is stored before dismiss, so the adapter still shows it next time.
                // The reported string comes from the adapter's own list, not from data.
                listPopAdapter.setCurrentItem(position);
                listPopAdapter.notifyDataSetChanged();
                if (onPopPupListener != null) {
                    onPopPupListener.onChange(listPopAdapter.getDatas().get(position));
                }
                dismiss();
            }
        });
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * 设置回调
     *
     * @param onPopupListener
     */
    public void setOnPopupListener(OnPopPupListener onPopupListener) {
        this.onPopPupListener = onPopupListener;
    }

    /**
     * Keeps the caller's list reference as data. Every entry equal to title is marked in turn, so
     * with duplicates the last one stays selected, and an empty title keeps the earlier selection.
     */
    public void setItemData(List<String> list, String title) {
        this.data = list;
        listPopAdapter.setDatas(data);
        if (!TextUtils.isEmpty(title)) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).equals(title)) {

                    listPopAdapter.setCurrentItem(i);
                    listPopAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Copies the array into a fresh list and marks the match while copying, before setDatas.
     * Unlike the List overload, it never calls notifyDataSetChanged itself.
     */
    public void setItemData(String[] list, String title) {
        data = new ArrayList<>();
        for (int i = 0; i < list.length; i++) {
            data.add(list[i]);
            if (!TextUtils.isEmpty(title)) {
                if (list[i].equals(title)) {
                    listPopAdapter.setCurrentItem(i);
                }
            }
        }
        listPopAdapter.setDatas(data);
    }

    public void show(View view, String title) {
        if (!TextUtils.isEmpty(title)) {
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i).equals(title)) {
                    listPopAdapter.setCurrentItem(i);
                    listPopAdapter.notifyDataSetChanged();
                }
            }
        }
        // Below API 24 the window sits on the bottom edge. From API 24 the y offset raises it by
        // the contentView height plus the status bar height. Before contentView has been laid out
        // its height is 0, so a 72px status bar gives an offset of 72.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            this.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } else {

            showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, contentView.getHeight() + getStatusBarHeight());
        }
        this.update();
    }


    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform dimen resource by name. getIdentifier returns 0 when the resource
        // is absent, which leaves the result at 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public interface OnPopPupListener {
        void onChange(String content);
    }
}
