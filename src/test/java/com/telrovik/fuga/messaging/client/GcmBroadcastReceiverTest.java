/*
 * Tests the push receiver by sending the ordered RECEIVE broadcast a push arrives as, with a JSON
 * payload whose type is a PushType ordinal. Chat pushes must store an incoming message and post a
 * notification that opens the matching ChatActivity thread. Event, invite and offer pushes must
 * start sync service actions and post a notification that opens a home tab. Error, deleted and
 * unknown-type pushes must do nothing; the helpers clear what they read, so each check sees only
 * the last push.
 */
package com.telrovik.fuga.messaging.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.telrovik.fuga.TestSupport;
import com.telrovik.fuga.activity.UserHomeViewPagerActivity;
import com.telrovik.fuga.messaging.ChatActivity;
import com.telrovik.fuga.messaging.DataProvider;
import com.telrovik.fuga.service.DataLinkerService;
import com.telrovik.fuga.sync.Synchronize;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class GcmBroadcastReceiverTest {

    private Backend b;
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        b = Backend.start();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.signIn(101);
    }

    @After
    public void tearDown() {
        b.stop();
    }

    /** Delivers a push as GCM does, an ordered broadcast to the manifest's receiver. */
    private void push(String messageType, JSONObject payload) {
        // The payload travels as a JSON string in the notification message extra, next to a fixed
        // title and body.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("gcm.notification.title", "Fuga").putExtra("gcm.notification.body", "Something new")
                .putExtra("gcm.notification.message", payload.toString());
        // A null messageType leaves the extra out, which is how every regular push in these tests
        // is sent.
        if (messageType != null) intent.putExtra("message_type", messageType);
        app.sendOrderedBroadcast(intent, null);
        TestSupport.await(() -> true);
    }

    private static JSONObject payload(PushType type) throws Exception {
        // Every payload is from 102 to 101 about event 121 and offer 132. Tests overwrite single
        // fields with put, such as the group message text or an out-of-range type.
        return new JSONObject().put("from", "102").put("to", "101").put("message", "Table for eight is ready")
                .put("type", type.ordinal()).put("event_id", "121").put("offer_id", "132");
    }

    /** The intent of the only notification, which is then cleared. */
    private Intent notified() {
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        // Exactly one notification must be showing. cancelAll afterwards lets the next call make
        // the same check for the next push.
        assertEquals(1, all.size());
        Intent intent = shadowOf(all.get(0).contentIntent).getSavedIntent();
        notifications.cancelAll();
        return intent;
    }

    private List<String> startedSyncs() {
        List<String> actions = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so the list holds the services
        // started since the last drain, in start order.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) actions.add(i.getAction());
        return actions;
    }

    /**
     * type is the chat type as a string: "0" for single and "1" for group in these tests. The
     * cursor is moved to its first row, and the caller closes it.
     */
    private Cursor message(String type) {
        Cursor c = app.getContentResolver().query(DataProvider.CONTENT_URI_MESSAGES, null, "type = ? and message_type = ?",
                new String[]{type, "" + DataProvider.MessageType.INCOMING.ordinal()}, null);
        c.moveToFirst();
        return c;
    }

    @Test
    public void chatMessagesAreStoredAndOpenTheirThread() throws Exception {
        push(null, payload(PushType.SINGLE_MESSAGE));
        Cursor single = message("0");
        assertEquals("Table for eight is ready", single.getString(single.getColumnIndex("message")));
        assertEquals(132, single.getInt(single.getColumnIndex("offer_id")));
        single.close();
        // The PendingIntent is kept before notified() cancels it, to check later that a second
        // notification does not change what this one opens.
        PendingIntent singleThread = shadowOf(notifications).getAllNotifications().get(0).contentIntent;
        Intent intent = notified();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("132", intent.getStringExtra("offerId"));
        assertEquals(ChatActivity.SINGLE_CHAT, intent.getIntExtra("type", -1));

        new Synchronize(app).syncEvents();
        // The group push is sent only after the event sync has stored event 121 locally.
        TestSupport.await(() -> DataLinkerService.getLocalEventId(app, "121") != 0);
        push(null, payload(PushType.GROUP_MESSAGE).put("message", "Running late"));
        Cursor group = message("1");
        assertEquals("Running late", group.getString(group.getColumnIndex("message")));
        assertEquals(0, group.getInt(group.getColumnIndex("offer_id")));
        group.close();
        // the sender's message counter, the sender stored by the sync
        Cursor sender = app.getContentResolver().query(DataProvider.CONTENT_URI_PROFILE, new String[]{"count"},
                "user_id = ?", new String[]{"102"}, null);
        assertTrue(sender.moveToFirst());
        // The counter reads 1 after this one group message.
        assertEquals(1, sender.getInt(0));
        sender.close();
        intent = notified();
        assertEquals("121", intent.getStringExtra("eventId"));
        assertEquals(ChatActivity.GROUP_CHAT, intent.getIntExtra("type", -1));
        // the older notification still opens the single thread
        assertEquals("132", shadowOf(singleThread).getSavedIntent().getStringExtra("offerId"));
        assertEquals(ChatActivity.SINGLE_CHAT, shadowOf(singleThread).getSavedIntent().getIntExtra("type", -1));

        // opened from the notification, back leads to the home
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // Activities started during setup are cleared, so the next started activity is the one
        // that back starts.
        shadowOf(app).clearNextStartedActivities();
        chat.onBackPressed();
        assertEquals(UserHomeViewPagerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eventAndOfferPushesSyncAndOpenTheirTab() throws Exception {
        for (PushType type : new PushType[]{PushType.NEW_INVITE, PushType.NEW_EVENT}) {
            push(null, payload(type));
            // Each of these push types starts the events sync and then the discover sync, and its
            // notification opens tab 1. Both helpers empty their queues, so the second pass sees
            // only its own push.
            assertEquals("[fuga.action.SYNC_EVENTS, fuga.action.SYNC_DISCOVERS]", startedSyncs().toString());
            assertEquals(1, notified().getIntExtra("navigateTo", -1));
        }
        push(null, payload(PushType.OPEN_OFFER));
        // the businesses first, the offers once they are stored
        assertEquals("[fuga.action.SYNC_BUSINESS]", startedSyncs().toString());
        // An offer push opens tab 0.
        assertEquals(0, notified().getIntExtra("navigateTo", -1));
    }

    @Test
    public void sendErrorsAndDeletedMessagesAreIgnored() throws Exception {
        push(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR, payload(PushType.SINGLE_MESSAGE));
        push(GoogleCloudMessaging.MESSAGE_TYPE_DELETED, payload(PushType.NEW_INVITE));
        // a push type newer than the app's
        push(null, payload(PushType.SINGLE_MESSAGE).put("type", PushType.values().length));

        // None of the three pushes stores a message, posts a notification or starts a service.
        assertEquals(0, message("0").getCount());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
