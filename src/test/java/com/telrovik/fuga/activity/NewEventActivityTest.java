/*
 * Robolectric tests of NewEventActivity showing event 121, run against a Backend started and
 * stopped around each test. The open helper signs in the given user, syncs the provider through
 * Synced.load and opens the event by its local id. This lets the same screen be checked as the
 * admin 101 and as user 102. The admin sees the title, the business venue, the attendee ratio, a
 * visible change-venue item, and a group chat entry that opens ChatActivity.
 */
package com.telrovik.fuga.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.telrovik.fuga.R;
import com.telrovik.fuga.TestSupport;
import com.telrovik.fuga.messaging.ChatActivity;
import com.telrovik.fuga.service.DataLinkerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class NewEventActivityTest {

    private Backend b;

    @Before
    public void setUp() {
        b = Backend.start();
    }

    @After
    public void tearDown() {
        b.stop();
    }

    /** Opens event 121 (admin 101) as the events tab's row does, signed in as the given user. */
    static NewEventActivity open(int userId) {
        TestSupport.signIn(userId);
        Synced.load();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewEventActivity.class);
        intent.putExtra("_id", "" + DataLinkerService.getLocalEventId(RuntimeEnvironment.getApplication(), "121"));
        NewEventActivity activity = Robolectric.buildActivity(NewEventActivity.class, intent).setup().get();
        // The condition is already true, so this returns without waiting on anything in particular
        // before the caller reads the views.
        TestSupport.await(() -> true);
        return activity;
    }

    private static boolean changeVenueShown(NewEventActivity activity) {
        // Visibility is read from the item in the toolbar's menu.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_change_venue).isVisible();
    }

    @Test
    public void adminSeesTheEventChangeVenueAndGroupChat() throws Exception {
        NewEventActivity activity = open(101);

        assertEquals(b.event(121).getString("title"), ((TextView) activity.findViewById(R.id.title)).getText().toString());
        // Venue text is the business name and address joined by a comma and a space.
        assertEquals(b.business(111).getString("name") + ", " + b.business(111).getString("address"),
                ((TextView) activity.findViewById(R.id.venue)).getText().toString());
        // The ratio is compared with the screen's own string resource, formatted with 1 and 2.
        assertEquals(activity.getString(R.string.title_event_attendees, 1, 2),
                ((TextView) activity.findViewById(R.id.ratio)).getText().toString());
        assertTrue(changeVenueShown(activity));

        shadowOf(activity).clickMenuItem(R.id.action_group_chat);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat is keyed by the server id "121", not by the local _id the screen was opened
        // with.
        assertEquals("121", chat.getStringExtra("eventId"));
        assertEquals(ChatActivity.GROUP_CHAT, chat.getIntExtra("type", -1));
        // Building ChatActivity from the captured intent checks that it takes the event's title as
        // its action bar title.
        assertEquals(b.event(121).getString("title"),
                Robolectric.buildActivity(ChatActivity.class, chat).setup().get().getSupportActionBar().getTitle());
    }

    @Test
    public void anotherUsersEventHasNoChangeVenue() {
        // User 102 is not the admin of event 121, so the change-venue item stays hidden.
        assertFalse(changeVenueShown(open(102)));
    }
}
