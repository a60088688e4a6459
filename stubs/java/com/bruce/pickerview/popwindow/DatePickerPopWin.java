/*
 * Stand-in for the date-picker popup library (com.bruce.pickerview), which no reachable registry
 * serves. Written from ProfileSetupScreen's calls alone: a popup with day, month and year pickers
 * and confirm / cancel buttons.
 */
package com.bruce.pickerview.popwindow;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import java.util.Locale;

/**
 * Builds a bottom-anchored popup from the Builder's settings: a cancel and a confirm button above
 * three NumberPickers, started at the date parsed from dateChose and clamped into each picker's
 * range. The day picker always spans 1–31, whatever month is picked, and viewTextSize is stored
 * but never applied. Confirm passes the picked values, with a zero-padded year-month-day string,
 * to the listener and then dismisses the popup.
 */
public class DatePickerPopWin extends PopupWindow {

    public interface OnDatePickedListener {
        void onDatePickCompleted(int year, int month, int day, String dateDesc);
    }

    final NumberPicker dayPicker, monthPicker, yearPicker;

    DatePickerPopWin(final Builder builder) {
        super(builder.context);
        Context context = builder.context;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);

        LinearLayout buttons = new LinearLayout(context);
        Button cancel = button(context, builder.textCancel, builder.colorCancel, builder.btnTextSize);
        Button confirm = button(context, builder.textConfirm, builder.colorConfirm, builder.btnTextSize);
        buttons.addView(cancel);
        buttons.addView(confirm);
        root.addView(buttons);

        String[] chosen = builder.dateChose.split("-");
        LinearLayout pickers = new LinearLayout(context);
        yearPicker = picker(context, builder.minYear, builder.maxYear, Integer.parseInt(chosen[0]));
        monthPicker = picker(context, 1, 12, Integer.parseInt(chosen[1]));
        dayPicker = picker(context, 1, 31, Integer.parseInt(chosen[2]));
        if (builder.showDayMonthYear) {
            pickers.addView(dayPicker);
            pickers.addView(monthPicker);
            pickers.addView(yearPicker);
        } else {
            pickers.addView(yearPicker);
            pickers.addView(monthPicker);
            pickers.addView(dayPicker);
        }
        root.addView(pickers);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int year = yearPicker.getValue(), month = monthPicker.getValue(), day = dayPicker.getValue();
                builder.listener.onDatePickCompleted(year, month, day,
                        String.format(Locale.US, "%d-%02d-%02d", year, month, day));
                dismiss();
            }
        });

        setContentView(root);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
    }

    private static Button button(Context context, String text, int color, int size) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextColor(color);
        button.setTextSize(size);
        return button;
    }

    private static NumberPicker picker(Context context, int min, int max, int value) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(Math.max(min, Math.min(max, value)));
        return picker;
    }

    public void showPopWin(Activity activity) {
        showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    public static class Builder {
        final Context context;
        final OnDatePickedListener listener;
        String textConfirm = "Confirm", textCancel = "Cancel", dateChose = "2000-01-01";
        int minYear = 1900, maxYear = 2100, btnTextSize = 16, viewTextSize = 25;
        int colorConfirm = 0xFF000000, colorCancel = 0xFF000000;
        boolean showDayMonthYear;

        public Builder(Context context, OnDatePickedListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder textConfirm(String text) { textConfirm = text; return this; }

        public Builder textCancel(String text) { textCancel = text; return this; }

        public Builder minYear(int year) { minYear = year; return this; }

        public Builder maxYear(int year) { maxYear = year; return this; }

        public Builder btnTextSize(int size) { btnTextSize = size; return this; }

        public Builder viewTextSize(int size) { viewTextSize = size; return this; }

        public Builder showDayMonthYear(boolean show) { showDayMonthYear = show; return this; }

        public Builder dateChose(String date) { dateChose = date; return this; }

        public Builder colorConfirm(int color) { colorConfirm = color; return this; }

        public Builder colorCancel(int color) { colorCancel = color; return this; }

        public DatePickerPopWin build() {
            return new DatePickerPopWin(this);
        }
    }
}
