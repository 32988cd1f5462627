package com.telrovik.fuga.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.telrovik.fuga.R;
import com.telrovik.fuga.messaging.ChatActivity;
import com.telrovik.fuga.model.Event;
import com.telrovik.fuga.service.DataLinkerService;
import com.telrovik.fuga.utils.Utils;

/**
 * Shows one stored event, started with its local row id as "_id". The admin of an event that has
 * not passed can change its venue; everyone can open the event's group chat.
 */
public class NewEventActivity extends FugaBaseActivity {

    private Event event;
    private TextView title, date, venue, description, ratio, status;

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadEvent();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_details);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        title = (TextView) findViewById(R.id.title);
        date = (TextView) findViewById(R.id.date);
        venue = (TextView) findViewById(R.id.venue);
        description = (TextView) findViewById(R.id.description);
        ratio = (TextView) findViewById(R.id.ratio);
        status = (TextView) findViewById(R.id.status);
        loadEvent();
    }

    private void loadEvent() {
        event = DataLinkerService.getEventById(this, getUserIdString(), getIntent().getStringExtra("_id"));
        title.setText(event.getTitle());
        date.setText(getString(R.string.title_event_date, Utils.absoluteTime(event.getTime()), Utils.absoluteDate(event.getTime())));
        if (event.isEventOnRegisteredBusiness()) {
            venue.setText(event.getHost().getName() + ", " + event.getHost().getAddress());
        } else {
            venue.setText(event.getVenue());
        }
        description.setText(event.getDescription());
        ratio.setText(getString(R.string.title_event_attendees, event.goingAttendees(), event.allAttendees()));
        Event.Indicator indicator = event.getIndicator();
        if (indicator != null) {
            status.setText(indicator.getStatus());
            status.setCompoundDrawablesWithIntrinsicBounds(indicator.getDrawable(), 0, 0, 0);
        } else {
            status.setText(R.string.title_open_event);
            status.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_event_details, menu);
        menu.findItem(R.id.action_change_venue).setVisible(event.areYouAdmin() && !event.isPassed());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_change_venue) {
            Intent intent = new Intent(this, ChangeVenueActivity.class);
            intent.putExtra("event_id", event.getEventId());
            startActivity(intent);
        } else if (item.getItemId() == R.id.action_group_chat) {
            // ChatActivity looks the counterpart up, so the group thread passes its event id.
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("eventId", event.getEventId());
            intent.putExtra("counterpart", event.getEventId());
            intent.putExtra("type", ChatActivity.GROUP_CHAT);
            startActivity(intent);
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerReceiver(receiver, new IntentFilter("com.webeasts.fuga.EVENT_SYNCED"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(receiver);
    }
}
