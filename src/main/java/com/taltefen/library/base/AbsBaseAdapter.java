/*
 * Generic list adapter that keeps a reference to a data list. It inflates layoutRes only when the
 * ListView offers no recycled row, and stores a ViewHodler in the row's tag so each row resolves
 * its child views once. getView then hands the holder, the item and the position to the subclass's
 * bindDatas. setDatas swaps the list and refreshes; a null list simply shows zero rows.
 */
package com.taltefen.library.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用列表适配器：子类给出条目布局并实现 bindDatas
 */
public abstract class AbsBaseAdapter<T> extends BaseAdapter {

    protected Context context;
    private int layoutRes;
    private List<T> datas = new ArrayList<>();

    public AbsBaseAdapter(Context context, int layoutRes) {
        this.context = context;
        this.layoutRes = layoutRes;
    }

    /**
     * 设置数据并刷新
     */
    public void setDatas(List<T> datas) {
        // The caller's list itself is kept, not copied, so later changes to it need another
        // notifyDataSetChanged to appear.
        this.datas = datas;
        notifyDataSetChanged();
    }

    public List<T> getDatas() {
        return datas;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView never calls getItem on it.
        return datas == null ? 0 : datas.size();
    }

    @Override
    public T getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHodler viewHodler;
        if (convertView == null) {
            // With attachToRoot false, parent only supplies layout params; the ListView adds the
            // row itself.
            convertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);
            viewHodler = new ViewHodler(convertView);
            convertView.setTag(viewHodler);
        } else {
            // Every recycled row came from the inflate branch above, so its tag is always a
            // ViewHodler.
            viewHodler = (ViewHodler) convertView.getTag();
        }
        bindDatas(viewHodler, getItem(position), position);
        return convertView;
    }

    public abstract void bindDatas(ViewHodler viewHodler, T data, int position);

    public static class ViewHodler {
        private final View itemView;
        private final SparseArray<View> views = new SparseArray<>();

        /**
         * The constructor is private, so only the adapter creates holders, one per inflated row.
         */
        private ViewHodler(View itemView) {
            this.itemView = itemView;
        }

        public View getView(int id) {
            View view = views.get(id);
            // A missing id is cached as null, but null fails this check, so the findViewById
            // lookup repeats on every call.
            if (view == null) {
                view = itemView.findViewById(id);
                views.put(id, view);
            }
            return view;
        }
    }
}
