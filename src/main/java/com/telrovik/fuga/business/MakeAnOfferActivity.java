package com.telrovik.fuga.business;

import com.telrovik.fuga.activity.FugaBaseActivity;

public class MakeAnOfferActivity extends FugaBaseActivity {
}
