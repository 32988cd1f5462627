/*
 * Lets the user pick another offer for the event held by ChangeVenueActivity, from offers stored
 * locally by DataLinkerService. The offers are listed through EventOfferAdapter, which is filtered
 * both by the city field and by the menu search box. The city field's dropdown is filled from a
 * server request. changeOffer posts the event and offer ids, and on a true statusmessage
 * updateLocalRecord writes the offer's business and offer ids into the local events row for that
 * event.
 */
package com.telrovik.fuga.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeVenueFragment extends Fragment {

    private static final String ARG_SECTION_NUMBER = "section_number";
    private EventOfferAdapter mOfferAdapter;
    /**
     * Shared with mOfferAdapter, so it is cleared and refilled in place rather than replaced.
     */
    private List<Offer> offers = new ArrayList<>();
    private EditText search;
    private RadioGroup toggle;
    private AutoCompleteTextView city;
    private ImageButton pickLocation;
    private ArrayAdapter<String> adapter;
    /**
     * Backs the city dropdown adapter; loadCityList fills it in place.
     */
    private List<String> cities = new ArrayList<>();
    private TextView noRecords;
    /**
     * Set in onAttach; onCreateView reads the event from it, so the host must be a
     * ChangeVenueActivity.
     */
    private ChangeVenueActivity venueActivity;

    /**
     * The Bundle is put in place before the number is added; since the same Bundle object is held,
     * the number is still in the arguments.
     */
    public static ChangeVenueFragment newInstance(int sectionNumber) {
        ChangeVenueFragment fragment = new ChangeVenueFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_change_venue, container, false);
        RecyclerView mRecyclerView = (RecyclerView) rootView.findViewById(R.id.eventList);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        // Offers are read again on each view creation, replacing those of an earlier view.
        offers.clear();
        offers.addAll(DataLinkerService.getOffers(getActivity()));
        noRecords = (TextView) rootView.findViewById(R.id.noRecord);
        // The empty notice reflects only the stored offers, not later filtering.
        if (offers.size() == 0) {
            noRecords.setVisibility(View.VISIBLE);
        } else {
            noRecords.setVisibility(View.GONE);
        }

        mOfferAdapter = new EventOfferAdapter(offers, venueActivity.getEvent(), R.layout.item_venue);
        mRecyclerView.setAdapter(mOfferAdapter);
        toggle = (RadioGroup) rootView.findViewById(R.id.toggle);
        pickLocation = (ImageButton) rootView.findViewById(R.id.pickLocation);
        city = (AutoCompleteTextView) rootView.findViewById(R.id.location);
        search = (EditText) rootView.findViewById(R.id.place);

        pickLocation = (ImageButton) rootView.findViewById(R.id.pickLocation);
        city.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change of the city text re-filters the offers through the adapter's filter,
                // as the search box does; the latest call sets what is shown.
                mOfferAdapter.getFilter().filter(s);

            }
        });

        // Called after city is found, since loadCityList sets the dropdown adapter on it.
        loadCityList();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {
        inflater.inflate(R.menu.menu_change_venue, menu);
        MenuItem menuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) menuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // already happens on each change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mOfferAdapter.getFilter().filter(newText);
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host is any other activity.
        venueActivity = (ChangeVenueActivity) activity;

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the search box never appears.
        setHasOptionsMenu(true);
    }

    /**
     * position indexes offers, the unfiltered list, and the event id comes from the host
     * activity's intent extra "event_id".
     */
    private void changeOffer(final int position) {
        Offer offer = offers.get(position);
        offer.getCreator().getBusinessId();
        final String offerId = offer.getOfferId();
        final String eventId = getActivity().getIntent().getStringExtra("event_id");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("event_id", eventId);
            jsonObject.put("offer_id", offerId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Shows a progress dialog; the success listener dismisses it after the response is
        // handled, even when parsing throws.
        FugaDialog.show(getActivity());

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://app.example/api/changeoffer",
                jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    Log.d("Response", jsonObject.toString());
                    // The local record changes only when statusmessage is present and true;
                    // otherwise the response is only logged.
                    if (jsonObject.has("statusmessage"))
                        if (jsonObject.getBoolean("statusmessage"))
                            updateLocalRecord(position);
                } catch (JSONException e)

                {
                    e.printStackTrace();
                }
                FugaDialog.dismiss();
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

    /**
     * Reads the offer at position again when the response arrives, and updates every local events
     * row whose event_id matches the intent extra.
     */
    private void updateLocalRecord(int position) {
        Offer offer = offers.get(position);
        String businessId = offer.getCreator().getBusinessId();
        String offerId = offer.getOfferId();
        String eventId = getActivity().getIntent().getStringExtra("event_id");
        ContentValues contentValues = new ContentValues();
        contentValues.put("business_id", businessId);
        contentValues.put("offer_id", offerId);

        getActivity().getContentResolver().update(DataProvider.CONTENT_URI_EVENTS,
                contentValues, "event_id=?", new String[]{eventId});
    }

    /**
     * The server's cities replace those in the list backing the adapter, so notifyDataSetChanged
     * updates the dropdown.
     */
    public void loadCityList() {
        // The adapter holds the cities list itself, so later changes to that list show after
        // notifyDataSetChanged.
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, cities);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        city.setAdapter(adapter);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, "https://app.example/api/cities",
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // A response without a "cities" array throws here; the catch leaves the list
                    // as it was.
                    JSONArray cityArray = jsonObject.getJSONArray("cities");
                    cities.clear();

                    // Values are added in server order, without removing duplicates.
                    for (int i = 0; i < cityArray.length(); i++) {
                        if (cityArray.getString(i) != null) {
                            cities.add(cityArray.getString(i));
                        }
                    }
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error: ", error.toString());
                // Failures show an error dialog, and the dropdown keeps its earlier entries.
                FugaDialog.showErrorDialog(getActivity());
            }
        });
        RequestQueue queue = Common.getRequestQueue(getActivity());
        queue.add(jsonObjectRequest);

    }
}
