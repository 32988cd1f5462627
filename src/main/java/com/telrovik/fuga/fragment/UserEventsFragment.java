/*
 * Shows the signed-in user's upcoming events in a list. onCreateView builds the list with an empty
 * adapter. onStart fills it through load and starts listening for the synced broadcast, and onStop
 * stops listening, so reloads happen only while the fragment is started. The options menu narrows
 * the loaded list through the adapter's filter instead of querying again.
 */
package com.telrovik.fuga.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrovik.fuga.R;
import com.telrovik.fuga.activity.CreateEventActivity;
import com.telrovik.fuga.activity.FugaBaseActivity;
import com.telrovik.fuga.adapter.UserEventAdapter;
import com.telrovik.fuga.model.Event;
import com.telrovik.fuga.service.DataLinkerService;

import java.util.ArrayList;
import java.util.List;

/**
 * The user home's Events tab: upcoming events, reloaded when events are synced; the menu applies
 * the adapter's filters: mine, invites and others, attendee ranges, all.
 */
public class UserEventsFragment extends Fragment {
    /**
     * Parallel to FILTERS: the menu id at index i sends FILTERS[i] to the adapter, so both arrays
     * must keep the same length and order; for example action_five_to_ten at index 3 sends "5-10".
     */
    private static final int[] FILTER_ITEMS = {R.id.action_mine, R.id.action_others, R.id.action_zero_to_five,
            R.id.action_five_to_ten, R.id.action_ten_to_fifteen, R.id.action_all};
    private static final String[] FILTERS = {"1", "0", "0-5", "5-10", "10-15", ""};
    private UserEventAdapter adapter;
    private TextView noRecord;

    /**
     * Reloads from the provider each time a sync broadcast arrives; it is registered only between
     * onStart and onStop.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            load();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_home_list, container, false);
        rootView.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), CreateEventActivity.class));
            }
        });
        noRecord = (TextView) rootView.findViewById(R.id.noRecord);
        noRecord.setText(R.string.home_no_events);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Starts empty; the first rows arrive from load in onStart, which runs after this view
        // exists.
        adapter = new UserEventAdapter(new ArrayList<Event>(), R.layout.item_feed_user);
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    private void load() {
        // The host activity must be a FugaBaseActivity, or the cast throws.
        List<Event> events = DataLinkerService.getEvents(getActivity(), ((FugaBaseActivity) getActivity()).getUserIdString());
        adapter.swap(events);
        // The empty-state text shows only when no events came back.
        noRecord.setVisibility(events.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_user_events, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        for (int i = 0; i < FILTER_ITEMS.length; i++) {
            // Marks the chosen item checked and filters by it; ids not in FILTER_ITEMS fall
            // through to the superclass.
            if (item.getItemId() == FILTER_ITEMS[i]) {
                item.setChecked(true);
                adapter.getFilter().filter(FILTERS[i]);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loading here picks up events synced while the fragment was stopped and no receiver was
        // listening.
        load();
        getActivity().registerReceiver(receiver, new IntentFilter("com.webeasts.fuga.EVENT_SYNCED"));
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(receiver);
    }
}
