package com.telrovik.fuga.activity;

import com.telrovik.fuga.model.Event;


public class ChangeVenueActivity extends FugaBaseActivity {
    public Event getEvent() {
        return null;
    }
}
