/*
 * Handles each incoming GCM push while holding a partial wake lock, parsing the
 * "gcm.notification.message" extra as JSON and branching on its PushType ordinal. Invite, request
 * and event pushes start event and discover syncs; offer pushes start an offer sync after the
 * businesses are synced; single and group chat pushes are stored as incoming rows in the messages
 * provider. If Common.isNotify() allows it, the push then becomes a status-bar notification whose
 * tap opens the matching screen. The context field is set at the start of onReceive and read by
 * every helper, so the helpers are valid only during that call.
 */
package com.telrovik.fuga.messaging.client;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.telrovik.fuga.R;
import com.telrovik.fuga.activity.FugaBaseActivity;
import com.telrovik.fuga.activity.UserHomeViewPagerActivity;
import com.telrovik.fuga.business.BusinessHomeActivity;
import com.telrovik.fuga.messaging.ChatActivity;
import com.telrovik.fuga.messaging.Common;
import com.telrovik.fuga.messaging.DataProvider;
import com.telrovik.fuga.service.FugaSyncService;

import java.util.Random;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for GCM push messages. Stores incoming chat messages, triggers event and offer
 * syncs and posts a notification in the device's status bar.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "GcmBroadcastReceiver";
    /**
     * Set at the start of each onReceive; every helper, including the preference getters, reads
     * it.
     */
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;

        PowerManager mPowerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running while the push is parsed and stored; the
        // finally block releases it on every path, including when an exception escapes.
        PowerManager.WakeLock mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GcmBroadcastReceiver");
        mWakeLock.acquire();
        try {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            String messageType = gcm.getMessageType(intent);
            // Send-error and deleted-message events are ignored, yet they still reach
            // setResultCode below.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType) ||
                    GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

            } else {
                String msg = intent.getStringExtra("gcm.notification.message");
                String title = intent.getStringExtra("gcm.notification.title");
                String body = intent.getStringExtra("gcm.notification.body");
                msg = intent.getStringExtra("gcm.notification.message");

                try {
                    // The JSON body must carry from, to, message and type; a missing key throws
                    // JSONException, and the push is then dropped with no notification.
                    JSONObject obj = new JSONObject(msg);
                    Log.d(TAG, obj.toString());

                    String from = obj.getString("from");
                    String to = obj.getString("to");
                    String message = obj.getString("message");
                    // "type" is a PushType ordinal; a value outside the enum throws
                    // ArrayIndexOutOfBoundsException, and the push is dropped like an unparseable
                    // one.
                    PushType type = PushType.values()[obj.getInt("type")];

                    // Event-related pushes set navigateTo to 1 and offer pushes set it to 0; chat
                    // pushes instead open ChatActivity with the conversation's keys.
                    switch (type) {
                        // Invites always open the user home screen, whatever the stored user type.
                        case NEW_INVITE:

                            triggerEventSyncs();

                            if (Common.isNotify()) {
                                Intent intentT = new Intent(context, UserHomeViewPagerActivity.class);
                                intentT.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intentT.putExtra("navigateTo", 1);
                                sendNotification(title, body, intentT, true);
                            }
                            break;

                        case REQUEST_MAY_BE:
                        case REQUEST_CONFIRMED:
                        case REQUEST_DECLINED:
                        case NEW_REQUEST:
                        case NEW_EVENT:
                            triggerEventSyncs();

                            if (Common.isNotify()) {

                                Intent intentT;

                                // Business accounts go to the business home screen and every other
                                // user type goes to the user home screen.
                                if(getUserType() == FugaBaseActivity.TYPE_BUSINESS)
                                    intentT = new Intent(context, BusinessHomeActivity.class);
                                else
                                    intentT = new Intent(context, UserHomeViewPagerActivity.class);

                                intentT.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intentT.putExtra("navigateTo", 1);
                                sendNotification(title, body, intentT, true);
                            }
                            break;

                        // A single message carries both ids; the receiver stores them as they are,
                        // so the chat query can match either by offer_id or, when offer_id is "0",
                        // by event_id.
                        case SINGLE_MESSAGE: {
                            String eventId = obj.getString("event_id");
                            String offerId = obj.getString("offer_id");

                            // The row is stored before the notification is built, so ChatActivity
                            // opened from the notification already finds it.
                            createMessage(from, message, eventId, offerId, type);


                            if (Common.isNotify()) {
                                Intent intentT = new Intent(context, ChatActivity.class);
                                intentT.putExtra("eventId",           eventId);
                                intentT.putExtra("offerId",           offerId);
                                intentT.putExtra("counterpart",          from);
                                intentT.putExtra("type",          type.ordinal());
                                intentT.putExtra("fromNotification", true);

                                sendNotification(title, body, intentT, true);
                            }
                        }
                        break;

                        case GROUP_MESSAGE: {
                            String eventId = obj.getString("event_id");
                            // Group messages have no offer; "0" is the same "no offer" value that
                            // MessagesFragment sends for a missing offer.
                            String offerId = "0";

                            createMessage(from, message, eventId, offerId, type);

                            if (Common.isNotify()) {

                                Intent intentT = new Intent(context, ChatActivity.class);
                                intentT.putExtra("eventId", eventId);
                                intentT.putExtra("offerId", offerId);
                                intentT.putExtra("counterpart", from);
                                intentT.putExtra("type", type.ordinal());
                                intentT.putExtra("fromNotification", true);

                                sendNotification(title, body, intentT, true);
                            }
                        }
                        break;
                        case OPEN_OFFER:
                        case TARGETED_OFFER:
                            // Offer pushes do not start the event syncs.
                            triggerOfferSyncs();

                            if (Common.isNotify()) {
                                Intent intentT;

                                if(getUserType() == FugaBaseActivity.TYPE_BUSINESS)
                                    intentT = new Intent(context, BusinessHomeActivity.class);
                                else
                                    intentT = new Intent(context, UserHomeViewPagerActivity.class);

                                intentT.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intentT.putExtra("navigateTo", 0);
                                sendNotification(title, body, intentT, true);
                            }
                            break;

                        default:
                            if (Common.isNotify()) {
                                sendNotification(title, body, null, false);
                            }
                            break;
                    }
                } catch (JSONException | ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
            // Reports success for every handled or dropped push.
            setResultCode(Activity.RESULT_OK);
        } finally {
            mWakeLock.release();
        }
    }

    /**
     * Starts two separate FugaSyncService requests, distinguished only by their action strings.
     */
    private void triggerEventSyncs() {
        Intent eventsSync = new Intent(context, FugaSyncService.class);
        eventsSync.setAction("fuga.action.SYNC_EVENTS");
        context.startService(eventsSync);

        Intent discoversSync = new Intent(context, FugaSyncService.class);
        discoversSync.setAction("fuga.action.SYNC_DISCOVERS");
        context.startService(discoversSync);
    }

    /**
     * A pushed offer may come from a business not stored yet, so the businesses are synced first.
     */
    private void triggerOfferSyncs() {
        UserHomeViewPagerActivity.startAfterBusinesses(context, "fuga.action.SYNC_OFFERS");
    }

    /**
     * Stores the push's ordinal as type, so group rows carry 1, the value MessagesFragment filters
     * on, and marks the row INCOMING so the adapter shows it with the received layout.
     */
    private void createMessage(String from, String message, String eventId, String offerId, PushType pushType) {
        ContentValues values = new ContentValues();

        values.put("type", pushType.ordinal());
        values.put("counterpart", from);
        values.put("event_id", eventId);
        values.put("offer_id", offerId);
        values.put("message", message);
        values.put("message_type", DataProvider.MessageType.INCOMING.ordinal());
        context.getContentResolver().insert(DataProvider.CONTENT_URI_MESSAGES, values);
    }

    /**
     * Posts a notification in the notification bar.
     */
    private void sendNotification(String title, String body, Intent intent, boolean launchApp) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        android.support.v4.app.NotificationCompat.Builder mBuilder = new android.support.v4.app.NotificationCompat.Builder(
                context);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(body);
        mBuilder.setAutoCancel(true);
        mBuilder.setSmallIcon(R.drawable.ic_logo);

        // Sound is set only when a ringtone URI string is configured; with an empty setting the
        // builder gets no sound.
        if (!TextUtils.isEmpty(Common.getRingtone())) {
            mBuilder.setSound(Uri.parse(Common.getRingtone()));
        }


        // A random id lets each push post a new notification instead of replacing an earlier one.
        int id = new Random().nextInt();
        // The id is also the request code, so each notification keeps its own intent's extras;
        // without launchApp no content intent is set and tapping opens nothing.
        if (launchApp) {
            // The id is the request code too, so each notification keeps its own intent's extras.
            PendingIntent pi = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pi);
        }

        mNotificationManager.notify(id, mBuilder.build());
    }

    public String getUserId() {
        // Preferences are read anew on each call; a missing user id defaults to "0".
        AppPreferences appPreferences = new AppPreferences(context);
        return appPreferences.getString("user_id", "0");
    }

    public int getUserType() {
        AppPreferences appPreferences = new AppPreferences(context);
        // 0 is returned when no user type is stored, and it is compared against
        // FugaBaseActivity.TYPE_BUSINESS.
        return appPreferences.getInt("user_type", 0);
    }

    public String getBusinessId() {
        AppPreferences appPreferences = new AppPreferences(context);
        return appPreferences.getString("business_id", "0");
    }

}
