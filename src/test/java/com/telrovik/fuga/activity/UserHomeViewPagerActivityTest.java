/*
 * Robolectric tests of UserHomeViewPagerActivity with its offers and events tabs, run against a
 * Backend started before and stopped after each test. Most tests sign in user 101 through
 * startHome. They then poll with TestSupport.await, running the queued FugaSyncService starts via
 * HomeSupport.runSyncs until the lists show the expected titles. Backend state is changed before
 * syncing or before a push, and a push's notification intent reaches the running home through
 * newIntent.
 */
package com.telrovik.fuga.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.telrovik.fuga.R;
import com.telrovik.fuga.TestSupport;
import com.telrovik.fuga.fragment.UserEventsFragment;
import com.telrovik.fuga.fragment.UserOffersFragment;
import com.telrovik.fuga.messaging.client.PushType;
import com.telrovik.fuga.service.DataLinkerService;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class UserHomeViewPagerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Action of every sync start run in the current test, in run order.
     */
    private final List<String> syncs = new ArrayList<>();
    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void freshInstallPassesOtpThenShowsSyncedOffersAndEvents() throws Exception {
        // Only user_id is stored, not the logged-in flag asserted at the end. The home then starts
        // VerifyOtpActivity for a result.
        new AppPreferences(app).put("user_id", 101);
        // The Backend's OTP for user 101, the same digits typed into the verify screen below.
        backend.user(101).put("otp", "3057");
        UserHomeViewPagerActivity home = Robolectric.buildActivity(UserHomeViewPagerActivity.class).setup().get();
        ShadowActivity.IntentForResult gate = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(VerifyOtpActivity.class.getName(), gate.intent.getComponent().getClassName());

        VerifyOtpActivity verify = Robolectric.buildActivity(VerifyOtpActivity.class, gate.intent).setup().get();
        ((EditText) verify.findViewById(R.id.otp)).setText("3057");
        verify.findViewById(R.id.submit).performClick();
        TestSupport.await(verify::isFinishing);
        // Hands the verify screen's result code back to the home as the gate's result.
        shadowOf(home).receiveResult(gate.intent, shadowOf(verify).getResultCode(), null);

        RecyclerView offers = HomeSupport.list(home, UserOffersFragment.class);
        RecyclerView events = HomeSupport.list(home, UserEventsFragment.class);
        // runSyncs always returns true, so it is in the condition only to run the queued syncs
        // before each check of both lists.
        TestSupport.await(() -> HomeSupport.runSyncs(syncs) && HomeSupport.titles(offers).contains(backend.offer(131).optString("title"))
                && HomeSupport.titles(events).containsAll(Arrays.asList(backend.event(121).optString("title"), backend.event(122).optString("title"))));
        // an event's offer and an ended one are not open offers
        assertFalse(HomeSupport.titles(offers).contains(backend.offer(132).getString("title")));
        assertFalse(HomeSupport.titles(offers).contains(backend.offer(133).getString("title")));
        // Seven starts with seven distinct actions, so no sync action ran twice.
        assertEquals(7, syncs.size());
        assertEquals(7, new HashSet<>(syncs).size());
        assertTrue(new AppPreferences(app).getBoolean(FugaBaseActivity.PROPERTY_LOGGED_IN, false));
    }

    @Test
    public void openOffersShowVenueAndDiscountAndGrabDealOpensEventCreation() throws Exception {
        // Offer 141 copies offer 131 with a discount of 0 percent or 12 as an amount, and takes
        // offer 132's end time.
        backend.state.offers.add(new JSONObject(backend.offer(131).toString()).put("id", 141).put("title", "Lunch for four")
                .put("discount_percentage", "0").put("discount_amount", "12").put("end_time", backend.offer(132).getString("end_time")));
        RecyclerView offers = HomeSupport.list(startHome().get(), UserOffersFragment.class);
        TestSupport.await(() -> HomeSupport.runSyncs(syncs) && HomeSupport.titles(offers).contains("Lunch for four"));

        View row = HomeSupport.row(offers, "Lunch for four");
        JSONObject business = backend.business(111);
        assertEquals(business.getString("name") + ", " + business.getString("address"), HomeSupport.text(row, R.id.venue));
        // With the percentage at "0", the row is expected to show the amount text formatted with
        // "12".
        String discount = app.getString(R.string.title_amt_discount, "12");
        assertEquals(discount, HomeSupport.text(row, R.id.offerDetail));

        row.findViewById(R.id.grabDeal).performClick();
        // Grab deal should start CreateEventActivity with the offer applied, the id "141", the
        // business name and the same detail text as the row.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CreateEventActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("offerApplied", false));
        assertEquals("141", intent.getStringExtra("offerId"));
        assertEquals(business.getString("name"), intent.getStringExtra("venueName"));
        assertEquals(discount, intent.getStringExtra("offerDetail"));

        // the offer loses its discount: its row, bound anew, shows none
        backend.offer(141).put("discount_amount", "0");
        // The push queues syncs for runSyncs to run; after that, the rebound row shows an empty
        // detail.
        HomeSupport.push(PushType.OPEN_OFFER);
        TestSupport.await(() -> HomeSupport.runSyncs(syncs)
                && HomeSupport.text(HomeSupport.row(offers, "Lunch for four"), R.id.offerDetail).isEmpty());
    }

    @Test
    public void eventsShowStatusAndRatioAndEachFilterItsRows() throws Exception {
        // only events of this test: one 101 runs, an invite to 101 with five others, one open to all
        JSONObject event = backend.event(121);
        // The event reference is taken first so that it can serve as a template after the lists
        // are cleared.
        backend.state.events.clear();
        backend.state.attendees.clear();
        // Climbing: admin 101 (accepted), with 102 invited, 2 days ahead, visibility "0" and no
        // picture.
        addEvent(new JSONObject(event.toString()).put("id", 153).put("title", "Climbing").put("visibility", "0")
                .put("picture", JSONObject.NULL), 2, 101, 102);
        // Card night: admin 102 (accepted), with 101 and 161 to 164 invited, 4 days ahead.
        // addEvent creates users that are missing.
        addEvent(new JSONObject(event.toString()).put("id", 150).put("title", "Card night").put("admin", 102).put("visibility", "0"),
                4, 102, 101, 161, 162, 163, 164);
        // Street market: only 102, 1 day ahead, keeping event 121's visibility and picture.
        addEvent(new JSONObject(event.toString()).put("id", 151).put("title", "Street market").put("admin", 102), 1, 102);
        UserHomeViewPagerActivity home = startHome().get();
        RecyclerView events = HomeSupport.list(home, UserEventsFragment.class);
        ((ViewPager) home.findViewById(R.id.viewPager)).setCurrentItem(1);
        // The expected order is the events at 1, 2, then 4 days ahead.
        List<String> all = Arrays.asList("Street market", "Climbing", "Card night");
        TestSupport.await(() -> HomeSupport.runSyncs(syncs) && HomeSupport.titles(events).equals(all));
        // Waits until Street market's picture has replaced the default placeholder drawable.
        TestSupport.await(() -> picture(HomeSupport.row(events, "Street market")) != R.drawable.default_rectangle);
        View invite = HomeSupport.row(events, "Card night");
        assertEquals("New Invite", HomeSupport.text(invite, R.id.status));
        // One accepted of six users: 102 accepted, and 101 with 161 to 164 invited.
        assertEquals(app.getString(R.string.title_event_attendees, 1, 6), HomeSupport.text(invite, R.id.ratio));

        // Size filters follow the user counts: Street market has 1 and Climbing 2 (zero to five),
        // Card night has 6 (five to ten), and no event falls in ten to fifteen.
        Object[][] filters = {
                {R.id.action_mine, Arrays.asList("Climbing")},
                {R.id.action_others, Arrays.asList("Card night", "Street market")},
                {R.id.action_zero_to_five, Arrays.asList("Street market", "Climbing")},
                {R.id.action_five_to_ten, Arrays.asList("Card night")},
                {R.id.action_ten_to_fifteen, Collections.emptyList()},
                {R.id.action_all, all}};
        for (Object[] filter : filters) {
            shadowOf(home).clickMenuItem((Integer) filter[0]);
            TestSupport.await(() -> HomeSupport.titles(events).equals(filter[1]));
            // a row keeps no picture of the event it showed before: Climbing has none
            View climbing = HomeSupport.row(events, "Climbing");
            assertTrue(climbing == null || picture(climbing) == R.drawable.default_rectangle);
        }

        HomeSupport.row(events, "Card night").performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(NewEventActivity.class.getName(), intent.getComponent().getClassName());
        // The row opens NewEventActivity with event 150's local id as decimal text.
        assertEquals(String.valueOf(DataLinkerService.getLocalEventId(app, "150")), intent.getStringExtra("_id"));
    }

    @Test
    public void pushOpensItsTabOfTheRunningHome() throws Exception {
        ActivityController<UserHomeViewPagerActivity> home = startHome();
        ViewPager pager = (ViewPager) home.get().findViewById(R.id.viewPager);

        // The NEW_INVITE notification intent switches the pager to the events tab, index 1, and
        // OPEN_OFFER switches it back to index 0.
        home.newIntent(HomeSupport.push(PushType.NEW_INVITE));
        assertEquals(1, pager.getCurrentItem());
        home.newIntent(HomeSupport.push(PushType.OPEN_OFFER));
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void offerPushOfANewVenueListsTheOfferWithItsVenue() throws Exception {
        ActivityController<UserHomeViewPagerActivity> home = startHome();
        RecyclerView offers = HomeSupport.list(home.get(), UserOffersFragment.class);
        TestSupport.await(() -> HomeSupport.runSyncs(syncs) && HomeSupport.titles(offers).contains(backend.offer(131).optString("title")));
        // Business 150 and its offer 142 exist only on the Backend until the push. The row must
        // show "Cais Bar, 3 Rua Nova", so the business has to arrive with the offer.
        backend.state.businesses.add(new JSONObject(backend.business(111).toString()).put("business_id", 150)
                .put("name", "Cais Bar").put("address", "3 Rua Nova"));
        backend.state.offers.add(new JSONObject(backend.offer(131).toString()).put("id", 142).put("business_id", 150)
                .put("title", "Sunset drinks"));

        home.newIntent(HomeSupport.push(PushType.OPEN_OFFER));
        TestSupport.await(() -> HomeSupport.runSyncs(syncs) && HomeSupport.titles(offers).contains("Sunset drinks"));
        assertEquals("Cais Bar, 3 Rua Nova", HomeSupport.text(HomeSupport.row(offers, "Sunset drinks"), R.id.venue));
    }

    private static int picture(View row) {
        // Resource id the row's image drawable was created from, which tells the default
        // placeholder apart from a loaded picture.
        return shadowOf(((ImageView) row.findViewById(R.id.feedImage)).getDrawable()).getCreatedFromResId();
    }

    /** Adds the event in this many days; its first user has accepted, the others are invited. */
    private void addEvent(JSONObject event, int days, int... users) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The time is written in UTC, days times 86400000 ms from now. For example, days 2 is
        // 172800000 ms ahead.
        backend.state.events.add(event.put("time", format.format(new Date(System.currentTimeMillis() + days * 86400000L))));
        for (int user : users) {
            if (backend.user(user) == null) {
                // A missing user is a copy of user 102 with its own id and a number of "555"
                // followed by the id, e.g. "555161" for 161.
                backend.state.users.add(new JSONObject(backend.user(102).toString()).put("id", user).put("number", "555" + user));
            }
            backend.state.attendees.add(new JSONObject().put("event_id", event.getLong("id")).put("user_id", user)
                    .put("status", user == users[0] ? "1" : "0"));
        }
    }

    /**
     * Signs in user 101 and returns the controller, so tests can send the home new intents.
     */
    private ActivityController<UserHomeViewPagerActivity> startHome() {
        TestSupport.signIn(101);
        return Robolectric.buildActivity(UserHomeViewPagerActivity.class).setup();
    }
}
