package com.telrovik.fuga.business;

import android.os.Bundle;

import com.telrovik.fuga.R;
import com.telrovik.fuga.model.Event;
import com.telrovik.fuga.service.DataLinkerService;

/**
 * The offer form for one event; the "event_id" extra is the event's local row id.
 */
public class MakeAnOfferActivity extends CreateOpenOffer {

    private Event event;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // event is set only here, so getEventId answers only once onCreate has run.
        event = DataLinkerService.getEventById(this, getUserIdString(), getIntent().getStringExtra("event_id"));
        // The title shows the event's title through a string resource.
        getSupportActionBar().setTitle(getString(R.string.offer_title_for_event, event.getTitle()));
    }

    @Override
    protected String getEventId() {
        return event.getEventId();
    }
}
