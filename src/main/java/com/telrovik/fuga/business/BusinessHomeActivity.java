package com.telrovik.fuga.business;

import com.telrovik.fuga.activity.FugaBaseActivity;

public class BusinessHomeActivity extends FugaBaseActivity {
    public void onSectionAttached(int number) {
    }
}
