/*
 * Shows a modal date dialog whose picker opens on a given calendar or on today, and reports the
 * result to a caller through the nested callback interface. The calendar, title and clearable flag
 * are read only when the dialog is built, while the caller and context are read when a button is
 * clicked. Save hands the caller a date with only year, month and day set. Clear, offered only
 * when the fragment is clearable, asks the caller to erase its date instead.
 */
package com.evremex.leasingkiosk.views.workflow;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.util.Common;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {

	private Calendar mCalendar;

	/**
	 * Defaults to true, so the Clear button appears unless setClearable(false) is called before
	 * the dialog is built.
	 */
	private boolean mIsClearable = true;

	private DatePickerCaller mCallerFragment;

	private DatePickerCallerContext mCallerContext;

	private String mDialogTitle;

	/**
	 * Passed back unchanged with every callback, so one caller that opens the picker for several
	 * fields can tell which field the result belongs to.
	 */
	public enum DatePickerCallerContext {
		MOVE_IN_DATE, CURRENT_ADDRESS_RESIDENCY_FROM, EMPLOYMENT_START_DATE, DATE_OF_BIRTH;
	}

	public interface DatePickerCaller {
		public void updateDate(DatePickerCallerContext context, Calendar calendar);

		public void clearDate(DatePickerCallerContext context);
	}

	public DatePickerFragment() {
		super();
	}

	public void setCallerFragment(DatePickerCaller callerFragment) {
		mCallerFragment = callerFragment;
	}

	public void setCallerContext(DatePickerCallerContext context) {
		mCallerContext = context;
	}

	public void setCalendar(Calendar calendar) {
		mCalendar = calendar;
	}

	public void setTitle(String title) {
		mDialogTitle = title;
	}

	public void setClearable(boolean isClearable) {
		mIsClearable = isClearable;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final DatePicker datePicker = new DatePicker(getActivity());

		// With no calendar set, the picker opens on the current date, and that calendar is also
		// kept in mCalendar.
		if (mCalendar == null) {
			mCalendar = Calendar.getInstance();
		}

		datePicker.updateDate(mCalendar.get(Calendar.YEAR),
				mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
		datePicker.setCalendarViewShown(true);

		DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int whichButton) {
				// With no caller set, Save only hides the keyboard and the date is dropped.
				if (mCallerFragment != null) {
					// Only year, month and day are set, with no time of day, so the date compares
					// equal to a stored date of that day.
					Calendar selectedDate = Calendar.getInstance();
					selectedDate.clear();
					// The picker's month is zero-based like Calendar.MONTH, so it is passed
					// straight through; for example, March arrives as 2.
					selectedDate.set(datePicker.getYear(),
							datePicker.getMonth(), datePicker.getDayOfMonth());

					mCallerFragment.updateDate(mCallerContext, selectedDate);
				}
				Common.hideSoftKeyboard(datePicker);
			}
		};
		DialogInterface.OnClickListener negative = new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int whichButton) {
				if (mCallerFragment != null) {
					mCallerFragment.clearDate(mCallerContext);
				}
				Common.hideSoftKeyboard(datePicker);
				dialog.dismiss();
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(mDialogTitle).setView(datePicker)
				.setPositiveButton(getString(R.string.save), positive)
				.setCancelable(false);

		// Without this button, Save is the dialog's only button.
		if (mIsClearable) {
			builder.setNegativeButton(getString(R.string.clear), negative);
		}

		return builder.create();
	}
}
