/*
 * Shows a chat screen for either a group chat tied to an event or a one-to-one chat tied to an
 * offer or an event counterpart. It reads ids and the chat type from the launching intent, then
 * looks up the event, counterpart and offer through DataLinkerService. The send button starts
 * disabled and is enabled when a registration broadcast reports status 1. Tapping it posts the
 * text to the server on a background task and stores it locally as an outgoing message. The hosted
 * fragment and contact dialog read the chat's state through the listener getters at the end.
 */
package com.telrovik.fuga.messaging;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.telrovik.fuga.R;
import com.telrovik.fuga.activity.FugaBaseActivity;
import com.telrovik.fuga.activity.UserHomeViewPagerActivity;
import com.telrovik.fuga.business.BusinessHomeActivity;
import com.telrovik.fuga.messaging.client.GcmUtil;
import com.telrovik.fuga.messaging.client.ServerUtilities;
import com.telrovik.fuga.model.Event;
import com.telrovik.fuga.model.Offer;
import com.telrovik.fuga.model.User;
import com.telrovik.fuga.service.DataLinkerService;
import com.telrovik.fuga.utils.FugaDialog;
import com.telrovik.fuga.utils.Utils;
import com.telrovik.fuga.view.EditMessage;

/**
 * Serves as the callback host for MessagesFragment and EditContactDialog, and handles clicks on
 * its own send button.
 */
public class ChatActivity extends FugaBaseActivity implements MessagesFragment.OnFragmentInteractionListener, EditContactDialog.OnFragmentInteractionListener, View.OnClickListener {

    /**
     * When the intent has no id, the string "0" is what the lookups, the server call and the
     * stored message row receive.
     */
    private String eventId = "0";
    private String offerId = "0";
    private Event event;
    private User counterpart;
    /**
     * Taken from the intent as is; getStringExtra gives null when the extra is absent.
     */
    private String counterpartId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (getIntent().hasExtra("eventId")) {
            eventId = getIntent().getStringExtra("eventId");
        }

        // A missing type extra makes the screen a group chat.
        type = getIntent().getIntExtra("type", GROUP_CHAT);

        event = DataLinkerService.getEventByEventId(this, getUserIdString(), eventId);

        counterpartId = getIntent().getStringExtra("counterpart");
        counterpart = DataLinkerService.getUserByUserId(this, counterpartId);
        if (getIntent().hasExtra("offerId")) {
            offerId = getIntent().getStringExtra("offerId");
        }

        // The offer is looked up even when no offerId was passed, using the default "0".
        offer = DataLinkerService.getOfferByOfferId(this, offerId);

        msgEdit = (EditMessage) findViewById(R.id.msg_edit);
        sendBtn = (ImageButton) findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(this);
        // Stays disabled until the registration receiver gets status 1.
        sendBtn.setEnabled(false);

        // Group chats use the event title. Single chats prefer the offer title with the
        // counterpart as subtitle, and otherwise fall back to the event title.
        if (type == GROUP_CHAT) {
            if (event != null && actionBar != null) {
                actionBar.setTitle(event.getTitle());
            }

            actionBar.setSubtitle("Group Chat");
        } else {
            if (offer != null) {
                actionBar.setTitle(offer.getTitle());
                if (counterpart != null) {
                    actionBar.setSubtitle(counterpart.getName());
                }
            } else {
                if (event != null) {
                    actionBar.setTitle(event.getTitle());
                }
                // User type 0 shows the event host as subtitle; any other type shows the
                // counterpart. Each is left out when the event, its host or the counterpart is
                // missing.
                if (getUserType() == TYPE_USER) {
                    if (event != null && event.getHost() != null) {
                        actionBar.setSubtitle(event.getHost().getName());
                    }
                } else if (counterpart != null) {
                    actionBar.setSubtitle(counterpart.getName());
                }
            }
        }

        // The receiver registered here is unregistered in onDestroy, so the two calls must stay
        // paired.
        registerReceiver(registrationStatusReceiver, new IntentFilter("com.webeasts.fuga.REGISTER"));

        gcmUtil = new GcmUtil(getApplicationContext());

        // The send icon appears when typing starts and is cleared when the text is deleted.
        msgEdit.setKeyboardListener(new EditMessage.KeyboardListener() {
            @Override
            public void onTypingStarted() {
                sendBtn.setImageResource(R.drawable.ic_send_24dp);
            }

            @Override
            public void onTypingStopped() {

            }

            @Override
            public void onTextDeleted() {
                sendBtn.setImageResource(0);
            }

            @Override
            public boolean onEnterPressed() {
                // Returning false leaves the Enter key to the field's default handling instead of
                // sending.
                return false;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // The up arrow only finishes this activity; it does not start a parent screen.
            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Values of the "type" extra. They are also sent to the server and stored with each message.
     */
    public static final int SINGLE_CHAT = 0;
    public static final int GROUP_CHAT = 1;

    private Offer offer;
    private int type;

    private ImageButton sendBtn;

    private EditMessage msgEdit;

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.send_btn:
                // The network check comes first. With a connection but an empty field, nothing
                // happens.
                if (Utils.isNetworkAvailable(this)) {
                    if (msgEdit.length() > 0) {
                        send(msgEdit.getText().toString());
                        // The field is cleared as soon as the background send starts, whether or
                        // not the send later succeeds.
                        msgEdit.setText(null);
                    }
                } else {
                    FugaDialog.showNoInternetConnectionDialog(this);
                }

                break;
        }

    }

    private GcmUtil gcmUtil;

    @Override
    public void onEditContact(String name) {
    }

    /**
     * Runs the server call and the local insert off the main thread. It returns an empty string on
     * success or an error text, which onPostExecute shows as a toast.
     */
    private void send(final String txt) {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    // The recipient is the eventId for a group chat and the counterpartId for a
                    // single chat.
                    ServerUtilities.send(txt, String.valueOf(type == GROUP_CHAT ? eventId : counterpartId), type, eventId, offerId);
                    // The row is built only after the server call returns without throwing, so a
                    // failed send is never stored locally.
                    ContentValues values = new ContentValues();
                    values.put("type", type);
                    values.put("message", txt);
                    values.put("event_id", eventId);
                    values.put("offer_id", offerId);
                    // This mirrors the recipient passed to the server, so a group message is filed
                    // under its eventId.
                    values.put("counterpart", type == GROUP_CHAT ? eventId : counterpartId);
                    values.put("message_type", DataProvider.MessageType.OUTGOING.ordinal());
                    getContentResolver().insert(DataProvider.CONTENT_URI_MESSAGES, values);
                } catch (Exception ex) {
                    msg = "Message could not be sent";
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // An empty string means both steps completed, so no toast is shown.
                if (!TextUtils.isEmpty(msg)) {
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                }
            }
        }.execute(null, null, null);
    }

    private BroadcastReceiver registrationStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if ("com.webeasts.fuga.REGISTER".equals(intent.getAction())) {
                    // A missing status extra reads as 100 and falls to the default branch. Only
                    // status 1 changes anything, by enabling the send button.
                    switch (intent.getIntExtra("status", 100)) {
                        case 1:
                            if (getSupportActionBar() != null) {
                            }
                            sendBtn.setEnabled(true);
                            break;

                        case 0:
                            if (getSupportActionBar() != null) {
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    };

    @Override
    protected void onPause() {
        ContentValues values = new ContentValues(1);
        values.put("count", 0);
        if (eventId != null) {

        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate and releases gcmUtil before the activity goes
        // away.
        unregisterReceiver(registrationStatusReceiver);
        gcmUtil.cleanup();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // When the chat was opened from a notification, the home screen for the user's type is
        // started with CLEAR_TOP before this activity finishes. Back then lands on that home
        // screen.
        if (getIntent().hasExtra("fromNotification")) {
            Intent intent;
            // Business users go to BusinessHomeActivity; all other user types go to
            // UserHomeViewPagerActivity.
            if(getUserType() == TYPE_BUSINESS) {
                intent = new Intent(this, BusinessHomeActivity.class);
            } else {
                intent = new Intent(this, UserHomeViewPagerActivity.class);
            }
            intent.putExtra("fromNotification", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        super.onBackPressed();
    }

    /**
     * These getters return the values captured in onCreate. Each lookup result may be null when
     * nothing matched the id.
     */
    @Override
    public Event getEvent() {
        return event;
    }

    @Override
    public User getCounterpart() {
        return counterpart;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public Offer getOffer() {
        return offer;
    }
}
