package com.telrovik.fuga.messaging;

import com.telrovik.fuga.activity.FugaBaseActivity;

public class MainActivity extends FugaBaseActivity {
}
