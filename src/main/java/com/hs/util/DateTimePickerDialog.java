/*
 * Wraps a platform date picker that opens on today's date. When the user confirms, it passes the
 * chosen day as a string to the listener given at construction.
 */
package com.hs.util;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * 日期选择对话框, 确定后把选中的日期以 yyyy-MM-dd 交给监听者
 */
public class DateTimePickerDialog {

	private Activity activity;
	private DateAndTimeChangeListener listener;

	public interface DateAndTimeChangeListener {
		public void DateChange(String dateTime);
	}

	public DateTimePickerDialog(Activity activity, DateAndTimeChangeListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	/**
	 * 弹出日期选择框, 从今天开始
	 * 
	 * @param type
	 *            轨迹查询传 1, 只选日期
	 */
	public DatePickerDialog dateTimePicKDialog(int type) {
		// The initial selection is the current date in the device's default time zone.
		Calendar today = Calendar.getInstance();
		DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// DatePicker months start at 0, hence the +1: a picked month index of 2 with day 9
				// gives "-03-09", and %04d pads the year to four digits.
				listener.DateChange(String.format("%04d-%02d-%02d", year, month + 1, day));
			}
		}, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		// The dialog is shown here, so callers receive it already on screen.
		dialog.show();
		return dialog;
	}
}
