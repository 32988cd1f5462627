/*
 * Lists the current open offers. onStart loads them and registers for the offers-synced broadcast,
 * onStop unregisters, and each broadcast reloads the whole list from the provider.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrovik.fuga.R;
import com.telrovik.fuga.adapter.UserOfferAdapter;
import com.telrovik.fuga.model.Offer;
import com.telrovik.fuga.service.DataLinkerService;

import java.util.ArrayList;
import java.util.List;

/**
 * The user home's Offers tab: the current open offers, reloaded when offers are synced.
 */
public class UserOffersFragment extends Fragment {
    private UserOfferAdapter adapter;
    private TextView noRecord;

    /**
     * Active only between onStart and onStop, when it replaces the adapter's rows.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            load();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home_list, container, false);
        // The layout is shared with the events tab; offers are not created from here, so its add
        // button is hidden.
        rootView.findViewById(R.id.fab).setVisibility(View.GONE);
        noRecord = (TextView) rootView.findViewById(R.id.noRecord);
        noRecord.setText(R.string.home_no_offers);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new UserOfferAdapter(new ArrayList<Offer>(), R.layout.item_user_offer);
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    private void load() {
        // Unlike the events tab, no user id is passed.
        List<Offer> offers = DataLinkerService.getOffers(getActivity());
        adapter.swap(offers);
        // The empty-state text shows only when no offers came back.
        noRecord.setVisibility(offers.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading before registering covers syncs that happened while the fragment was stopped.
        load();
        getActivity().registerReceiver(receiver, new IntentFilter("com.webeasts.fuga.OFFER_SYNCED"));
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(receiver);
    }
}
