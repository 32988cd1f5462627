package com.telrovik.fuga.messaging.client;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.telrovik.fuga.messaging.DataProvider;

import net.grandcentrix.tray.AppPreferences;

/**
 * Registers the device for pushes as soon as it is made: in the background it gets a
 * registration id, sends it to the chat server and stores it, then broadcasts
 * "com.webeasts.fuga.REGISTER" with the int extra "status", 1 when registered, 0 when not.
 */
public class GcmUtil {

    private static final String ACTION_REGISTER = "com.webeasts.fuga.REGISTER";

    private final Context context;
    private final GoogleCloudMessaging gcm;
    private AsyncTask<Void, Void, Boolean> registrationTask;

    /**
     * Registration starts in the constructor, so every new GcmUtil registers again.
     */
    public GcmUtil(Context context) {
        this.context = context;
        gcm = GoogleCloudMessaging.getInstance(context);
        register();
    }

    private void register() {
        registrationTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Both calls block, so they run in the background. Any failure, including a
                    // non-200 from the server, ends as status 0.
                    String regId = gcm.register(Constants.SENDER_ID);
                    ServerUtilities.register(regId);
                    // The id is stored only after the server has accepted it.
                    new AppPreferences(context).put(DataProvider.REG_ID, regId);
                    return true;
                } catch (Exception e) {
                    Log.d("GcmUtil", "Registration failed: " + e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean registered) {
                Intent intent = new Intent(ACTION_REGISTER);
                intent.putExtra("status", registered ? 1 : 0);
                context.sendBroadcast(intent);
            }
        }.execute();
    }

    /**
     * Stops a registration still running; nothing is broadcast for it.
     */
    public void cleanup() {
        // registrationTask is set by the constructor, so it is never null here.
        registrationTask.cancel(true);
        gcm.close();
    }
}
