/*
 * Lists the offers stored locally for the hosting ChangeVenueActivity's event, and shows a
 * no-record text instead when there are none. changeOffer posts an event id and the offer at a
 * list position to the server. Only when the reply's "statusmessage" is true does
 * updateLocalRecord copy that offer's business id and offer id into the matching local event rows.
 * Both methods read the event id from the activity's "event_id" intent extra and index into the
 * same offers list that the adapter shows.
 */
package com.telrovik.fuga.fragment;

import android.content.ContentValues;
import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telrovik.fuga.R;
import com.telrovik.fuga.activity.ChangeVenueActivity;
import com.telrovik.fuga.adapter.EventOfferAdapter;
import com.telrovik.fuga.messaging.Common;
import com.telrovik.fuga.messaging.DataProvider;
import com.telrovik.fuga.model.Offer;
import com.telrovik.fuga.service.DataLinkerService;
import com.telrovik.fuga.utils.FugaDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment is used to choose venue for any event
 */
public class UserEventOfferFragment extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";
    private EventOfferAdapter mOfferAdapter;
    /**
     * Set in onAttach, before onCreateView reads the event from it.
     */
    private ChangeVenueActivity venueActivity;
    /**
     * The adapter is given this same list, so a row position in the view matches an index here.
     */
    private List<Offer> offers = new ArrayList<>();
    private TextView noRecord;

    public UserEventOfferFragment() {
    }

    public static UserEventOfferFragment newInstance(int sectionNumber) {
        UserEventOfferFragment fragment = new UserEventOfferFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_change_venue, container, false);
        RecyclerView mRecyclerView = (RecyclerView) rootView.findViewById(R.id.eventList);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        // Offers are loaded again on each view creation, replacing those of an earlier view.
        offers.clear();
        // The event id comes from the host activity, which onAttach has already stored.
        offers.addAll(DataLinkerService.getWrappedOffersByEventId(getActivity(), venueActivity.getEvent().getEventId()));
        noRecord = (TextView) rootView.findViewById(R.id.noRecord);
        // An empty list shows the no-record text; otherwise the text is hidden.
        if (offers.size() == 0) {
            noRecord.setVisibility(View.VISIBLE);
        } else {
            noRecord.setVisibility(View.GONE);
        }
        // Each row is drawn with the item_venue layout for the host's event.
        mOfferAdapter = new EventOfferAdapter(offers, venueActivity.getEvent(), R.layout.item_venue);
        mRecyclerView.setAdapter(mOfferAdapter);
        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.locationChooser);
        // The shared layout's location chooser is hidden on this screen.
        linearLayout.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_change_venue, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host is not a ChangeVenueActivity.
        venueActivity = (ChangeVenueActivity) activity;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * position must be a valid index into offers; otherwise get throws before any request is sent.
     * The progress dialog is dismissed after either success or error.
     */
    private void changeOffer(final int position) {

        FugaDialog.show(getActivity());


        Offer offer = offers.get(position);
        offer.getCreator().getBusinessId();
        final String offerId = offer.getOfferId();
        // Read from the activity's intent as a string; when the extra is absent this is null, and
        // JSONObject.put with a null value leaves "event_id" out of the body.
        String eventId = getActivity().getIntent().getStringExtra("event_id");


        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("event_id", eventId);
            jsonObject.put("offer_id", offerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://eventapp.example/api/changeoffer", jsonObject,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            Log.d("Response", jsonObject.toString());
                            // A missing or false statusmessage leaves the local data unchanged.
                            if (jsonObject.has("statusmessage") && jsonObject.getBoolean("statusmessage")) {
                                updateLocalRecord(position);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        FugaDialog.dismiss();
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error: ", error.toString());
                FugaDialog.dismiss();
                FugaDialog.showErrorDialog(getActivity());
            }
        });

        RequestQueue requestQueue = Common.getRequestQueue(getActivity());
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Re-reads the offer at the same position, so the list must still match the one used for the
     * request. Every local event row whose event_id equals the intent extra gets the new business
     * id and offer id.
     */
    private void updateLocalRecord(int position) {
        Offer offer = offers.get(position);
        String businessId = offer.getCreator().getBusinessId();
        String offerId = offer.getOfferId();
        String eventId = getActivity().getIntent().getStringExtra("event_id");
        ContentValues contentValues = new ContentValues();
        contentValues.put("business_id", businessId);
        contentValues.put("offer_id", offerId);
        getActivity().getContentResolver().update(DataProvider.CONTENT_URI_EVENTS, contentValues, "event_id=?", new String[]{eventId});
    }
}
