/*
 * Pulls offers, events, discover events and restaurants from a remote API with Volley POST
 * requests and writes the results into the app's content provider tables. It also copies the
 * phone's contacts into the local profile table and posts the device location. A sync method
 * builds a JSON body from the stored user id, user type or business id and a last-sync time, then
 * queues the request on the shared queue. On success, the offer, event and discover syncs hand the
 * response to a background AsyncTask that runs an exchange method. That method maps server ids to
 * local row ids, looking up or creating profiles and businesses first, and then inserts or updates
 * rows by server id. Completion is signalled by broadcasts and, for the two event syncs, also by
 * the SyncFinishListener.
 */
package com.telrovik.fuga.sync;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.telrovik.fuga.activity.FugaBaseActivity;
import com.telrovik.fuga.messaging.Common;
import com.telrovik.fuga.messaging.DataProvider;
import com.telrovik.fuga.service.DataLinkerService;
import com.telrovik.fuga.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains helper methods to synchronize contacts, profiles, events,etc between server and client device.
 */

public class Synchronize {

    // Intent actions
    public static final String ACTION_SYNC_CONTACTS
            = "fuga.action.SYNC_CONTACTS";
    public static final String ACTION_SYNC_EVENTS
            = "fuga.action.SYNC_EVENTS";
    public static final String ACTION_SYNC_DISCOVERS
            = "fuga.action.SYNC_DISCOVERS";
    public static final String ACTION_SYNC_BUSINESS
            = "fuga.action.SYNC_BUSINESS";
    public static final String ACTION_SYNC_OFFERS
            = "fuga.action.SYNC_OFFERS";
    public static final String ACTION_UPDATE_LOCATION
            = "fuga.action.UPDATE_LOCATION";
    private static final String TAG = "Synchronize";

    /**
     * Used for the content resolver, system services and broadcasts, and held for the lifetime of
     * this object, including by callbacks that run after a request returns.
     */
    private Context context;
    /**
     * Tray-backed preferences that hold the user id, user type and business id read by the getters
     * below.
     */
    private AppPreferences appPreferences;
    /**
     * Optional callback. Only syncDiscoverEvents and syncEvents call it, on success after the
     * database writes and also on a network error.
     */
    private SyncFinishListener syncFinishListener;

    public Synchronize(Context context) {
        this.context = context;
        // The preferences are opened once here and shared by all getters of this instance.
        appPreferences = new AppPreferences(context);
    }

    /**
     * Fetch user_id
     *
     * @return 0 if not found
     */
    public String getUserId() {
        // Falls back to the string "0" rather than null, so the request parameters built from it
        // always carry a value.
        return appPreferences.getString("user_id", "0");
    }

    /**
     * Fetch user_type
     *
     * @return type, 0 if not found
     */
    public int getUserType() {
        // Falls back to 0. Callers compare the result with FugaBaseActivity.TYPE_BUSINESS to
        // choose between the business and the user endpoints.
        return appPreferences.getInt("user_type", 0);
    }

    public String getBusinessId() {
        // Falls back to the string "0". Only the business branches of the sync methods send it.
        return appPreferences.getString("business_id", "0");
    }


    /**
     * Setting Callback when sync finish
     */
    public void setSyncFinishListener(SyncFinishListener syncFinishListener) {
        // Replaces any earlier listener. Passing null turns the callbacks off, because every call
        // site checks for null first.
        this.syncFinishListener = syncFinishListener;
    }


    /**
     * Sync all the offers
     */
    public void syncOffers() {

        // Every parameter is a string because the map is later serialised with Gson. The date is
        // the last offer sync time kept by Utils.
        Map<String, String> params = new HashMap<>();
        params.put("date", Utils.getOffersLastSyncTime(context));
        String method = "alloffers";
        // Business accounts call allbusinessoffers keyed by business_id, and all other accounts
        // call alloffers keyed by user_id. For example, a business account with business id "42"
        // sends {"date": ..., "business_id": "42"}.
        if (getUserType() == FugaBaseActivity.TYPE_BUSINESS) {
            method = "allbusinessoffers";
            params.put("business_id", getBusinessId());
        } else {
            params.put("user_id", getUserId());
        }

        JSONObject jsonObject = null;
        try {
            // The map is turned into JSON text by Gson and parsed back into a JSONObject for
            // Volley. If parsing throws, jsonObject stays null and is passed on as is.
            jsonObject = new JSONObject(new Gson().toJson(params));
            Log.d("OfferObject", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Request a JSON response from the provided URL.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, "https://api.sync-host.example/api/" + method, jsonObject, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(final JSONObject response) {
                        Log.d("OfferResponse: ", response.toString());
                        // The database writes run in an AsyncTask so they stay off the thread that
                        // Volley uses to deliver onResponse. onPostExecute then runs back on the
                        // main thread.
                        new AsyncTask<Integer, Integer, Integer>() {
                            @Override
                            protected Integer doInBackground(Integer... params) {
                                return coreOfferObjectExchange(response);
                            }

                            @Override
                            protected void onPostExecute(Integer integer) {
                                super.onPostExecute(integer);

                                // Notify receivers when offers were synced
                                if (integer > 0) {
                                    // Receivers are told only when at least one offer was
                                    // processed, so an empty or failed result sends no broadcast.
                                    Intent intent = new Intent("com.webeasts.fuga.OFFER_SYNCED");
                                    context.sendBroadcast(intent);
                                }
                            }
                        }.execute();
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("OfferError: ", error.toString());
                    }
                });

        // The sync methods share the app's request queue, whose requests run in parallel, so
        // requests from different sync methods are not ordered relative to each other.
        RequestQueue queue = Common.getRequestQueue(context);
        // No retry policy is set here, so Volley's default timeout and retries apply to this
        // request.
        queue.add(jsObjRequest);
    }

    /**
     * Insert and updates offer to database
     *
     * @param response response from api
     * @return number of offers synced
     */
    private int coreOfferObjectExchange(JSONObject response) {

        // count doubles as the loop index. After a full pass it equals the length of "result". If
        // a JSONException stops the loop, count is the index of the failing item, so a failure on
        // the third item returns 2.
        int count = 0;
        try {
            // Writing happens only when "statusmessage" is present and true and "result" is
            // present. Otherwise nothing is written and 0 is returned.
            if (response.has("statusmessage")) {
                if (response.getBoolean("statusmessage")) {
                    if (response.has("result")) {
                        JSONArray jsonArray = response.getJSONArray("result");
                        for (count = 0; count < jsonArray.length(); count++) {
                            JSONObject obj = jsonArray.getJSONObject(count);

                            // Prepare for insert and update
                            ContentValues cv = new ContentValues();
                            // offer_id holds the server id and is the key used below to decide
                            // between insert and update.
                            cv.put("offer_id", obj.getString("id"));
                            cv.put("title", obj.getString("title"));
                            cv.put("type", obj.getString("type"));
                            cv.put("start_time", obj.getString("start_time"));
                            cv.put("end_time", obj.getString("end_time"));
                            cv.put("discount_percent", obj.getString("discount_percentage"));
                            cv.put("discount_amount", obj.getString("discount_amount"));
                            cv.put("additional", obj.getString("additional"));
                            cv.put("description", obj.getString("description"));
                            cv.put("picture", obj.getString("picture"));
                            cv.put("limited", obj.getString("is_limited"));
                            cv.put("user", obj.getString("users"));
                            cv.put("criteria", obj.getString("criteria"));
                            cv.put("coupon_required", obj.getString("coupon_required"));
                            cv.put("type", obj.getString("type"));
                            cv.put("expired", obj.getString("expired"));
                            cv.put("event_id", obj.getString("event_id"));
                            // The server id of the business comes either from business_id, where
                            // the literal string "null" counts as 0 and any other value must be
                            // numeric, or from the nested business_details.id when business_id is
                            // absent.
                            long businessId = 0;
                            if (obj.has("business_id")) {
                                businessId = obj.getString("business_id").equalsIgnoreCase("null") ? 0 :
                                        Long.parseLong(obj.getString("business_id"));
                            } else {
                                businessId = obj.getJSONObject("business_details").getInt("id");
                            }

                            long local_business_id = 0;
                            // Only a non-zero server id is mapped to a local business row. A
                            // lookup that returns 0 is only logged, and creator is then stored as
                            // 0.
                            if (businessId != 0) {
                                local_business_id = DataLinkerService.getLocalBusinessId(context, String.valueOf(businessId));
                                if (local_business_id == 0) {
                                    Log.d(TAG, "couldn't create business");
                                }
                            }
                            // creator holds the local business row id, not the server business id.
                            cv.put("creator", local_business_id);

                            // getLocalOfferId looks the offer up by the server id appended to the
                            // URI, while the update below matches the offer_id column. Both use
                            // the same server id.
                            if (getLocalOfferId(obj.getString("id")) == 0) {
                                // The id of the inserted row is parsed from the returned URI but
                                // not kept.
                                ContentUris.parseId(context.getContentResolver().insert(DataProvider.CONTENT_URI_OFFERS, cv));

                            } else {
                                context.getContentResolver().update(DataProvider.CONTENT_URI_OFFERS, cv,
                                        "offer_id = ? ", new String[]{obj.getString("id")});
                            }
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Fetch offer id from local database
     *
     * @param offer_id offer_id from server
     * @return local offer id
     */
    private long getLocalOfferId(String offer_id) {
        // Appends the server id to the offers URI as a path segment, and the provider decides how
        // that segment is matched. A non-numeric id makes Long.parseLong throw
        // NumberFormatException, which is not a JSONException.
        long local_offer_id = 0;
        Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(DataProvider.CONTENT_URI_OFFERS, Long
                .parseLong(offer_id)), new String[]{"_id"}, null, null, null);
        // Returns 0 when the cursor is null or empty, which callers read as "not stored yet".
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                local_offer_id = cursor.getInt(cursor.getColumnIndex("_id"));
            }
            cursor.close();
        }
        return local_offer_id;
    }

    /**
     * Sync all the discover events based on location and date
     */
    public void syncDiscoverEvents() {

        // Business accounts call discoverForBusiness with business_id. Other accounts call
        // discover, sending coordinates only when a last known location is available.
        Map<String, String> params = new HashMap<>();
        String method;
        if (getUserType() == FugaBaseActivity.TYPE_BUSINESS) {
            method = "discoverForBusiness";
            params.put("business_id", getBusinessId());
        } else {
            method = "discover";
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // From API 23 onward location needs a runtime permission, so this branch checks it and
            // reads only the GPS provider.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                // Fine or coarse (approximate) location must be granted. Without either no
                // coordinates are sent, and the request still goes out with only the date.
                if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    // getLastKnownLocation returns null when the provider has no cached fix. In
                    // that case no coordinates are added.
                    Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location != null) {
                        params.put("latitude", String.valueOf(location.getLatitude()));
                        params.put("longitude", String.valueOf(location.getLongitude()));
                    }
                }
            } else {
                // Before API 23 permissions are granted at install time, so the GPS provider is
                // read directly and the passive provider is tried when GPS has no fix.
                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null) {
                    params.put("latitude", String.valueOf(location.getLatitude()));
                    params.put("longitude", String.valueOf(location.getLongitude()));
                } else {
                    location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    if (location != null) {
                        params.put("latitude", String.valueOf(location.getLatitude()));
                        params.put("longitude", String.valueOf(location.getLongitude()));
                    }
                }
            }
        }

        // The date is added after the branch, so both business and user requests carry the last
        // discover sync time.
        params.put("date", Utils.getDiscoverLastSyncTime(context));
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(new Gson().toJson(params));
            Log.d(TAG, "DiscoverObject: " + jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Request a JSON response from the provided URL.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, "https://api.sync-host.example/api/" + method, jsonObject, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(final JSONObject response) {
                        Log.d(TAG, "DiscoverResponse: " + response.toString());

                        new AsyncTask<Integer, Integer, Integer>() {
                            String syncTimeStamp;

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                syncTimeStamp = Utils.getCurrentUTCTime();
                            }

                            @Override
                            protected Integer doInBackground(Integer... params) {
                                // Uses the same parser as syncEvents, so discover and upcoming
                                // responses must share the success/events format. Both send the
                                // EVENT_SYNCED broadcast.
                                return coreEventObjectExchange(response);
                            }

                            @Override
                            protected void onPostExecute(Integer integer) {
                                super.onPostExecute(integer);
                                // The listener is notified after every successful response, even
                                // when no events came back, and before the broadcast is sent.
                                if (syncFinishListener != null) {
                                    syncFinishListener.onSyncFinish();
                                }

                                if (integer > 0) {
                                    Intent intent = new Intent("com.webeasts.fuga.EVENT_SYNCED");
                                    context.sendBroadcast(intent);
                                }

                            }
                        }.execute();
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("DiscoverError: ", error.toString());
                        // Also notifying on error means a caller waiting on the listener hears
                        // back whether or not the request succeeds.
                        if (syncFinishListener != null) {
                            syncFinishListener.onSyncFinish();
                        }

                    }
                });
        // Raises the initial timeout to 25000 ms and keeps Volley's default retry count and
        // backoff multiplier.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(25000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestQueue queue = Common.getRequestQueue(context);
        queue.add(jsObjRequest);
    }


    /**
     * Sync all the upcoming events of users
     */
    public void syncEvents() {

        Map<String, String> params = new HashMap<>();
        // Uses the last event sync time from Utils. The user parameter below is named "userid",
        // not "user_id" as in syncOffers.
        params.put("date", Utils.getEventsLastSyncTime(context));
        String method;
        if (getUserType() == FugaBaseActivity.TYPE_BUSINESS) {
            // Business accounts ask for the business's upcoming events by business_id, and other
            // accounts ask for the user's own upcoming events.
            method = "upcomingEventForBusiness";
            params.put("business_id", getBusinessId());
        } else {
            method = "upcoming";
            params.put("userid", getUserId());
        }
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(new Gson().toJson(params));
            Log.d("EventObject", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Request a JSON response from the provided URL.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, "https://api.sync-host.example/api/" + method, jsonObject, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(final JSONObject response) {
                        Log.d(TAG, "EventResponse: " + response.toString());

                        // Inserting the event to database in another thread to avoid block in main thread
                        new AsyncTask<Integer, Integer, Integer>() {

                            String syncTimeStamp;

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                // Fetch current time
                                syncTimeStamp = Utils.getCurrentUTCTime();
                            }

                            @Override
                            protected Integer doInBackground(Integer... params) {
                                return coreEventObjectExchange(response);
                            }

                            @Override
                            protected void onPostExecute(Integer integer) {
                                super.onPostExecute(integer);
                                // send finish of sync to sync finish listener if it is set
                                if (syncFinishListener != null) {
                                    syncFinishListener.onSyncFinish();
                                }

                                if (integer > 0) {
                                    Intent intent = new Intent("com.webeasts.fuga.EVENT_SYNCED");
                                    context.sendBroadcast(intent);
                                }

                            }
                        }.execute();
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "EventError: " + error.toString());
                        // If error than send finish to listener if exist
                        if (syncFinishListener != null) {
                            syncFinishListener.onSyncFinish();
                        }

                    }
                });
        // Same 25000 ms timeout as the discover request, with Volley's default retries and
        // backoff.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(25000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestQueue queue = Common.getRequestQueue(context);
        queue.add(jsObjRequest);
    }


    /**
     * Insert and updates events to database
     *
     * @param response response from api
     * @return number of events synced
     */
    private int coreEventObjectExchange(JSONObject response) {

        // count is taken from the array length before the loop, so the returned value is the
        // number of events received, not the number written.
        int count = 0;
        try {
            // Writing happens only when "success" is present and true and an "events" array is
            // present. Otherwise the method returns 0.
            if (response.has("success")) {
                if (response.getBoolean("success")) {
                    if (response.has("events")) {
                        JSONArray jsonArray = response.getJSONArray("events");
                        count = jsonArray.length();

                        for (int i = 0; i < count; i++) {

                            JSONObject obj = jsonArray.getJSONObject(i);
                            // Prepare for insert and update
                            ContentValues cv = new ContentValues();
                            // event_id holds the server event id. The upsert below matches on it.
                            cv.put("event_id", obj.getString("id"));
                            cv.put("title", obj.getString("title"));
                            cv.put("time", obj.getString("time"));
                            cv.put("event_venue", obj.getString("venue"));
                            cv.put("event_latitude", obj.getString("latitude"));
                            cv.put("event_longitude", obj.getString("longitude"));
                            cv.put("time", obj.getString("time"));
                            cv.put("description", obj.getString("description"));
                            cv.put("picture", obj.getString("picture"));
                            cv.put("type", obj.getString("type"));
                            cv.put("group_type", obj.getString("group_type"));
                            cv.put("visibility", obj.getString("visibility"));
                            cv.put("size", obj.getString("max_people"));

                            // business_id ends up as a local business row id. A nested "business"
                            // object takes priority, a flat business_id is tried next, and 0 means
                            // no business.
                            long business_id = 0;

                            // isNull is true both for a missing key and for a JSON null, so either
                            // case skips the nested business.
                            if (!obj.isNull("business")) {
                                JSONObject business = obj.getJSONObject("business");
                                JSONObject owner = business.getJSONObject("owner");
                                // The owner must carry an id
                                owner.getString("id");
                                // Profiles are matched by phone number, not by server user id. A
                                // missing id or number throws and stops every remaining event.
                                String number = owner.getString("number");

                                // An unknown owner is created, and a known one has only its
                                // picture and server id refreshed.
                                long local_creator = DataLinkerService.localProfileIdByNumber(context, number);
                                if (local_creator == 0) {
                                    local_creator = createUser(owner);
                                } else {
                                    // Refresh picture and server id of the existing profile
                                    updateUser(owner, number);
                                }

                                // A business_id of 0 leaves business_id at 0. An unknown non-zero
                                // id creates the business, owned by the local owner profile
                                // resolved above.
                                long server_business_id = business.getInt("business_id");
                                if (server_business_id != 0) {
                                    business_id = DataLinkerService.getLocalBusinessId(context, String.valueOf(server_business_id));
                                    if (business_id == 0) {
                                        business_id = createBusiness(business, local_creator);
                                    }
                                }
                            } else if (!obj.isNull("business_id")) {
                                // A flat business_id is only looked up, never created, so an
                                // unknown id stores 0.
                                long server_business_id = obj.getInt("business_id");
                                if (server_business_id != 0) {
                                    business_id = DataLinkerService.getLocalBusinessId(context, String.valueOf(server_business_id));
                                }
                            }

                            cv.put("business_id", business_id);

                            // Every event must carry an admin object. getJSONObject throws when it
                            // is missing or null, which ends the whole loop.
                            JSONObject admin = obj.getJSONObject("admin");
                            // The admin must carry an id
                            admin.getString("id");
                            String adminNumber = admin.getString("number");


                            // Same lookup-or-create by phone number as for the business owner. The
                            // result is stored as the event's local admin id.
                            long local_admin_id = DataLinkerService.localProfileIdByNumber(context, adminNumber);
                            if (local_admin_id == 0) {
                                local_admin_id = createUser(admin);
                            } else {
                                // Refresh picture and server id of the existing profile
                                updateUser(admin, adminNumber);
                            }

                            cv.put("admin", local_admin_id);
                            // optLong gives 0 when offer_id is missing or cannot be read as a
                            // number.
                            cv.put("offer_id", obj.optLong("offer_id"));

                            // Upsert keyed on the server event id. On insert, the new local row id
                            // is parsed from the returned URI so attendees can reference it.
                            long existing_event_id = DataLinkerService.getLocalEventId(context, obj.getString("id"));
                            if (existing_event_id == 0) {
                                existing_event_id = ContentUris.parseId(context.getContentResolver().insert(DataProvider.CONTENT_URI_EVENTS, cv));

                            } else {
                                context.getContentResolver().update(DataProvider.CONTENT_URI_EVENTS, cv,
                                        "event_id = ? ", new String[]{obj.getString("id")});
                            }


                            // The attendee rows use the local event row id, unlike the events
                            // table, whose event_id column holds the server id. All rows for the
                            // event are deleted first and rebuilt from "attendees" and "guest", so
                            // the local list matches the server's list.
                            if (existing_event_id > 0) {
                                // Getting all the attendees of the event
                                String keys[] = {"attendees", "guest"};
                                // First remove the attendees
                                // Update the attendee list from the server
                                context.getContentResolver().delete(DataProvider.CONTENT_URI_ATTENDEES, "event_id = ? ",
                                        new String[]{String.valueOf(existing_event_id)});

                                // A key that is missing or null is skipped. A profile that appears
                                // in both arrays gets two attendee rows.
                                for (String key : keys) {
                                    if (!obj.isNull(key)) {
                                        JSONArray guests = obj.getJSONArray(key);

                                        for (int g = 0; g < guests.length(); g++) {
                                            JSONObject guest = guests.getJSONObject(g);

                                            // The guest must carry an id
                                            guest.getString("id");
                                            // Each guest is resolved by phone number in the same
                                            // way as the admin, creating a profile when none
                                            // exists.
                                            String number = guest.getString("number");
                                            long local_attendee_id = DataLinkerService.localProfileIdByNumber(context, number);
                                            if (local_attendee_id == 0) {
                                                local_attendee_id = createUser(guest);
                                            } else {
                                                // Refresh picture and server id of the existing profile
                                                updateUser(guest, number);
                                            }

                                            // To insert into attendee list
                                            if (local_attendee_id != 0) {
                                                // Rows are written only for a non-zero local profile
                                                // id. The server's status string is stored as
                                                // confirmed.
                                                ContentValues guestValues = new ContentValues();
                                                guestValues.put("event_id", existing_event_id);
                                                guestValues.put("user_id", local_attendee_id);
                                                guestValues.put("confirmed", guest.getString("status"));

                                                context.getContentResolver().insert(DataProvider.CONTENT_URI_ATTENDEES, guestValues);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Creates a offer from server
     *
     * @param obj offer object from server
     * @return local offer id
     */
    private long createOffer(JSONObject obj) {
        // Builds the same offer columns as the offer exchange, without event_id. creator comes
        // from a nested "business" object, and the owner profile and the business are created when
        // they are not yet stored.
        long offer_id = 0;

        try {
            ContentValues cv = new ContentValues();
            cv.put("offer_id", obj.getString("id"));
            cv.put("title", obj.getString("title"));
            cv.put("type", obj.getString("type"));
            cv.put("start_time", obj.getString("start_time"));
            cv.put("end_time", obj.getString("end_time"));
            cv.put("discount_percent", obj.getString("discount_percentage"));
            cv.put("discount_amount", obj.getString("discount_amount"));
            cv.put("additional", obj.getString("additional"));
            cv.put("description", obj.getString("description"));
            cv.put("picture", obj.getString("picture"));
            cv.put("limited", obj.getString("is_limited"));
            cv.put("user", obj.getString("users"));
            cv.put("criteria", obj.getString("criteria"));
            cv.put("coupon_required", obj.getString("coupon_required"));
            cv.put("type", obj.getString("type"));
            cv.put("expired", obj.getString("expired"));

            // creator stays 0 when the offer has no business object or the business id is 0.
            long creator = 0;
            if (!obj.isNull("business")) {
                JSONObject business = obj.getJSONObject("business");
                JSONObject owner = business.getJSONObject("owner");
                // The owner must carry an id
                owner.getString("id");
                String number = owner.getString("number");

                long local_creator = DataLinkerService.localProfileIdByNumber(context, number);
                // An owner profile that already exists is not refreshed here, unlike in the event
                // exchange.
                if (local_creator == 0) {
                    local_creator = createUser(owner);
                }

                long server_business_id = business.getInt("business_id");
                if (server_business_id != 0) {
                    creator = DataLinkerService.getLocalBusinessId(context, String.valueOf(server_business_id));
                    if (creator == 0) {
                        creator = createBusiness(business, local_creator);
                    }
                }
            }

            cv.put("creator", creator);
            // The return value is the local row id. After an insert it is read back with
            // getLocalOfferId rather than parsed from the returned URI.
            offer_id = getLocalOfferId(obj.getString("id"));
            if (offer_id == 0) {
                context.getContentResolver().insert(DataProvider.CONTENT_URI_OFFERS, cv);
                offer_id = getLocalOfferId(obj.getString("id"));

            } else {
                context.getContentResolver().update(DataProvider.CONTENT_URI_OFFERS, cv,
                        "offer_id = ? ", new String[]{obj.getString("id")});
            }


        } catch (JSONException e) {
            // A JSONException skips the write entirely, and the method then returns 0, or the id
            // found before the failure.
            e.printStackTrace();
        }

        return offer_id;
    }


    /**
     * Sync restaurants & populate to the database
     *
     * @param city city of the active user
     */
    public void syncRestaurants(String city) {

        // The body carries only the city. If put throws, an empty object is sent.
        JSONObject object = new JSONObject();
        try {
            object.put("city", city);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.POST, "https://api.sync-host.example/api/restaurants", object, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(final JSONObject jsonObject) {
                        coreBusinessObjectExchange(jsonObject);
                        Log.d("RestaurantsResponse: ", jsonObject.toString());
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                coreBusinessObjectExchange(jsonObject);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                // Sent after every successful response, whether or not any
                                // business was added.
                                Intent intent = new Intent("com.webeasts.fuga.BUSINESS_SYNCED");
                                context.sendBroadcast(intent);
                            }
                        }.execute();
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("RestaurantsError: ", error.toString());
                    }
                });

        RequestQueue queue = Common.getRequestQueue(context);
        // No retry policy is set, so Volley's defaults apply.
        queue.add(jsonObjectRequest);
    }

    /**
     * Expects a "result" array. Each item with a non-zero business_id that is not yet stored gets
     * its owner profile resolved or created, and then a business row. Businesses that are already
     * stored are left unchanged. A JSONException stops the remaining items.
     */
    private void coreBusinessObjectExchange(JSONObject jsonObject) {

        try {
            JSONArray jsonArray = jsonObject.getJSONArray("result");

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject obj = jsonArray.getJSONObject(i);
                // The literal string "null" maps to 0, so an item with business_id "null" is
                // skipped. Any other value must parse as a long.
                long business_id = obj.getString("business_id").equalsIgnoreCase("null") ? 0 : Long.parseLong(obj.getString("business_id"));
                if (business_id != 0 && DataLinkerService.getLocalBusinessId(context, String.valueOf(business_id)) == 0) {
                    JSONObject adminJObj = obj.getJSONObject("owner");
                    // The owner must carry an id
                    adminJObj.getString("id");
                    String adminNumber = adminJObj.getString("number");

                    // Id of user table in local database
                    long local_profile_id = DataLinkerService.localProfileIdByNumber(context, adminNumber);

                    // If user not exist then creating user and it returns the id of user got created
                    if (local_profile_id == 0) {
                        local_profile_id = createUser(adminJObj);
                    }

                    // The new local business id is not needed here, so the return value is
                    // dropped.
                    createBusiness(obj, local_profile_id);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /***
     * Create a business entry and returns that created id in local database
     *
     * @param obj              business details from server
     * @param local_admin_key admin id in local database
     * @return business id of created business
     */
    public long createBusiness(JSONObject obj, long local_admin_key) {

        // Stores the server business id as given, and the owner as the local profile row id passed
        // in. The JSON "city" and "timing" fields go into the area and opening columns.
        ContentValues cv = new ContentValues();
        try {
            cv.put("name", obj.getString("name"));
            cv.put("address", obj.getString("address"));
            cv.put("business_id", obj.getString("business_id"));
            cv.put("owner", local_admin_key);
            cv.put("logo", obj.getString("logo"));
            cv.put("area", obj.getString("city"));
            cv.put("opening", obj.getString("timing"));
            cv.put("latitude", obj.getString("latitude"));
            cv.put("longitude", obj.getString("longitude"));


        } catch (JSONException e) {
            // If a field is missing, the exception is only printed and the columns gathered before
            // it are still inserted.
            e.printStackTrace();
        }

        // Returns the local row id parsed from the URI that the provider returns for the insert.
        return ContentUris.parseId(context.getContentResolver().insert(DataProvider.CONTENT_URI_BUSINESS, cv));

    }

    /**
     * @param admin user details which needs to be insert to database
     * @return user id of inserted one
     */
    public long createUser(JSONObject admin) {
        // The name falls back to the phone number when it is empty. For example, a name of "" and
        // a number of "12345" store "12345" in both the name and phone columns.
        ContentValues adminContentValue = new ContentValues();
        try {
            String name = admin.getString("name");
            String phone = admin.getString("number");

            adminContentValue.put("name", name.length() == 0 ? phone : name);
            adminContentValue.put("phone", phone);
            adminContentValue.put("picture", admin.getString("photo"));
            // user_id keeps the server id, while the returned value is the local row id.
            adminContentValue.put("user_id", admin.getString("id"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // As in createBusiness, a JSONException still leads to an insert of whatever columns were
        // set before it.
        return ContentUris.parseId(context.getContentResolver().insert(DataProvider.CONTENT_URI_PROFILE, adminContentValue));
    }

    public void updateUser(JSONObject admin, String number) {
        // Only the picture and the server user_id are overwritten. The name and phone stay as they
        // are.
        ContentValues adminContentValue = new ContentValues();
        try {
            adminContentValue.put("picture", admin.getString("photo"));
            adminContentValue.put("user_id", admin.getString("id"));


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Matches on the phone column, so every profile row with that number is updated.
        context.getContentResolver().update(DataProvider.CONTENT_URI_PROFILE,
                adminContentValue, "phone = ? ",
                new String[]{number});
    }

    /**
     * Start syncing contacts with phone contact list
     */
    public void syncContacts() {
        // Starts a new task each time. The work runs on a background thread and ends with the
        // CONTACT_SYNCED broadcast.
        new SyncContacts().execute();
    }


    /**
     * Sync contacts with phone contact list
     */
    class SyncContacts extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Columns are read by name further down, so the index comments only mirror this order.
            final String[] PHONE_PROJECTION = new String[]{
                    ContactsContract.CommonDataKinds.Phone._ID, // 0
                    ContactsContract.CommonDataKinds.Phone.TYPE, // 1
                    ContactsContract.CommonDataKinds.Phone.LABEL, // 2
                    ContactsContract.CommonDataKinds.Phone.NUMBER, // 3
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME // 4
            };

            // data1 is the column behind Phone.NUMBER, so phone rows without a number are skipped.
            String phoneSelection = "data1 NOT NULL";

            Cursor cursor = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONE_PROJECTION, phoneSelection,
                    null,
                    null);

            if (cursor != null) {

                while (cursor.moveToNext()) {
                    String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    // Numbers are normalised with Utils.formatToNational before matching, so
                    // profiles are keyed on that form. Rows whose formatted number is empty are
                    // skipped.
                    number = Utils.formatToNational(number);

                    if (!number.equalsIgnoreCase("")) {

                        ContentValues values = new ContentValues();
                        values.put("name", name);
                        values.put("phone", number);
                        // is_local set to "1" marks the profile as coming from the phone's
                        // contacts.
                        values.put("is_local", "1");

                        // count stays 0 when the cursor is null or empty. That leads to an insert,
                        // and any other value leads to an update.
                        int count = 0;

                        Cursor numberCursor = context.getContentResolver().query(DataProvider.CONTENT_URI_PROFILE,
                                new String[]{"_id"},
                                "phone = ? ",
                                new String[]{number},
                                null);
                        if (numberCursor != null) {
                            if (numberCursor.moveToFirst()) {
                                count = numberCursor.getCount();
                            }
                            numberCursor.close();
                        }
                        if (count == 0) {

                            context.getContentResolver().insert(DataProvider.CONTENT_URI_PROFILE, values);
                            Log.d(TAG, "Created: name : " + name + " number : " + number);
                        } else {
                            // Updates every profile with this number and replaces its name with
                            // the contact name. When several contacts share a number, the last one
                            // read sets the name.
                            context.getContentResolver().update(DataProvider.CONTENT_URI_PROFILE, values,
                                    "phone = ? ", new String[]{number});
                            Log.d(TAG, "Updated: name : " + name + " number : " + number);
                        }
                    }
                }

                cursor.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Sending 'broadcast contact sync' to the receivers
            Intent intent = new Intent("com.webeasts.fuga.CONTACT_SYNCED");
            // Sent after the loop even when the contacts query returned null, so receivers are
            // told in every case.
            context.sendBroadcast(intent);
        }
    }

    /**
     * @param user_id   user_id of the active user
     * @param latitude  latitude of location
     * @param longitude longitude of location
     * @param knownTime the time that, this latitude &longitude received
     */
    public void updateLocation(int user_id, double latitude, double longitude, String knownTime) {

        // Unlike the Gson-built bodies, latitude and longitude are sent as JSON numbers.
        // org.json's put throws for NaN or infinite doubles, and the fields after that point are
        // then left out.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", user_id);
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
            jsonObject.put("known_time", knownTime);
            Log.d("LocationObject", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Request a JSON response from the provided URL.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.POST, "https://api.sync-host.example/api/updatelocation", jsonObject, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // The response is only logged. Nothing is stored and no listener or
                        // broadcast is notified.
                        Log.d("LocationResponse", jsonObject.toString());

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("LocationError: ", error.toString());
                    }
                });

        RequestQueue requestQueue = Common.getRequestQueue(context);
        // No retry policy is set, so Volley's default timeout and retries apply.
        requestQueue.add(jsonObjectRequest);
    }
}
