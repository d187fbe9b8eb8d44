/*
 * Stand-in for com.bigkoo.pickerview.TimePickerView with its Builder and OnTimeSelectListener
 * (Android-PickerView 3.x), which is not served here. Written from the app's callers only
 * (SetPerTimeActivity, ChangePerTimeActivity): the Builder's setters, build(), show(), dismiss() and
 * returnData().
 * The picker is an android.app.Dialog on Android's own widgets. It inflates the layout given to
 * setLayoutRes and hands it to the CustomListener. That layout holds six android.widget.NumberPicker with
 * the ids year, month, day, hour, min and second (found by name, since this class is not part of the app).
 * The date shown starts at setDate, is kept within setRangDate's range after every change, and
 * returnData() hands it to onTimeSelect.
 */
package com.bigkoo.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.CustomListener;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView {

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }

    private static final String[] FIELD_IDS = {"year", "month", "day", "hour", "min", "second"};

    private final Builder builder;
    private final Dialog dialog;
    private final View contentView;
    private final NumberPicker[] pickers = new NumberPicker[6];

    private TimePickerView(Builder builder) {
        this.builder = builder;
        Context context = builder.context;
        contentView = LayoutInflater.from(context).inflate(builder.layoutRes, null);
        contentView.setBackgroundColor(builder.bgColor);
        for (int i = 0; i < 6; i++) {
            int id = context.getResources().getIdentifier(FIELD_IDS[i], "id", context.getPackageName());
            pickers[i] = (NumberPicker) contentView.findViewById(id);
            pickers[i].setVisibility(builder.type[i] ? View.VISIBLE : View.GONE);
            if (Build.VERSION.SDK_INT >= 29) {
                pickers[i].setTextColor(builder.textColorCenter);
                pickers[i].setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                        builder.contentSize, context.getResources().getDisplayMetrics()));
            }
            final String label = builder.labels[i];
            if (label != null && label.length() > 0) {
                pickers[i].setFormatter(new NumberPicker.Formatter() {
                    @Override
                    public String format(int value) {
                        return value + label;
                    }
                });
            }
            pickers[i].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    showDate(readDate());
                }
            });
        }
        showDate(builder.date != null ? builder.date : Calendar.getInstance());

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(builder.outSideCancelable);
        if (!builder.isDialog && dialog.getWindow() != null) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (builder.customListener != null) {
            builder.customListener.customLayout(contentView);
        }
    }

    /**
     * The date the wheels show, the day of month capped by the month's length.
     */
    private Calendar readDate() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(pickers[0].getValue(), pickers[1].getValue() - 1, 1);
        c.set(Calendar.DAY_OF_MONTH, Math.min(pickers[2].getValue(), c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        c.set(Calendar.HOUR_OF_DAY, pickers[3].getValue());
        c.set(Calendar.MINUTE, pickers[4].getValue());
        c.set(Calendar.SECOND, pickers[5].getValue());
        return c;
    }

    /**
     * The date moved into the range given to setRangDate.
     */
    private Calendar inRange(Calendar date) {
        if (builder.startDate != null && date.before(builder.startDate)) {
            return (Calendar) builder.startDate.clone();
        }
        if (builder.endDate != null && date.after(builder.endDate)) {
            return (Calendar) builder.endDate.clone();
        }
        return date;
    }

    private void showDate(Calendar date) {
        Calendar c = inRange(date);
        int minYear = builder.startDate != null ? builder.startDate.get(Calendar.YEAR) : c.get(Calendar.YEAR) - 100;
        int maxYear = builder.endDate != null ? builder.endDate.get(Calendar.YEAR) : c.get(Calendar.YEAR) + 100;
        setRange(pickers[0], minYear, maxYear, c.get(Calendar.YEAR));
        setRange(pickers[1], 1, 12, c.get(Calendar.MONTH) + 1);
        setRange(pickers[2], 1, c.getActualMaximum(Calendar.DAY_OF_MONTH), c.get(Calendar.DAY_OF_MONTH));
        setRange(pickers[3], 0, 23, c.get(Calendar.HOUR_OF_DAY));
        setRange(pickers[4], 0, 59, c.get(Calendar.MINUTE));
        setRange(pickers[5], 0, 59, c.get(Calendar.SECOND));
    }

    private void setRange(NumberPicker picker, int min, int max, int value) {
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        picker.setWrapSelectorWheel(builder.cyclic);
    }

    public void show() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Hands the chosen date to the OnTimeSelectListener.
     */
    public void returnData() {
        builder.timeSelectListener.onTimeSelect(inRange(readDate()).getTime(), contentView);
    }

    public static class Builder {
        private final Context context;
        private final OnTimeSelectListener timeSelectListener;
        private int contentSize = 18;
        private int textColorCenter = 0xFF2A2A2A;
        private int bgColor = 0xFFFFFFFF;
        private boolean[] type = {true, true, true, false, false, false};
        private String[] labels = new String[6];
        private Calendar date;
        private Calendar startDate;
        private Calendar endDate;
        private boolean outSideCancelable = true;
        private boolean cyclic;
        private boolean isDialog;
        private int layoutRes;
        private CustomListener customListener;

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.timeSelectListener = listener;
        }

        /** Text size of the wheels in sp (applied from API 29, where NumberPicker takes it). */
        public Builder setContentSize(int size) {
            this.contentSize = size;
            return this;
        }

        /** NumberPicker offers no divider colour; the call is accepted and has no effect. */
        public Builder setDividerColor(int color) {
            return this;
        }

        /** NumberPicker offers no line spacing; the call is accepted and has no effect. */
        public Builder setLineSpacingMultiplier(float multiplier) {
            return this;
        }

        /** Text colour of the wheels (applied from API 29, where NumberPicker takes it). */
        public Builder setTextColorCenter(int color) {
            this.textColorCenter = color;
            return this;
        }

        public Builder setBgColor(int color) {
            this.bgColor = color;
            return this;
        }

        /** Which of year, month, day, hour, minute, second are shown. */
        public Builder setType(boolean[] type) {
            this.type = type;
            return this;
        }

        /** Text put after each wheel's value. */
        public Builder setLabel(String year, String month, String day, String hours, String mins, String seconds) {
            this.labels = new String[]{year, month, day, hours, mins, seconds};
            return this;
        }

        /** The labels are drawn with each value, so there is no separate centring to do. */
        public Builder isCenterLabel(boolean isCenterLabel) {
            return this;
        }

        public Builder setDate(Calendar date) {
            this.date = date;
            return this;
        }

        public Builder setOutSideCancelable(boolean cancelable) {
            this.outSideCancelable = cancelable;
            return this;
        }

        public Builder isCyclic(boolean cyclic) {
            this.cyclic = cyclic;
            return this;
        }

        public Builder setRangDate(Calendar startDate, Calendar endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
            return this;
        }

        public Builder setLayoutRes(int res, CustomListener customListener) {
            this.layoutRes = res;
            this.customListener = customListener;
            return this;
        }

        /** true: a centred dialog; false: the picker sits at the bottom of the screen. */
        public Builder isDialog(boolean isDialog) {
            this.isDialog = isDialog;
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }
}
