package com.telrovik.fuga.activity;


public class NewEventActivity extends FugaBaseActivity {
}
