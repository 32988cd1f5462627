/*
 * Shows a month grid of the user's calendar events, with a list underneath of the events on one
 * chosen day. markCalendar loads the shown month's events into events, builds the day markers in
 * items, and maps each marked day to an event time in contentValues. loadEventsOnDate then filters
 * events for a day into eventsOnThisDate, which the RecyclerView adapter shows. Month buttons, the
 * today menu item, a deleted event and a sync broadcast all re-run markCalendar on the shared
 * calendar field, and then reload today's list if the shown month is the current one.
 */
package com.telrovik.fuga.fragment;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telrovik.fuga.R;
import com.telrovik.fuga.activity.FugaBaseActivity;
import com.telrovik.fuga.adapter.CalendarAdapter;
import com.telrovik.fuga.adapter.CalendarUserEventAdapter;
import com.telrovik.fuga.business.BusinessHomeActivity;
import com.telrovik.fuga.messaging.Common;
import com.telrovik.fuga.messaging.DataProvider;
import com.telrovik.fuga.model.Event;
import com.telrovik.fuga.service.DataLinkerService;
import com.telrovik.fuga.utils.FugaDialog;
import com.telrovik.fuga.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * A broadcast with this action re-runs markCalendar through receiver while the fragment is
     * started.
     */
    IntentFilter filter = new IntentFilter("com.webeasts.fuga.EVENT_SYNCED");
    /**
     * The month on show; markCalendar moves its day field to 1, so after the first marking it
     * holds the first day of that month.
     */
    private Calendar calendar;
    private TextView currentDate;
    private GridView gridview;
    private FugaBaseActivity baseActivity;
    private String selectedDate;
    private CalendarAdapter adapter;
    private CalendarUserEventAdapter eventAdapter;
    private TextView noRecord;
    /**
     * Keyed by day of month as text (e.g. "7"), holding the time string of the last parsed event
     * on that day.
     */
    private ContentValues contentValues;
    /**
     * One map per parsed event, each with a two-digit "date" entry, read by CalendarAdapter to
     * mark days.
     */
    private ArrayList<HashMap<String, String>> items = new ArrayList<>();
    /**
     * Events of the shown month only, so loadEventsOnDate finds nothing for a day outside it.
     */
    private List<Event> events = new ArrayList<>();
    /**
     * Also backs eventAdapter, so it is cleared and refilled rather than replaced.
     */
    private List<Event> eventsOnThisDate = new ArrayList<>();

    private static final int ID_LOADER_MARK_CALENDAR = 107;
    private static final int ID_LOADER_DATE_EVENTS = 108;

    public static CalendarFragment newInstance(int sectionNumber) {
        CalendarFragment fragment = new CalendarFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

    }

    /**
     * The grid adapter is built on the calendar field, not on month; month only feeds the header
     * text when a day is tapped.
     */
    private void setCalenderData(Context context, final Calendar month) {
        adapter = new CalendarAdapter(context, calendar, items);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                TextView date = (TextView) arg1.findViewById(R.id.date);
                ImageView mark = (ImageView) arg1.findViewById(R.id.date_icon);
                if (date != null) {
                    // Cells with empty text fall outside the month, so taps on them are ignored.
                    if (!date.getText().equals("")) {
                        currentDate.setText(
                                new SimpleDateFormat("MMMMMM - yyyy", Locale.US).format(month.getTime()));
                        // A visible mark means the day had events when the grid was built, so its
                        // stored event time is used as the date to filter on.
                        if (mark.getVisibility() == View.VISIBLE) {
                            try {
                                // If contentValues has no entry for the cell's text, get returns
                                // null and toString throws; the catch leaves the list as it was.
                                selectedDate = contentValues.get(date.getText().toString()).toString();
                                loadEventsOnDate(selectedDate);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Unmarked days just empty the list, with no lookup.
                            eventsOnThisDate.clear();
                            eventAdapter.swap(eventsOnThisDate);
                        }

                        if (eventsOnThisDate.size() == 0) {
                            noRecord.setVisibility(View.VISIBLE);
                        } else {
                            noRecord.setVisibility(View.GONE);
                        }
                        Log.d("date is ", date.getText().toString());
                    }
                }
            }
        });
    }

    /**
     * Looks up the local profile row for a server user id; returns 0 when the cursor is null or
     * has no row.
     */
    private int getLocalProfileId(String adminId) {
        int id = 0;
        Cursor cursor = getActivity().getContentResolver().query(DataProvider.CONTENT_URI_PROFILE, new String[]{"_id"}, "user_id = ? ", new String[]{adminId}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getInt(cursor.getColumnIndex("_id"));
            }
            cursor.close();
        }
        return id;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Created before markCalendar runs below, which fills it.
        contentValues = new ContentValues();

        View rootView = inflater.inflate(
                R.layout.fragment_calendar_month_view, container, false);
        RecyclerView mRecyclerView = (RecyclerView) rootView.findViewById(R.id.events);

        gridview = (GridView) rootView.findViewById(R.id.gridview);
        currentDate = (TextView) rootView.findViewById(R.id.tvCurrentDate);
        noRecord = (TextView) rootView.findViewById(R.id.noRecord);
        Button datePrev = (Button) rootView.findViewById(R.id.bDatePrev);
        Button dateNext = (Button) rootView.findViewById(R.id.bDateNext);
        datePrev.setOnClickListener(this);
        dateNext.setOnClickListener(this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);

        // Must exist before loadEventsOnDate, which calls swap on it.
        eventAdapter = new CalendarUserEventAdapter(eventsOnThisDate, R.layout.calendar_event_list_item);
        mRecyclerView.setAdapter(eventAdapter);
        eventAdapter.setOnEventDeleted(new CalendarUserEventAdapter.OnEventDeleted() {
            @Override
            public void onEventDeleted(Event event) {
                // A deletion re-marks the grid so the day loses its icon when no events remain.
                markCalendar();
            }
        });

        calendar = Calendar.getInstance();

        // Gives today's date at midnight, e.g. "yyyy-MM-dd 00:00:00" with today's values, the form
        // loadEventsOnDate expects.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd 00:00:00", Locale.US);
        String formattedDate = sdf.format(calendar.getTime());
        currentDate.setText(new SimpleDateFormat("MMMMMM - yyyy", Locale.US).format(calendar.getTime()));

        // The adapter is set up first because markCalendar notifies it and calls refreshDays.
        setCalenderData(getActivity(), calendar);
        markCalendar();

        selectedDate = formattedDate;
        loadEventsOnDate(selectedDate);

        return rootView;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Host activities of this type are told which section number this fragment was created
        // with.
        if (activity instanceof BusinessHomeActivity) {
            ((BusinessHomeActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
        }
        // The cast throws if the host is not a FugaBaseActivity; markCalendar needs it for the
        // user id.
        baseActivity = (FugaBaseActivity) activity;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bDatePrev:
                events.clear();
                eventsOnThisDate.clear();
                eventAdapter.swap(eventsOnThisDate);
                // Calendar.add carries into the year, so going back from January shows December of
                // the year before.
                calendar.add(Calendar.MONTH, -1);
                currentDate.setText(new SimpleDateFormat("MMMMMM - yyyy", Locale.US).format(calendar.getTime()));
                markCalendar();
                break;
            case R.id.bDateNext:
                events.clear();
                eventsOnThisDate.clear();
                eventAdapter.swap(eventsOnThisDate);
                calendar.add(Calendar.MONTH, 1);
                currentDate.setText(new SimpleDateFormat("MMMMMM - yyyy", Locale.US).format(calendar.getTime()));
                markCalendar();
                break;
            default:
                break;
        }
        Calendar aCalendar = Calendar.getInstance();
        // The month fields are compared. When they match, today's events are listed again, because
        // the list was emptied above.
        if (aCalendar.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd 00:00:00", Locale.US);
            String formattedDate = sdf.format(aCalendar.getTime());
            loadEventsOnDate(formattedDate);
        }
    }

    /**
     * Rebuilds all month state: items, events and contentValues entries, then the grid.
     */
    private void markCalendar() {
        items.clear();
        adapter.notifyDataSetChanged();
        // MONTH is zero-based, hence + 1. For a 30-day month, the range runs from day 01 at
        // 00:00:00 to day 30 at 23:59:00.
        String startDate = String.format("%d-%02d-%02d 00:00:00", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, 1);
        String endDate = String.format("%d-%02d-%02d 23:59:00", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.getActualMaximum(Calendar.DATE));


        events.clear();
        events.addAll(DataLinkerService.getCalendarEvents(getActivity(), baseActivity.getUserIdString(), startDate, endDate));
        for (Event event : events) {
            Calendar cal = Calendar.getInstance();
            Date d;
            try {
                // Event times go through Utils.formatConversionSQLite and are parsed as "dd MMM
                // yyyy". An event whose converted time does not parse is skipped, with no marker
                // and no day entry.
                d = new SimpleDateFormat("dd MMM yyyy", Locale.US).parse(Utils.formatConversionSQLite(event.getTime()));
                cal.setTime(d);
                HashMap<String, String> map = new HashMap<>();
                map.put("date", String.format("%02d", cal.get(Calendar.DAY_OF_MONTH)));
                items.add(map);
                // day of month -> event time, read back when a marked day is tapped
                contentValues.put("" + cal.get(Calendar.DAY_OF_MONTH), event.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // The days are laid out again for the shown month, from its first day.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // Run after the day is reset, so the grid is built from the month's first day.
        adapter.refreshDays();
        adapter.notifyDataSetChanged();
        // Setting the adapter again forces the GridView to rebuild its cells.
        gridview.setAdapter(adapter);
    }

    /**
     * Matches by substring: an event is kept when its time contains the date Utils.absoluteDateUTC
     * returns for the given date.
     */
    private void loadEventsOnDate(String selectedDate) {
        eventsOnThisDate.clear();
        for (Event event : events) {
            if (event.getTime().contains(Utils.absoluteDateUTC(selectedDate)))
                eventsOnThisDate.add(event);
        }
        eventAdapter.swap(eventsOnThisDate);
        if (eventsOnThisDate.size() == 0) {
            noRecord.setVisibility(View.VISIBLE);
        } else {
            noRecord.setVisibility(View.GONE);
        }
    }

    /**
     * Posts the event id and the stored user id, with 0 if there is no stored user id, to the
     * server. A JSONException while filling the body is only logged, and the request is still
     * sent.
     */
    void deleteEvent(final int eventId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("event_id", eventId);
            jsonObject.put("user_id", ((FugaBaseActivity) getActivity()).appPreferences.getInt("user_id", 0));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://app.example/api/deleteevent",
                jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    Log.d("Response", jsonObject.toString());
                    // The local row is deleted only when statusmessage is present and true; this
                    // method does not re-mark the grid.
                    if (jsonObject.has("statusmessage"))
                        if (jsonObject.getBoolean("statusmessage"))
                            getActivity().getContentResolver().delete(DataProvider.CONTENT_URI_EVENTS,
                                    "event_id = ?", new String[]{String.valueOf(eventId)});
                } catch (JSONException e)

                {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error: ", error.toString());
                FugaDialog.showErrorDialog(getActivity());
            }
        });
        RequestQueue requestQueue = Common.getRequestQueue(getActivity());
        requestQueue.add(jsonObjectRequest);
    }

    BroadcastReceiver
            receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            markCalendar();
            Calendar aCalendar = Calendar.getInstance();
            if (calendar.get(Calendar.MONTH) == aCalendar.get(Calendar.MONTH)) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd 00:00:00", Locale.US);
                String formattedDate = sdf.format(aCalendar.getTime());
                loadEventsOnDate(formattedDate);
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so broadcasts are only handled between onStart and
        // onStop.
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_calendar, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Jumps to the current month and lists today's events; markCalendar then moves the day
        // field to 1.
        if (item.getItemId() == R.id.action_today) {
            events.clear();
            Calendar aCalendar = Calendar.getInstance();
            calendar.setTime(aCalendar.getTime());
            currentDate.setText(new SimpleDateFormat("MMMMMM - yyyy", Locale.US).format(calendar.getTime()));
            markCalendar();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd 00:00:00", Locale.US);
            String formattedDate = sdf.format(aCalendar.getTime());
            loadEventsOnDate(formattedDate);
        }
        return super.onOptionsItemSelected(item);
    }


}
