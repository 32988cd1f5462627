package com.telrovik.fuga.business;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrovik.fuga.R;
import com.telrovik.fuga.activity.FugaBaseActivity;
import com.telrovik.fuga.adapter.BusinessOfferAdapter;
import com.telrovik.fuga.messaging.DataProvider;
import com.telrovik.fuga.model.Offer;
import com.telrovik.fuga.service.DataLinkerService;

import java.util.ArrayList;
import java.util.List;

/**
 * Section 3 of the business home: the business's offers, reloaded whenever the offers in the
 * provider change (sync, the adapter's toggle and delete).
 */
public class BusinessOffersFragment extends Fragment {
    private BusinessOfferAdapter adapter;
    private TextView noRecord;

    private ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // a change posted before onStop may arrive once the section has been replaced
            if (isAdded()) {
                load();
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((BusinessHomeActivity) context).onSectionAttached(3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home_list, container, false);
        rootView.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), CreateOpenOffer.class));
            }
        });
        noRecord = (TextView) rootView.findViewById(R.id.noRecord);
        noRecord.setText(R.string.home_no_offers);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new BusinessOfferAdapter(new ArrayList<Offer>(), R.layout.item_offer_business);
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    private void load() {
        List<Offer> offers = DataLinkerService.getBusinessOffers(getActivity(), ((FugaBaseActivity) getActivity()).getBusinessId());
        adapter.swap(offers);
        noRecord.setVisibility(offers.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        load();
        getActivity().getContentResolver().registerContentObserver(DataProvider.CONTENT_URI_OFFERS, true, observer);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().getContentResolver().unregisterContentObserver(observer);
    }
}
