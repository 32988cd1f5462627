/*
 * Base activity that wraps each screen's context for Calligraphy and locks it to portrait. It also
 * reads the current user's id, business id and type from Tray AppPreferences set up in onCreate.
 */
package com.telrovik.fuga.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import net.grandcentrix.tray.AppPreferences;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FugaBaseActivity extends AppCompatActivity {
    public static final int TYPE_BUSINESS = 1;
    public static final int TYPE_USER = 0;
    public static final String TAG = "Fuga";
    public static final String PROPERTY_INSTALLATION_DONE = "installation_done";
    public static final String PROPERTY_LOGGED_IN = "logged_in";
    public static final String PROPERTY_USER_TYPE = "user_type";
    private SharedPreferences prefs;
    public AppPreferences appPreferences;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy applies its fonts through this wrapped context, so every subclass gets them
        // without extra code.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forces each subclass into portrait, before the subclass sets its own layout.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        appPreferences = new AppPreferences(getApplicationContext());
    }

    /**
     * A missing user type reads as 0, which equals TYPE_USER, so an unset preference counts as a
     * normal user.
     */
    public boolean isNormalUser() {
        return appPreferences.getInt(PROPERTY_USER_TYPE, 0) == TYPE_USER;
    }

    /**
     * Returns "0" when no user id is stored; the int is turned into a string for request
     * parameters.
     */
    public String getUserIdString() {
        return appPreferences.getInt("user_id", 0) + "";
    }

    public String getBusinessId() {
        return appPreferences.getInt("business_id", 0) + "";
    }

    public int getUserType() {
        return appPreferences.getInt(PROPERTY_USER_TYPE, 0);
    }

    @Override
    protected void onDestroy() {
        prefs = null;
        super.onDestroy();
    }

    public SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    /**
     * Builds a new AppPreferences on each call instead of returning the field set in onCreate.
     */
    public AppPreferences getAppPreferences() {
        return new AppPreferences(getApplicationContext());
    }
}
