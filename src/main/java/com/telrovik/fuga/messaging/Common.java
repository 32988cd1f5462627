package com.telrovik.fuga.messaging;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import net.grandcentrix.tray.AppPreferences;

/**
 * The application: it keeps its context so the messaging code can read the settings and the
 * signed-in user without one.
 */
public class Common extends Application {

    /**
     * Set in onCreate. The static getters below read it, so they work only after the application
     * has been created.
     */
    private static Context context;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    /**
     * The app's one request queue, started on first use and kept while the app lives.
     */
    public static RequestQueue getRequestQueue(Context context) {
        // The cast holds only while this class is the app's application class.
        Common app = (Common) context.getApplicationContext();
        if (app.requestQueue == null) {
            // Built on the application rather than the caller, so the queue keeps no activity
            // alive.
            app.requestQueue = Volley.newRequestQueue(app);
        }
        return app.requestQueue;
    }

    /**
     * Whether pushes raise notifications; on unless turned off.
     */
    public static boolean isNotify() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notifications_new_message", true);
    }

    /**
     * The notification sound's URI; "" for silent.
     */
    public static String getRingtone() {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("notifications_new_message_ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
    }

    /**
     * The signed-in user's server id, "0" when nobody is signed in.
     */
    public static String getSignedInUserId() {
        return new AppPreferences(context).getString("user_id", "0");
    }
}
