/*
 * Fills a month GridView with one text cell per day, using a Monday-first week with blank leading
 * cells. refreshDays builds the day strings from a calendar set to the 1st, and getView turns each
 * one into a cell. In getView, today's date gets a dark circle, weekend days get red text and days
 * found in the items list get an icon. Tapping a cell checks its RadioButton and forwards the
 * click to the GridView, and onClickRadioButton keeps only one day checked.
 */
package com.telrovik.fuga.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telrovik.fuga.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class CalendarAdapter extends BaseAdapter {
	/**
	 * Equals Calendar.SUNDAY; refreshDays uses it to count leading blank cells from the 1st's day
	 * of week.
	 */
	static final int FIRST_DAY_OF_WEEK = 1;
	/**
	 * Index of the checked cell, with -1 meaning none is checked. listRadioButton is that cell's
	 * button, which is unchecked when another cell is chosen.
	 */
	int listIndex = -1;
	private RadioButton listRadioButton = null;

	/**
	 * Copies year and month from thisMonth and sets the day. Saturday and Sunday count as weekend.
	 */
	private static boolean isWeekend(Calendar thisMonth,int day){
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, thisMonth.get(Calendar.YEAR));
		calendar.set(Calendar.MONTH, thisMonth.get(Calendar.MONTH));
		calendar.set(Calendar.DAY_OF_MONTH, day);
		if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY){
			return true;
		}
		return false;
	}
	/**
	 * v must be a day view whose parent cell sits directly in a GridView. The index is the cell's
	 * place among the GridView's attached children. After the item click is forwarded with id 0, a
	 * different index unchecks the button checked before.
	 */
	public void onClickRadioButton(View v) {
		View vMain = (View)v.getParent();
		GridView mainParent = (GridView)vMain.getParent();
		int newIndex = ((ViewGroup)vMain.getParent()).indexOfChild(vMain);

		mainParent.performItemClick(vMain, newIndex, 0);

		if(listIndex!=newIndex){
			if(listRadioButton !=null){
				listRadioButton.setChecked(false);
			}
			listRadioButton = (RadioButton)v;
			listIndex = newIndex;

		}

	}

	public void setItems(ArrayList<HashMap<String,String>> items){
		this.items = items;
	}
    private ArrayList<HashMap<String,String>> items;
	public String[] days;
	private Context mContext;
	private Calendar month;
	private Calendar selectedDate;

	/**
	 * Moves the caller's calendar to the 1st of its month, which refreshDays needs to find the
	 * leading blanks.
	 */
	public CalendarAdapter(Context c, Calendar monthCalendar, ArrayList<HashMap<String,String>> items) {
		month = monthCalendar;
		selectedDate = Calendar.getInstance();
		mContext = c;
		month.set(Calendar.DAY_OF_MONTH, 1);
		this.items = items;
		refreshDays();

	}

	public int getCount() {
		return days.length;
	}

	/**
	 * Cells carry no item objects; the day strings are in days.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	// create a new view for each item referenced by the Adapter
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (convertView == null) {

			LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.calendar_item, null);

		}
		// The click handler below casts this view to RadioButton, so R.id.date must be a
		// RadioButton in calendar_item.
		final TextView dayView = (TextView) v.findViewById(R.id.date);
		// A recycled cell may come from today, a weekend or a marked day, so each starts plain.
		dayView.setBackgroundResource(R.drawable.calendar_day);
		dayView.setTextColor(Color.BLACK);
		v.findViewById(R.id.date_icon).setVisibility(View.INVISIBLE);

		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
               ((RadioButton)dayView).setChecked(true);
				onClickRadioButton(dayView);
			}
		});


		// Null entries are the leading cells of a month that starts on Sunday; they take the else
		// branch and stay blank and inert.
		if (position < days.length && days[position] != null) {
			if (days[position].equals("")) {
				dayView.setClickable(false);
				dayView.setFocusable(false);
				v.setOnClickListener(null);
			} else {				
				// selectedDate is the time the adapter was built, so this highlights the current
				// day when the shown month is the current month.
				if ((month.get(Calendar.YEAR) == selectedDate.get(Calendar.YEAR)) && (month.get(Calendar.MONTH) == selectedDate.get(Calendar.MONTH)) && (days[position].equals(""+selectedDate.get(Calendar.DAY_OF_MONTH)))) {
					dayView.setBackgroundResource(R.drawable.custom_dark_circle);
				} 
				if (isWeekend(month, Integer.parseInt(days[position]))){
					dayView.setTextColor(Color.rgb(177, 37, 66));
				}					
			}
			dayView.setText(days[position]);
			String date = days[position];
			// Pads to two digits, for example "7" becomes "07", before matching against items.
			if (date.length()== 1) {
				date = "0" + date;
			}
			String monthStr = ""+(month.get(Calendar.MONTH)+1);
			if (monthStr.length()==1) {
				monthStr = "0"+monthStr;
			}
			ImageView label = (ImageView)v.findViewById(R.id.date_icon);			
			// Matches by substring, so an item "date" of "1" matches "01", "10" and "21"; a null
			// "date" throws.
			int idx = items != null ? containsItem(date) : -1;
			if (date.length() > 0 && items != null && idx >= 0 ){
				label.setVisibility(View.VISIBLE);			   
			}

		} else {			
			dayView.setText("");
			dayView.setClickable(false);
			dayView.setFocusable(false);
			v.setOnClickListener(null);
		}
		return v;
	}

	/**
	 * Scans items in order and returns the index of the first entry whose "date" occurs in the
	 * padded day, or -1.
	 */
	private int containsItem(String date) {
		int idx =  -1;
		for(int i=0;i<items.size();i++){
			if (date.contains(items.get(i).get("date"))) {
				idx=i;
				break;
			}
		}
		return idx;
	}
	/**
	 * Example: a 31-day month whose 1st is a Wednesday (firstDay 4) gets 33 cells, with "" at 0
	 * and 1 and "1" through "31" at 2 through 32.
	 */
	public void refreshDays() {
		int lastDay = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		int firstDay = month.get(Calendar.DAY_OF_WEEK);
		// Weeks start on Monday, so a month starting on Sunday needs six leading cells.
		if (firstDay==Calendar.SUNDAY){
			Log.d("firstDay day of week is",""+ firstDay);
			// The six leading entries stay null, and day 1 lands at index 6.
			days = new String[lastDay + 5+1];
		}else {
			days = new String[lastDay + firstDay - (FIRST_DAY_OF_WEEK+1)];
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(month.getTime());

		// Stays 7 only in the Sunday case, so the day loop starts at index 6.
		int j=7;
		if (firstDay > Calendar.SUNDAY) {
			for (j=0; j < (firstDay-FIRST_DAY_OF_WEEK); j++) {
				days[j] = "";
			}
		}

		int i = 0;		
		int dayNumber = 1;
		// Starts one below j, overwriting the last "" written above. A Monday 1st leaves no blanks
		// and a Tuesday 1st leaves one.
		for (i = j-1; i < days.length; i++) {
			days[i] = "" + dayNumber;
			dayNumber++;
		}
	}
}
