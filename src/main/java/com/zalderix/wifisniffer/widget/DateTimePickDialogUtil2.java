/*
 * Shows a date picker and a 24-hour time picker in one AlertDialog and, on confirm, writes the
 * choice into an EditText as minute-precision text. The pickers start from the parsed initial
 * text, or from the current time when that text is null or does not parse. One SimpleDateFormat
 * both parses the initial value and formats the result, so the two always match.
 */
package com.zalderix.wifisniffer.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.zalderix.wifisniffer.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 日期时间选择对话框，格式"yyyy-MM-dd HH:mm"
 */
public class DateTimePickDialogUtil2 {
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    private final Activity activity;
    private final String initDateTime;

    /**
     * @param initDateTime 初始时间，为null时取当前时间
     */
    public DateTimePickDialogUtil2(Activity activity, String initDateTime) {
        this.activity = activity;
        this.initDateTime = initDateTime;
    }

    /**
     * 弹出选择框，确定后将所选时间写入inputDate
     */
    public void datetimePickDialog(final EditText inputDate) {
        // Starts at the current time; a failed parse is only logged, so this default stays.
        Calendar calendar = Calendar.getInstance();
        if (initDateTime != null) {
            try {
                calendar.setTime(format.parse(initDateTime));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        LinearLayout layout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.datetime_picker, null);
        final DatePicker datePicker = layout.findViewById(R.id.datepicker);
        final TimePicker timePicker = layout.findViewById(R.id.timepicker);
        // Calendar months are zero-based like DatePicker's, so values pass through unchanged.
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        timePicker.setIs24HourView(true);
        timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(calendar.get(Calendar.MINUTE));
        // The negative button has no listener, so cancelling only closes the dialog and leaves the
        // field untouched.
        new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT).setTitle("选择时间").setView(layout)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Seconds and milliseconds keep their current-time values, but the minute
                        // pattern drops them when formatting.
                        Calendar chosen = Calendar.getInstance();
                        chosen.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                timePicker.getHour(), timePicker.getMinute());
                        inputDate.setText(format.format(chosen.getTime()));
                    }
                })
                .setNegativeButton("取消", null).show();
    }
}
