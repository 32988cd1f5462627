/*
 * Drives the business home screen under Robolectric, signed in as user 102, against a backend
 * started and stopped around each test. Tests build the activity, then poll with TestSupport.await
 * while HomeSupport.runSyncs runs queued sync actions and records their names in syncs, so the
 * order of syncs can be asserted. The tests cover launcher routing, the titles and fragments of
 * the four tabs, event filtering and offer creation from the events section, offer toggle, delete
 * and edit against the server, and push intents choosing the first section.
 */
package com.telrovik.fuga.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.telrovik.fuga.R;
import com.telrovik.fuga.TestSupport;
import com.telrovik.fuga.activity.HomeSupport;
import com.telrovik.fuga.activity.UserHomeViewPagerActivity;
import com.telrovik.fuga.fragment.CalendarFragment;
import com.telrovik.fuga.messaging.client.PushType;
import com.telrovik.fuga.model.Offer;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class BusinessHomeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Receives the action names that HomeSupport.runSyncs has run, in order. Tests clear it when
     * only later syncs should be counted.
     */
    private final List<String> syncs = new ArrayList<>();
    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.start();
        TestSupport.signIn(102);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void launcherOpensSectionsOnceTheBusinessIsSyncedWithTitlesOfAttachedSections() {
        UserHomeViewPagerActivity launcher = Robolectric.buildActivity(UserHomeViewPagerActivity.class).setup().get();
        // For this signed-in user the launcher finishes at once and starts the business home
        // instead.
        assertTrue(launcher.isFinishing());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(BusinessHomeActivity.class.getName(), intent.getComponent().getClassName());

        // Built from the launcher's own intent so it receives whatever extras the launcher set.
        BusinessHomeActivity home = Robolectric.buildActivity(BusinessHomeActivity.class, intent).setup().get();
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        // No sections exist until the business sync has finished.
        assertEquals(0, tabs.getTabCount());
        // the other syncs are left pending: no section is replaced while one is under way
        TestSupport.await(() -> tabs.getTabCount() == 4 || !HomeSupport.runSyncs(syncs));
        // Only the business sync ran before the tabs appeared.
        assertEquals(Arrays.asList(Synchronize.ACTION_SYNC_BUSINESS), syncs);

        int[] titles = {R.string.home_title_events_around, R.string.home_title_upcoming_events,
                R.string.home_title_my_offers, R.string.home_title_calendar};
        Class<?>[] sections = {BusinessEventsFragment.class, BusinessEventsFragment.class,
                BusinessOffersFragment.class, CalendarFragment.class};
        // Walking down from index 3 means each later select() moves away from the tab chosen just
        // before it.
        for (int i = 3; i >= 0; i--) {
            tabs.getTabAt(i).select();
            // Lets the fragment transaction and title change run before they are read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(home.getString(titles[i]), home.getTitle().toString());
            assertEquals(sections[i], home.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
        }
    }

    @Test
    public void eventsAroundAndAtMyVenueFilterOfferAndRefresh() throws Exception {
        // only events of this test: one at another venue, one at mine
        JSONObject event = backend.event(121);
        // Emptying both lists leaves only the two events added next on the server.
        backend.state.events.clear();
        backend.state.attendees.clear();
        // A copy of event 121 with its own id and title, and business_id 0.
        backend.state.events.add(new JSONObject(event.toString()).put("id", 152).put("title", "Harbour picnic").put("business_id", 0));
        // A second copy with visibility "0".
        backend.state.events.add(new JSONObject(event.toString()).put("id", 154).put("title", "Team lunch").put("visibility", "0"));
        BusinessHomeActivity home = Robolectric.buildActivity(BusinessHomeActivity.class).setup().get();
        // Waits until the syncs are done, the around list shows only the picnic, and two
        // EVENT_SYNCED broadcasts have been sent.
        TestSupport.await(() -> HomeSupport.runSyncs(syncs) && home.findViewById(R.id.eventList) != null
                && HomeSupport.titles((RecyclerView) home.findViewById(R.id.eventList)).equals(Arrays.asList("Harbour picnic"))
                && shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getAction().equals("com.webeasts.fuga.EVENT_SYNCED")).count() == 2);
        RecyclerView around = (RecyclerView) home.findViewById(R.id.eventList);

        // This filter hides the only event; "all" brings it back.
        shadowOf(home).clickMenuItem(R.id.action_five_to_ten);
        TestSupport.await(() -> HomeSupport.titles(around).isEmpty());
        shadowOf(home).clickMenuItem(R.id.action_all);
        TestSupport.await(() -> HomeSupport.titles(around).equals(Arrays.asList("Harbour picnic")));

        View createOffer = HomeSupport.rows(around).get(0).findViewById(R.id.createOffer);
        createOffer.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MakeAnOfferActivity.class.getName(), intent.getComponent().getClassName());
        // The event_id extra is the local row id of server event 152, as a string, not the server
        // id.
        assertEquals(String.valueOf(DataLinkerService.getLocalEventId(app, "152")), intent.getStringExtra("event_id"));
        // With no active network, the same click starts nothing and shows a dialog instead.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        createOffer.performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        home.findViewById(R.id.fab).performClick();
        assertEquals(CreateOpenOffer.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Cleared so that only the refresh's syncs are compared against the expected order:
        // events, discovers, then location.
        syncs.clear();
        ((BusinessEventsFragment) home.getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
        HomeSupport.runSyncs(syncs);
        assertEquals(Arrays.asList(Synchronize.ACTION_SYNC_EVENTS, Synchronize.ACTION_SYNC_DISCOVERS,
                Synchronize.ACTION_UPDATE_LOCATION), syncs);
        // the section changes once the refresh's event syncs have reached it
        TestSupport.await(() -> shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getAction().equals("com.webeasts.fuga.EVENT_SYNCED")).count() == 4);

        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        // The upcoming section lists only the event with visibility "0".
        assertEquals(Arrays.asList("Team lunch"), HomeSupport.titles((RecyclerView) home.findViewById(R.id.eventList)));
    }

    @Test
    public void offersToggleDeleteAndEditThroughServer() throws Exception {
        // Adds a copy of offer 131 under id 142, so this test can change it and remove it.
        backend.state.offers.add(new JSONObject(backend.offer(131).toString()).put("id", 142).put("title", "Late lunch"));
        BusinessHomeActivity home = Robolectric.buildActivity(BusinessHomeActivity.class).setup().get();
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        // Same wait as the launcher test: four tabs, or no sync left to run.
        TestSupport.await(() -> tabs.getTabCount() == 4 || !HomeSupport.runSyncs(syncs));
        tabs.getTabAt(2).select();
        TestSupport.await(() -> HomeSupport.runSyncs(syncs) && HomeSupport.titles(list(home)).contains("Late lunch"));

        // The active toggle expires the offer locally and sends it to the server, which then
        // stores "expired" as "1".
        row(home, "Late lunch").findViewById(R.id.active).performClick();
        TestSupport.await(() -> DataLinkerService.getOfferByOfferId(app, "142").getValidity() == Offer.Validity.EXPIRED);
        assertEquals("1", backend.offer(142).getString("expired"));

        // Delete asks for confirmation, and the positive button confirms it. The offer then
        // disappears from the list and from the server.
        row(home, "Late lunch").findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> !HomeSupport.titles(list(home)).contains("Late lunch"));
        assertNull(backend.offer(142));

        row(home, backend.offer(131).getString("title")).findViewById(R.id.edit).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CreateOpenOffer.class.getName(), intent.getComponent().getClassName());
        // Edit opens the form with the server offer id as an int extra.
        assertEquals(131, intent.getIntExtra("offerId", 0));
    }

    @Test
    public void pushOpensOffersOrEventsSection() throws Exception {
        // A push of type OPEN_OFFER opens the "My offers" section once the syncs have run.
        ActivityController<BusinessHomeActivity> controller = Robolectric.buildActivity(BusinessHomeActivity.class,
                HomeSupport.push(PushType.OPEN_OFFER)).setup();
        BusinessHomeActivity home = controller.get();
        TestSupport.await(() -> HomeSupport.runSyncs(syncs) && home.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        assertEquals(home.getString(R.string.home_title_my_offers), home.getTitle().toString());

        // A NEW_EVENT push delivered to the running activity switches it to "Events around". The
        // idle processes the switch.
        controller.newIntent(HomeSupport.push(PushType.NEW_EVENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.home_title_events_around), home.getTitle().toString());
    }

    /**
     * The offers section's list.
     */
    private static RecyclerView list(BusinessHomeActivity home) {
        return (RecyclerView) home.findViewById(R.id.list);
    }

    /**
     * Returns the first offers row whose title text matches, or null when none does.
     */
    private static View row(BusinessHomeActivity home, String title) {
        for (View row : HomeSupport.rows(list(home))) {
            if (HomeSupport.text(row, R.id.title).equals(title)) return row;
        }
        return null;
    }
}
