/*
 * A BroadcastReceiver subclass with a public no-argument constructor, which is the form Android
 * needs to create receivers declared in the manifest.
 */
package com.telrovik.fuga.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ActionReceiver extends BroadcastReceiver {

    public ActionReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
