/*
 * Shows a business's events in a pull-to-refresh list, picking either the events around or the
 * upcoming events from the section number stored in its arguments. onCreateView finds the business
 * from the host activity's business id, fills the shared events list and builds the adapter with a
 * row layout that matches the section. Pulling to refresh starts three sync actions on
 * FugaSyncService and schedules the spinner to stop after three seconds. A broadcast receiver,
 * registered from onStart to onStop, reruns the section's query when the sync broadcast arrives
 * and swaps the result into the adapter, while menu items pass range strings to the adapter's
 * filter.
 */
package com.telrovik.fuga.business;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.telrovik.fuga.activity.FugaBaseActivity;
import com.telrovik.fuga.adapter.BusinessEventAdapter;
import com.telrovik.fuga.model.Business;
import com.telrovik.fuga.model.Event;
import com.telrovik.fuga.service.DataLinkerService;
import com.telrovik.fuga.service.FugaSyncService;

import java.util.ArrayList;

public class BusinessEventsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Key for the section number, written by newInstance and read by onCreateView, onAttach and
     * the receiver; a fragment made without newInstance has no arguments, so those reads fail.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Section number that selects events around the business; any other value selects upcoming
     * events.
     */
    private static final int EVENTS_AROUND = 1;

    private Business business;
    private TextView noRecord;
    private BusinessEventAdapter mEventAdapter;
    private SwipeRefreshLayout swipeLayout;

    /**
     * For example newInstance(1) yields a fragment that shows events around, and newInstance(2)
     * one that shows upcoming events.
     */
    public static BusinessEventsFragment newInstance(int sectionNumber) {
        BusinessEventsFragment fragment = new BusinessEventsFragment();
        Bundle args = new Bundle();

        fragment.setArguments( args );
        args.putInt( ARG_SECTION_NUMBER, sectionNumber );
        return fragment;
    }

    private FugaBaseActivity baseActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host must be a FugaBaseActivity, or this cast throws ClassCastException.
        baseActivity = (FugaBaseActivity) getActivity();
        // Looked up on every view creation; the receiver later reuses this business's id for its
        // queries.
        business = DataLinkerService.getBusinessByBusinessId(getActivity(), baseActivity.getBusinessId());

        final View rootView = inflater.inflate(
                R.layout.fragment_business_upcomings, container, false);

        noRecord = (TextView) rootView.findViewById(R.id.noRecord);

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), CreateOpenOffer.class));
            }
        });

        RecyclerView mRecyclerView = (RecyclerView) rootView.findViewById(R.id.eventList);

        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLaout);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setEnabled(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);

        // The events field outlives the view, so clearing it first stops a recreated view from
        // showing each event twice.
        events.clear();
        // Section 1 uses the around query with the feed_item_business row; every other section
        // uses the upcoming query with the feed_item_business_upcoming row.
        if (getArguments().getInt(ARG_SECTION_NUMBER) == EVENTS_AROUND) {
            events.addAll(DataLinkerService.getBusinessEventsAround(getActivity(), baseActivity.getUserIdString(), business.getId()));
            mEventAdapter = new BusinessEventAdapter(events, R.layout.feed_item_business);
            noRecord.setText("No events !");
        } else {
            events.addAll(DataLinkerService.getBusinessEvents(getActivity(), baseActivity.getUserIdString(), business.getId()));
            mEventAdapter = new BusinessEventAdapter(events, R.layout.feed_item_business_upcoming);
            noRecord.setText("No Upcoming Events!");
        }

        // The empty message is visible only when the query returned zero events.
        if (events.size() == 0)
            noRecord.setVisibility(View.VISIBLE);
        else
            noRecord.setVisibility(View.GONE);

        mRecyclerView.setAdapter(mEventAdapter);
        return rootView;
    }

    @Override
    public void onRefresh() {
        // The three actions are started one after another and none is awaited; results come back
        // through the broadcast receiver.
        Intent syncEventsIntent = new Intent(getActivity(), FugaSyncService.class);
        syncEventsIntent.setAction("fuga.action.SYNC_EVENTS");
        getActivity().startService(syncEventsIntent);

        Intent syncDiscoversIntent = new Intent(getActivity(), FugaSyncService.class);
        syncDiscoversIntent.setAction("fuga.action.SYNC_DISCOVERS");
        getActivity().startService(syncDiscoversIntent);

        Intent updateLocationIntent = new Intent(getActivity(), FugaSyncService.class);
        updateLocationIntent.setAction("fuga.action.UPDATE_LOCATION");
        getActivity().startService(updateLocationIntent);

        // stop the refresh indicator after a fixed delay
        handler.postDelayed(runnable, 3000);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only called because onActivityCreated enables the options menu.
        inflater.inflate(R.menu.menu_user_home, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The section is reported only to a BusinessHomeActivity host; other hosts are not told.
        if (activity instanceof BusinessHomeActivity) {
            ((BusinessHomeActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each range item marks itself checked and hands its range string to the adapter's filter;
        // action_all hands it an empty query.
        if (id == R.id.action_zero_to_five) {
            item.setChecked(true);
            mEventAdapter.getFilter().filter("0-5");
        } else if (id == R.id.action_five_to_ten) {
            item.setChecked(true);
            mEventAdapter.getFilter().filter("5-10");
        } else if (id == R.id.action_ten_to_fifteen) {
            item.setChecked(true);
            mEventAdapter.getFilter().filter("10-15");
        } else if (id == R.id.action_all) {
            item.setChecked(true);
            mEventAdapter.getFilter().filter("");
        }

        if (events.size() == 0)
            noRecord.setVisibility(View.VISIBLE);
        else
            noRecord.setVisibility(View.GONE);

        // Ids matched above and unmatched ids alike still go on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * One list shared by onCreateView and the receiver; it is cleared and refilled in place rather
     * than replaced.
     */
    private ArrayList<Event> events = new ArrayList<>();

    private class LoadEventsAsynchronously extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            if (getActivity() != null) {
                events.clear();
                events.addAll(DataLinkerService.getEvents(getActivity(), baseActivity.getUserIdString()));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mEventAdapter.swap(events);

            if (events.size() == 0)
                noRecord.setVisibility(View.VISIBLE);
            else
                noRecord.setVisibility(View.GONE);


            if (swipeLayout.isRefreshing()) {
                swipeLayout.setRefreshing(false);
                swipeLayout.setEnabled(true);
            }
        }
    }

    /**
     * Built in a field initializer, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    private Handler handler = new Handler();

    /**
     * Stops the spinner only if it is still running and keeps the swipe gesture enabled for the
     * next pull.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            if (swipeLayout.isRefreshing()) {
                swipeLayout.setRefreshing(false);
                swipeLayout.setEnabled(true);
            }
        }
    };

    /**
     * Matches the broadcast sent after events are synced; any other action is ignored.
     */
    IntentFilter filter = new IntentFilter("com.webeasts.fuga.EVENT_SYNCED");
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Reruns the same section test as onCreateView so the reloaded list matches the row
            // layout chosen then.
            events.clear();

            if (getArguments().getInt(ARG_SECTION_NUMBER) == EVENTS_AROUND) {
                noRecord.setText("No events !");
                events.addAll(DataLinkerService.getBusinessEventsAround(getActivity(), baseActivity.getUserIdString(), business.getId()));
            } else {
                noRecord.setText("No Upcoming Events!");
                events.addAll(DataLinkerService.getBusinessEvents(getActivity(), baseActivity.getUserIdString(), business.getId()));
            }

            // Hands the refilled list to the adapter so the rows reflect the new query.
            mEventAdapter.swap(events);

            if (events.size() == 0)
                noRecord.setVisibility(View.VISIBLE);
            else
                noRecord.setVisibility(View.GONE);

        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop so updates arrive only while the
        // fragment is started; the calls must stay paired, because unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(receiver);
    }
}
