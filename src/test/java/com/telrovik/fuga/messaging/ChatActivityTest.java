/*
 * Tests ChatActivity under Robolectric, with a Backend started for each test, user 101 signed in,
 * events and offers synced, and two incoming messages stored before each test. Helpers open a
 * thread and wait until its send button is enabled, read the message texts once the list has the
 * expected row count, and type and send a message. The tests check what a send leaves in the
 * backend, the list and the messages table, the title for threads whose event or counterpart is
 * not stored here, the time shown, and that empty text or no network sends nothing.
 */
package com.telrovik.fuga.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telrovik.fuga.R;
import com.telrovik.fuga.TestSupport;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    private Backend b;
    private Application app;
    /**
     * The activity under test; shown and type work on whatever instance this field holds, so each
     * test assigns it from open first.
     */
    private ChatActivity chat;

    /** User 101 with the events and offers synced, and one stored message in each of two threads of event 121. */
    @Before
    public void setUp() {
        b = Backend.start();
        app = RuntimeEnvironment.getApplication();
        TestSupport.signIn(101);
        Synchronize sync = new Synchronize(app);
        sync.syncEvents();
        sync.syncOffers();
        // Both syncs finish asynchronously. Waiting for at least two broadcasts whose action ends
        // in _SYNCED means their rows are stored before the messages are added and before any
        // thread is opened.
        TestSupport.await(() -> shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.getAction().endsWith("_SYNCED")).count() >= 2);
        // The single message carries offer 132 and the group message carries offer "0", both for
        // event 121 and counterpart 102, matching the extras the tests open their threads with.
        store(ChatActivity.SINGLE_CHAT, "132", "Is eight fine for the deal?");
        store(ChatActivity.GROUP_CHAT, "0", "Who brings the cake?");
    }

    @After
    public void tearDown() {
        b.stop();
    }

    /**
     * Inserts an incoming message row through the content provider. type is SINGLE_CHAT or
     * GROUP_CHAT, and offerId is "0" when the message belongs to no offer.
     */
    private void store(int type, String offerId, String message) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("message_type", DataProvider.MessageType.INCOMING.ordinal());
        values.put("event_id", "121");
        values.put("offer_id", offerId);
        values.put("counterpart", "102");
        values.put("message", message);
        app.getContentResolver().insert(DataProvider.CONTENT_URI_MESSAGES, values);
    }

    /** Opens a thread with the extras its callers put (the event screen's group chat, the offer list's chat). */
    private ChatActivity open(int type, String eventId, String offerId, String counterpart) {
        Intent intent = new Intent(app, ChatActivity.class).putExtra("eventId", eventId).putExtra("offerId", offerId)
                .putExtra("counterpart", counterpart).putExtra("type", type);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // enabled once the device is registered with the chat server
        TestSupport.await(() -> chat.findViewById(R.id.send_btn).isEnabled());
        return chat;
    }

    /** The message texts the thread shows, once the list has as many rows as expected. */
    private List<String> shown(int count) {
        ListView list = ((ListFragment) chat.getSupportFragmentManager().findFragmentByTag("messages")).getListView();
        // Rows arrive asynchronously, so the adapter count is awaited; for example, shown(2) after
        // a send returns only once the sent message is in the adapter.
        TestSupport.await(() -> list.getAdapter().getCount() == count);
        View decor = chat.getWindow().getDecorView();
        // A ListView creates child views only when it is laid out, so the window is measured and
        // laid out at a fixed 1080 by 1920 before the children are read.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        List<String> texts = new ArrayList<>();
        // getChildCount counts only the rows laid out on screen, which covers the one or two rows
        // these tests expect.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.message_body)).getText().toString());
        }
        return texts;
    }

    private void type(String text) {
        ((EditText) chat.findViewById(R.id.msg_edit)).setText(text);
        chat.findViewById(R.id.send_btn).performClick();
    }

    @Test
    public void offerThreadSendsToTheMerchantAndStoresTheMessage() throws Exception {
        chat = open(ChatActivity.SINGLE_CHAT, "0", "132", "102");
        assertEquals("[Is eight fine for the deal?]", shown(1).toString());

        type("Make it half past eight");
        // The send reaches the backend asynchronously, so the checks wait until a call to
        // /api/send has been recorded.
        TestSupport.await(() -> b.last("/api/send") != null);
        JSONObject sent = b.state.messages.get(0);
        // The fields tie the message to the intent and the signed-in user: to is the counterpart
        // 102, offer_id is the offerId 132, and from is user 101.
        assertEquals("Make it half past eight", sent.getString("message"));
        assertEquals("102", sent.getString("to"));
        assertEquals(132, sent.getLong("offer_id"));
        assertEquals(101, sent.getLong("from"));

        // The sent text is appended after the stored one. A row with that text and message_type 1
        // is stored with counterpart 102.
        assertEquals("[Is eight fine for the deal?, Make it half past eight]", shown(2).toString());
        Cursor row = app.getContentResolver().query(DataProvider.CONTENT_URI_MESSAGES, null,
                "message = ? and message_type = ?", new String[]{"Make it half past eight", "1"}, null);
        assertTrue(row.moveToFirst());
        assertEquals("102", row.getString(row.getColumnIndex("counterpart")));
        row.close();
    }

    /** A single thread without an offer, as a message push opens it, with parts of it not stored here. */
    @Test
    public void singleThreadOpensWithoutItsEventHostOrCounterpart() {
        chat = open(ChatActivity.SINGLE_CHAT, "999", "0", "102");
        assertFalse(chat.isFinishing());
        // an event without a business venue
        chat = open(ChatActivity.SINGLE_CHAT, "122", "0", "102");
        assertEquals(DataLinkerService.getEventByEventId(app, "101", "122").getTitle(), chat.getSupportActionBar().getTitle());
        // a business owner, from someone not stored here
        TestSupport.signIn(102);
        chat = open(ChatActivity.SINGLE_CHAT, "121", "0", "150");
        assertEquals(DataLinkerService.getEventByEventId(app, "102", "121").getTitle(), chat.getSupportActionBar().getTitle());
    }

    /** The tests run in Asia/Kolkata (pom.xml), as on a device away from UTC. */
    @Test
    public void messageTimeIsReadAsUtcAndShownInTheDeviceZone() {
        // 01:00 today on the device is 19:30 yesterday in UTC, as the provider stores it
        Calendar oneAm = Calendar.getInstance();
        // Only the hour and minute are set. Seconds and milliseconds keep their current values,
        // and the UTC string keeps the seconds, so the row and the expected text name the same
        // second.
        oneAm.set(Calendar.HOUR_OF_DAY, 1);
        oneAm.set(Calendar.MINUTE, 0);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        ContentValues time = new ContentValues();
        time.put("time", utc.format(oneAm.getTime()));
        app.getContentResolver().update(DataProvider.CONTENT_URI_MESSAGES, time, "message = ?", new String[]{"Who brings the cake?"});

        chat = open(ChatActivity.GROUP_CHAT, "121", "0", "121");
        // Called only for its wait and layout, so that the first row's date view exists when it is
        // read below.
        shown(1);
        ListView list = ((ListFragment) chat.getSupportFragmentManager().findFragmentByTag("messages")).getListView();
        // The expected text is the same instant in the default time style and the device zone. If
        // the stored string were read as local time, the UTC clock time would show instead.
        assertEquals(DateFormat.getTimeInstance().format(oneAm.getTime()),
                ((TextView) list.getChildAt(0).findViewById(R.id.date)).getText().toString());
    }

    @Test
    public void groupThreadIgnoresEmptyTextAndNeedsNetwork() {
        chat = open(ChatActivity.GROUP_CHAT, "121", "0", "121");
        assertEquals("[Who brings the cake?]", shown(1).toString());

        type("");
        // Nothing is expected to happen, so there is no event to wait for, and the await gets a
        // condition that already holds.
        TestSupport.await(() -> true);
        assertNull(b.last("/api/send"));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type("See you all at nine");
        TestSupport.await(() -> true);
        // With no network, send shows an alert dialog and no /api/send call is recorded.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(b.last("/api/send"));
    }
}
