package com.telrovik.fuga.activity;


public class UserHomeViewPagerActivity extends FugaBaseActivity {
}
