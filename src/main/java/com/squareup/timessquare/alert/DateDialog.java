/*
 * Builds a date picker, with optional time, inside a caller-supplied AlertDialog: a one-month
 * CalendarPickerView, year and month spinners that switch the shown month, and a time spinner that
 * opens a 24-hour TimePickerDialog when clicked. The constructors call onCreate, which inflates
 * the layout, shows the current month, fills the spinners and registers listeners. The time lives
 * only as the time spinner's single HH:mm:ss item, which getSelectDate and getHour parse back into
 * hour and minute.
 */
package com.squareup.timessquare.alert;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.squareup.timessquare.CalendarPickerView;
import com.squareup.timessquare.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateDialog {

	CalendarPickerView calendarPickerView;

	Spinner spinner_year;
	Spinner spinner_month;
	/**
	 * TimeSpinner routes clicks to the listener set in onCreate rather than a dropdown; every
	 * adapter given to it holds one string.
	 */
	TimeSpinner spinner_time;
	Context context;
	Date thisDate = null;
	/**
	 * The strings built in setThisDate and the time listener follow this same HH:mm:ss shape,
	 * which the split(":") parsing relies on.
	 */
	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
	LinearLayout linearLayout_time = null;
	/**
	 * Read by onCreate to hide the time row, so the three-argument constructor assigns it before
	 * calling onCreate.
	 */
	boolean isShowTime = true;
	
	AlertDialog alertDialog;

	public DateDialog(Context context,AlertDialog alertDialog) {
		super();
		this.context = context;
		this.alertDialog = alertDialog;
		onCreate();
	}

	public DateDialog(Context context,AlertDialog alertDialog, boolean isShowTime) {
		super();
		this.context = context;
		this.alertDialog = alertDialog;
		this.isShowTime = isShowTime;
		onCreate();
	}


	public Date getThisDate() {
		return thisDate;
	}

	public void setThisDate(Date thisDate) {
		// A null date is ignored and leaves the dialog unchanged.
		if (thisDate != null) {
			this.thisDate = thisDate;
			initCalendar(this.thisDate);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(thisDate);
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			// The month index works directly as a spinner position because position 0 holds "1"
			// for January.
			spinner_year.setSelection(yearList.indexOf(""+year));
			spinner_month.setSelection(month);
			if (isShowTime) {
				int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
				int minute = calendar.get(Calendar.MINUTE);
				String hourString;
				if (hourOfDay < 10) {
					hourString = "0" + hourOfDay;
				} else {
					hourString = "" + hourOfDay;
				}
				// For example 9:05 becomes "09:05:00"; seconds are always written as 00.
				String time = hourString + ":" + (minute < 10 ? ("0" + minute) : ("" + minute)) + ":00";
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, new String[] { time });
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner_time.setAdapter(adapter);
			}
		}
	}

	public Date getSelectDate() {
		Calendar calendar = Calendar.getInstance();
		// The day comes from the calendar view; only hour and minute are replaced from the spinner
		// text.
		calendar.setTime(calendarPickerView.getSelectedDate());
		// If the spinner has no item or its text does not parse, the exception is swallowed and
		// the calendar view's own time of day is kept.
		try {
			String time = spinner_time.getSelectedItem().toString();
			int mHour = Integer.valueOf(time.split(":")[0]);
			int mMinute = Integer.valueOf(time.split(":")[1]);
			calendar.set(Calendar.HOUR_OF_DAY, mHour);
			calendar.set(Calendar.MINUTE, mMinute);
		} catch (Exception e) {

		}

		return calendar.getTime();
	}

	public float getHour() {
		Calendar calendar = Calendar.getInstance();
		float hour = 0;
		calendar.setTime(calendarPickerView.getSelectedDate());
		try {
			String time = spinner_time.getSelectedItem().toString();
			int mHour = Integer.valueOf(time.split(":")[0]);
			int mMinute = Integer.valueOf(time.split(":")[1]);
			calendar.set(Calendar.HOUR_OF_DAY, mHour);
			calendar.set(Calendar.MINUTE, mMinute);
			// For example "14:30:00" gives 14 + 30/60.0 = 14.5; on a parse failure before this
			// line the result stays 0.
			hour = (float) (mHour + mMinute / 60.0);
		} catch (Exception e) {

		}

		return hour;
	}

	public void onCreate() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.show_date, null);

		calendarPickerView = (CalendarPickerView) layout.findViewById(R.id.calendar_view);
		if (thisDate == null) {
			thisDate = new Date();
		}
		// Must run before initSelectSpinner, which reads the calendar view's selected date to
		// position the spinners.
		initCalendar(thisDate);
		spinner_year = (Spinner) layout.findViewById(R.id.spinner_year);
		spinner_month = (Spinner) layout.findViewById(R.id.spinner_month);
		spinner_time = (TimeSpinner) layout.findViewById(R.id.spinner_time);
		// Writes the picked time back as the time spinner's only item, zero-padding hour and
		// minute.
		final TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				String hourString;
				if (hourOfDay < 10) {
					hourString = "0" + hourOfDay;
				} else {
					hourString = "" + hourOfDay;
				}
				String time = hourString + ":" + (minute < 10 ? ("0" + minute) : ("" + minute)) + ":00";

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, new String[] { time });
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner_time.setAdapter(adapter);
			}
		};

		linearLayout_time = (LinearLayout) layout.findViewById(R.id.linearLayout_time);
		if (!isShowTime) {
			linearLayout_time.setVisibility(View.GONE);
		}

		View.OnClickListener timeClick = new View.OnClickListener() {
			public void onClick(View v) {
				String time = spinner_time.getSelectedItem().toString();
				int mHour = 0;
				int mMinute = 0;
				// Any part that fails to parse stays 0, so the picker can open at 00:00.
				try {
					mHour = Integer.valueOf(time.split(":")[0]);
					mMinute = Integer.valueOf(time.split(":")[1]);
				} catch (Exception e) {
				}

				new TimePickerDialog(context, mTimeSetListener, mHour, mMinute, true).show();
			}
		};

		spinner_time.setOnClickListener(timeClick);

		alertDialog.setView(layout);

		initSelectSpinner();
		spinner_year.setOnItemSelectedListener(onItemSelectedListener);
		spinner_month.setOnItemSelectedListener(onItemSelectedListener);
	}

	/**
	 * Rebuilds the calendar for the chosen year and month while keeping the selected day where it
	 * fits.
	 */
	AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			int year = Integer.valueOf(spinner_year.getSelectedItem().toString());
			// Month items are "1" to "12", hence month - 1 below for Calendar's zero-based months.
			int month = Integer.valueOf(spinner_month.getSelectedItem().toString());

			Calendar cal = Calendar.getInstance();
			cal.setTime(calendarPickerView.getSelectedDate());
			int day = cal.get(Calendar.DAY_OF_MONTH);

			Calendar newCal = Calendar.getInstance();
			// Setting day 1 before changing year and month keeps a current day such as 31 from
			// rolling the lenient Calendar into the next month.
			newCal.set(Calendar.DAY_OF_MONTH, 1);
			newCal.set(Calendar.YEAR, year);
			newCal.set(Calendar.MONTH, month - 1);
			// keep the selected day within the new month's length
			int maxDay = newCal.getActualMaximum(Calendar.DAY_OF_MONTH);
			// For example day 31 with February 2023 gives maxDay 28, so day 28 is selected.
			day = day <= maxDay ? day : maxDay;
			newCal.set(Calendar.DAY_OF_MONTH, day);
			initCalendar(newCal.getTime());
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	/**
	 * Filled by initSelectSpinner and searched by setThisDate to find a year's spinner position.
	 */
	private List<String> yearList = new ArrayList<String>();

	public void initSelectSpinner() {
		int year = 0;
		int month = 0;

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(calendarPickerView.getSelectedDate());
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);

		int yearSelection = 0;
		// Years run from year-70 to year+69, 140 entries; for 2024 that is 1954 to 2093 with 2024
		// at index 70.
		int yearRangeFrom = year - 70;
		int yearRangeTo = year + 70;
		int i = yearRangeFrom;
		int j = 0;
		while (i < yearRangeTo) {
			yearList.add("" + i);
			if (i == year) {
				yearSelection = j;
			}
			i++;
			j++;
		}

		List<String> monthList = new ArrayList<String>();
		int monthSelection = 0;

		for (i = 0; i <= 11; i++) {
			monthList.add("" + (i + 1));
			if (i == month) {
				monthSelection = i;
			}
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, yearList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_year.setAdapter(adapter);
		spinner_year.setSelection(yearSelection);

		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, monthList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_month.setAdapter(adapter);
		spinner_month.setSelection(monthSelection);

		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, new String[] { simpleDateFormat.format(calendar.getTime()) });
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_time.setAdapter(adapter);

	}
	
	/**
	 * Shows the month of date (the spinners pick one month) with date selected.
	 */
	private void initCalendar(Date date) {
		Calendar min = Calendar.getInstance();
		min.setTime(date);
		// This set call leaves milliseconds untouched, so the next line clears them to reach the
		// exact start of the month.
		min.set(min.get(Calendar.YEAR), min.get(Calendar.MONTH), 1, 0, 0, 0);
		min.set(Calendar.MILLISECOND, 0);
		Calendar max = (Calendar) min.clone();
		// For 15 March the range is 1 March 00:00 to 1 April 00:00.
		max.add(Calendar.MONTH, 1);
		calendarPickerView.init(min.getTime(), max.getTime()).inMode(CalendarPickerView.SelectionMode.SINGLE).withSelectedDate(date);
	}

	public  void show(){
		alertDialog.show();
	}
}
