/*
 * Tests the offer forms reached from the business home, signed in as user 102 against a per-test
 * backend. setUp builds the home, waits for four tabs, then waits until the backend's request
 * count has stopped changing for over a second, so sync broadcasts don't reload a section
 * mid-test. Each test fills a form through the real date and time pickers via fill and pick, then
 * saves. It checks the offer stored on the server, the business offers list, and what user 101
 * sees after syncOffersAsUser re-syncs offers into an emptied table.
 */
package com.telrovik.fuga.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telrovik.fuga.R;
import com.telrovik.fuga.TestSupport;
import com.telrovik.fuga.activity.HomeSupport;
import com.telrovik.fuga.messaging.DataProvider;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class CreateOpenOfferTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> syncs = new ArrayList<>();
    private Backend backend;
    /**
     * Built in setUp and shared by every test; tabs is its TabLayout.
     */
    private BusinessHomeActivity home;
    private TabLayout tabs;

    @Before
    public void setUp() {
        backend = Backend.start();
        TestSupport.signIn(102);
        home = Robolectric.buildActivity(BusinessHomeActivity.class).setup().get();
        tabs = (TabLayout) home.findViewById(R.id.tabs);
        TestSupport.await(() -> HomeSupport.runSyncs(syncs) && tabs.getTabCount() == 4);
        // The home's syncs end before a section changes, as their broadcasts reload the sections.
        long[] seen = {-1, 0};
        TestSupport.await(() -> {
            HomeSupport.runSyncs(syncs);
            if (backend.requests.size() != seen[0]) {
                seen[0] = backend.requests.size();
                seen[1] = System.currentTimeMillis();
            }
            // Done once more than 1000 ms have passed with the same count. For example, if the
            // count stays 5 from t to t+1001, the wait ends.
            return System.currentTimeMillis() - seen[1] > 1000;
        });
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void openOfferFromFabReachesBusinessOffersAndUsersOpenOffers() throws Exception {
        home.findViewById(R.id.fab).performClick();
        // The fab starts CreateOpenOffer, and the test builds that activity from the started
        // intent.
        CreateOpenOffer form = Robolectric.buildActivity(CreateOpenOffer.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Starts one day ahead and ends three days ahead, both at the current time.
        fill(form, "Sunday roast", 1, 3);
        ((EditText) form.findViewById(R.id.discountAmount)).setText("12");
        form.findViewById(R.id.save).performClick();
        TestSupport.await(form::isFinishing);
        // Saving queues an offers sync service start.
        assertEquals(Synchronize.ACTION_SYNC_OFFERS, shadowOf(app).peekNextStartedService().getAction());
        JSONObject offer = serverOffer("Sunday roast");
        // An offer made from the fab is linked to no event, only to the business.
        assertEquals(0, offer.getLong("event_id"));
        assertEquals(111, offer.getLong("business_id"));
        assertEquals("12", offer.getString("discount_amount"));

        tabs.getTabAt(2).select();
        // The saved offer shows up in the business's offers section after its syncs.
        TestSupport.await(() -> HomeSupport.runSyncs(syncs) && HomeSupport.titles(offersList()).contains("Sunday roast"));
        syncOffersAsUser();
        TestSupport.await(() -> titles(DataLinkerService.getOffers(app)).contains("Sunday roast"));
    }

    @Test
    public void offerForAnEventIsAmongThatEventsOffers() throws Exception {
        // Tab 1 lists upcoming events, and the first row is expected to be "Friday dinner".
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        View row = HomeSupport.rows((RecyclerView) home.findViewById(R.id.eventList)).get(0);
        assertEquals("Friday dinner", HomeSupport.text(row, R.id.title));
        row.findViewById(R.id.createOffer).performClick();
        MakeAnOfferActivity form = Robolectric.buildActivity(MakeAnOfferActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The form's action bar title names the event the offer is for.
        assertTrue(form.getSupportActionBar().getTitle().toString().contains("Friday dinner"));
        fill(form, "Dinner party menu", 0, 2);
        form.findViewById(R.id.save).performClick();
        TestSupport.await(form::isFinishing);
        // The server offer is linked to event 121, the event of the tapped row.
        assertEquals(121, serverOffer("Dinner party menu").getLong("event_id"));

        syncOffersAsUser();
        // Looked up by the server event id, as user 101 sees it after the sync.
        TestSupport.await(() -> titles(DataLinkerService.getWrappedOffersByEventId(app, "121")).contains("Dinner party menu"));
    }

    @Test
    public void editFromOffersListIsPrefilledAndRenames() throws Exception {
        tabs.getTabAt(2).select();
        TestSupport.await(() -> HomeSupport.runSyncs(syncs) && HomeSupport.titles(offersList()).contains("Group dinner deal"));
        for (View row : HomeSupport.rows(offersList())) {
            // Clicks edit on every row with this title; only one such row is expected.
            if (HomeSupport.text(row, R.id.title).equals("Group dinner deal")) row.findViewById(R.id.edit).performClick();
        }
        CreateOpenOffer form = Robolectric.buildActivity(CreateOpenOffer.class, shadowOf(app).getNextStartedActivity()).setup().get();
        EditText title = (EditText) form.findViewById(R.id.title);
        assertEquals("Group dinner deal", title.getText().toString());
        // The form is prefilled from offer 132, including its discount percent.
        assertEquals("15", ((TextView) form.findViewById(R.id.discountPercent)).getText().toString());
        title.setText("Group feast deal");
        form.findViewById(R.id.save).performClick();
        TestSupport.await(form::isFinishing);
        assertEquals("Group feast deal", backend.offer(132).getString("title"));
        // Renaming keeps the offer's link to event 121.
        assertEquals(121, backend.offer(132).getLong("event_id"));

        TestSupport.await(() -> HomeSupport.runSyncs(syncs) && HomeSupport.titles(offersList()).contains("Group feast deal"));
        // The list shows the new title only, not both.
        assertTrue(!HomeSupport.titles(offersList()).contains("Group dinner deal"));
    }

    @Test
    public void emptyTitleEndBeforeStartAndOfflineSendNothing() {
        // A bare intent without an offerId, so the form creates a new offer.
        CreateOpenOffer form = Robolectric.buildActivity(CreateOpenOffer.class, new Intent(app, CreateOpenOffer.class)).setup().get();
        fill(form, "", 1, 2);
        form.findViewById(R.id.save).performClick();
        // An empty title is flagged on the field itself.
        assertNotNull(((EditText) form.findViewById(R.id.title)).getError());

        // Ends one day ahead but starts three days ahead, so the end is before the start and a
        // dialog is shown.
        fill(form, "Late breakfast", 3, 1);
        form.findViewById(R.id.save).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        fill(form, "Late breakfast", 1, 3);
        // With valid dates but no network, save shows a dialog again.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        form.findViewById(R.id.save).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!form.isFinishing());
        // None of the three attempts closed the form or sent any request whose path ends in
        // /newoffer.
        for (String[] request : backend.requests) assertTrue(!request[0].endsWith("/newoffer"));
    }

    /** Fills the title and picks start and end dates this many days ahead, at the current time. */
    private static void fill(CreateOpenOffer form, String title, int startDays, int endDays) {
        ((EditText) form.findViewById(R.id.title)).setText(title);
        // Time pickers get 0 days because pick only changes date dialogs.
        pick(form, R.id.startDate, startDays);
        pick(form, R.id.startTime, 0);
        pick(form, R.id.endDate, endDays);
        pick(form, R.id.endTime, 0);
    }

    private static void pick(CreateOpenOffer form, int button, int days) {
        form.findViewById(button).performClick();
        // The dialog the click just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only date dialogs are moved; time dialogs keep the time they opened with.
        if (dialog instanceof DatePickerDialog) {
            Calendar c = Calendar.getInstance();
            // Calendar rolls over month ends. For example, adding 3 days to the 30th of a 31-day
            // month gives the 2nd of the next month.
            c.add(Calendar.DAY_OF_MONTH, days);
            ((DatePickerDialog) dialog).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the form's date or time set handling before the next pick.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Syncs the offers as the admin of the seeded events would, into an emptied offers table. */
    private void syncOffersAsUser() {
        // Emptying local offers makes any offer found afterwards come from this sync.
        app.getContentResolver().delete(DataProvider.CONTENT_URI_OFFERS, null, null);
        // Switches the signed-in user to 101 before the direct sync.
        TestSupport.signIn(101);
        new Synchronize(app).syncOffers();
    }

    /**
     * Returns the first server offer with this title, or fails the test.
     */
    private JSONObject serverOffer(String title) {
        for (JSONObject offer : backend.state.offers) {
            if (offer.optString("title").equals(title)) return offer;
        }
        throw new AssertionError("no offer " + title + " on the server");
    }

    private RecyclerView offersList() {
        return (RecyclerView) home.findViewById(R.id.list);
    }

    /**
     * Collects offer titles in list order.
     */
    private static List<String> titles(List<Offer> offers) {
        List<String> titles = new ArrayList<>();
        for (Offer offer : offers) titles.add(offer.getTitle());
        return titles;
    }
}
