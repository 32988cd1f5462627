/*
 * A started service that turns intent actions into work on a new Synchronize: uploading the
 * location, or syncing contacts, events, offers, discover events or businesses; one more action
 * triggers GCM registration through GcmUtil. For its whole lifetime it keeps a contacts observer
 * registered, and any change to the device contacts starts a contact sync. onBind returns null, so
 * clients start it with an intent and cannot bind to it. prefs provides the stored user_id when a
 * location update arrives without explicit coordinates.
 */
package com.telrovik.fuga.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.util.Log;

import com.telrovik.fuga.messaging.client.GcmUtil;
import com.telrovik.fuga.sync.Synchronize;
import com.telrovik.fuga.utils.Utils;

import net.grandcentrix.tray.AppPreferences;

public class FugaSyncService extends Service {

    /**
     * Only this action has a public constant; the others are matched as string literals in
     * onStartCommand, and every comparison ignores case.
     */
    public static final String ACTION_REGISTER_GCM = "fuga.action.REGISTER_GCM";
    public static final String ACTION_NONE = "fuga.action.NONE";

    /**
     * Created in onCreate, which runs before any onStartCommand.
     */
    private AppPreferences prefs;
    private ContactContentObserver contactsObserver;

    @Override
    public void onCreate() {

        super.onCreate();

        prefs = new AppPreferences(this);

        // The observer is registered with notifyForDescendants true, so changes to any contact
        // under the URI trigger a full contact sync. It is unregistered in onDestroy.
        contactsObserver = new ContactContentObserver();

        getContentResolver()
            .registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A null binder means the service cannot be bound and is driven only through startService
        // intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;

        // After a START_STICKY restart the system may pass a null intent; action then stays null
        // and no branch runs.
        if (intent != null) action = intent.getAction();
        if (action != null) {

            if (action.equalsIgnoreCase("fuga.action.UPDATE_LOCATION")) {

                // The last known fix is fetched before the extras are checked, so it is read even
                // when the intent carries its own coordinates.
                Location location = getLastKnownLocation();

                // Both latitude and longitude are needed to use the intent values. A missing
                // user_id falls back to 0, and a missing known_time to 0 ms, which is formatted as
                // the epoch.
                if (intent.hasExtra("latitude") && intent.hasExtra("longitude")) {

                    new Synchronize(getApplicationContext()).updateLocation(
                        intent.getIntExtra("user_id", 0),
                        intent.getDoubleExtra("latitude", 0),
                        intent.getDoubleExtra("longitude", 0),
                        Utils.formatDateMilliSecondToUTC(
                            intent.getLongExtra("known_time", 0))
                    );
                } else if (location != null) {

                    // Fallback path: it uses the stored user_id (0 if none is stored) and the time
                    // of the fix in epoch milliseconds. With no fix either, no update is sent.
                    new Synchronize(getApplicationContext()).updateLocation(
                        prefs.getInt("user_id", 0),
                        location.getLatitude(),
                        location.getLongitude(),
                        Utils.formatDateMilliSecondToUTC(location.getTime())
                    );
                }
            } else if (action.equalsIgnoreCase("fuga.action.SYNC_CONTACTS")) {

                new Synchronize(getApplicationContext()).syncContacts();

            } else if (action.equalsIgnoreCase("fuga.action.SYNC_EVENTS")) {

                new Synchronize(getApplicationContext()).syncEvents();

            } else if (action.equalsIgnoreCase("fuga.action.SYNC_OFFERS")) {

                new Synchronize(getApplicationContext()).syncOffers();

            } else if (action.equalsIgnoreCase("fuga.action.SYNC_DISCOVERS")) {

                new Synchronize(getApplicationContext()).syncDiscoverEvents();

            } else if (action.equalsIgnoreCase("fuga.action.SYNC_BUSINESS")) {

                // "all" is passed as the scope argument of syncRestaurants.
                new Synchronize(getApplicationContext()).syncRestaurants("all");

            } else if (action.equalsIgnoreCase(ACTION_REGISTER_GCM)) {

                // A new GcmUtil is built with the application context and not kept.
                new GcmUtil(getApplicationContext());
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, which is why a
        // null intent must be handled above.
        return START_STICKY;
    }

    /**
     * Returns the first cached fix from GPS, network or passive, or null when none has one or, on
     * newer devices, the permission is missing.
     */
    private Location getLastKnownLocation() {

        Location location = null;
        final LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // On API 23 and later, fine or coarse (approximate) location must be granted, or null is
        // returned. Providers are tried in order GPS, network, passive.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location == null)
                    location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location == null)
                    location = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }
        } else {

            // Below API 23, location permissions are granted at install time, so no runtime check
            // is made.
            location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null)
                location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null)
                location = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        }

        return location;
    }

    @Override
    public void onDestroy() {
        // Must pair with the registration in onCreate so the resolver holds no reference to the
        // observer after the service is gone.
        getContentResolver().unregisterContentObserver(contactsObserver);
        super.onDestroy();
    }

    /**
     * Inner, non-static class, so onChange can call getApplicationContext on the enclosing
     * service.
     */
    class ContactContentObserver extends ContentObserver {

        public ContactContentObserver() {
            // With a null Handler, onChange is delivered on the thread that dispatches the
            // notification instead of being posted to a looper.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            Log.d(getClass().getSimpleName(), "Contact Changed");

            // Every notification starts a full contact sync, so a burst of contact edits leads to
            // repeated syncs.
            new Synchronize(getApplicationContext()).syncContacts();
        }
    }
}
