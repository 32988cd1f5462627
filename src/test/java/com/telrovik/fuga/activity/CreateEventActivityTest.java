/*
 * Tests event creation in CreateEventActivity as user 101, against a Backend started for each
 * test. The flow picks a venue or a place, fills title, group size, date and time on the info
 * page, optionally adds invitees, then creates the event. next clicks the next menu item, fill
 * sets the info page and advances, and pickDate and pickTime open the pickers and call their
 * callbacks directly. create taps the final action and waits for the activity to finish. Results
 * are read from the Backend's events and requests, the local content provider, the activity's
 * contentValues and shown dialogs and toasts.
 */
package com.telrovik.fuga.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telrovik.fuga.R;
import com.telrovik.fuga.TestSupport;
import com.telrovik.fuga.fragment.InfoFragment;
import com.telrovik.fuga.messaging.DataProvider;
import com.telrovik.fuga.messaging.MainActivity;
import com.telrovik.fuga.model.Offer;
import com.telrovik.fuga.service.DataLinkerService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class CreateEventActivityTest {

    private Backend b;
    private Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        b = Backend.start();
        TestSupport.signIn(101);
    }

    @After
    public void tearDown() {
        b.stop();
    }

    /**
     * Builds the activity through resume and idles once, so work posted during creation has run
     * before any assertion.
     */
    private static CreateEventActivity start(Intent intent) {
        CreateEventActivity activity = Robolectric.buildActivity(CreateEventActivity.class, intent).setup().get();
        TestSupport.await(() -> true);
        return activity;
    }

    private static Fragment page(CreateEventActivity activity) {
        // The current step's fragment sits in R.id.container; it is null while no step is shown,
        // as after a cancelled place picker.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void next(CreateEventActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_next);
        // Idles once so the page change or dialog that the menu click triggers is in place.
        TestSupport.await(() -> true);
    }

    private static CharSequence lastMessage() {
        // Validation errors appear as alert dialogs; this reads the message of the most recent
        // one.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    private static void pickDate(InfoFragment info) {
        // Tomorrow keeps the date in the future; MONTH is zero-based, as both Calendar and
        // onDateSet use it.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        info.getView().findViewById(R.id.date).performClick();
        // The click adds the picker fragment, which must be in place before it can be found by its
        // tag.
        TestSupport.await(() -> true);
        ((InfoFragment.DatePickerFragment) info.getChildFragmentManager().findFragmentByTag("datePicker"))
                .onDateSet(null, tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
    }

    private static void pickTime(InfoFragment info) {
        info.getView().findViewById(R.id.time).performClick();
        TestSupport.await(() -> true);
        ((InfoFragment.TimePickerFragment) info.getChildFragmentManager().findFragmentByTag("timePicker")).onTimeSet(null, 19, 30);
    }

    /**
     * Fills title and group size as typed (the size may be empty), sets tomorrow at 19:30, then
     * advances.
     */
    private static void fill(CreateEventActivity activity, String title, String size) {
        InfoFragment info = (InfoFragment) page(activity);
        ((EditText) info.getView().findViewById(R.id.title)).setText(title);
        ((EditText) info.getView().findViewById(R.id.maxPeople)).setText(size);
        pickDate(info);
        pickTime(info);
        next(activity);
    }

    private void create(CreateEventActivity activity) {
        page(activity).getView().findViewById(R.id.action).performClick();
        // Creation ends by finishing the activity, so waiting on isFinishing covers the server
        // round trip.
        TestSupport.await(activity::isFinishing);
    }

    private JSONObject serverEvent(String title) throws Exception {
        // Server events are matched by title, so each test uses its own; this returns null if no
        // such event was created.
        for (JSONObject event : b.state.events) if (title.equals(event.getString("title"))) return event;
        return null;
    }

    private List<Long> localAttendees(long serverEventId) {
        List<Long> users = new ArrayList<>();
        // Attendees are selected by the local id of the event. Their user ids are local profile
        // ids, since the assertions compare them with getLocalProfileId and the ids that contact
        // returns.
        Cursor cursor = app.getContentResolver().query(DataProvider.CONTENT_URI_ATTENDEES, new String[]{"attendees.user_id"},
                "event_id = ?", new String[]{"" + DataLinkerService.getLocalEventId(app, "" + serverEventId)}, null);
        while (cursor.moveToNext()) users.add(cursor.getLong(0));
        cursor.close();
        return users;
    }

    private long contact(String name, String phone) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("phone", phone);
        cv.put("is_local", 1);
        // Returns the new profile's local id, which is the last path segment of the URI the insert
        // returns.
        return Long.parseLong(app.getContentResolver().insert(DataProvider.CONTENT_URI_PROFILE, cv).getLastPathSegment());
    }

    private static boolean checked(RecyclerView venues, int row) {
        return ((CompoundButton) venues.getChildAt(row).findViewById(R.id.check)).isChecked();
    }

    @Test
    public void titleDateAndTimeAreRequired() {
        Synced.load();
        CreateEventActivity activity = start(new Intent(app, CreateEventActivity.class));
        ((RecyclerView) activity.findViewById(R.id.businessList)).getChildAt(0).findViewById(R.id.check).performClick();
        // With a venue checked, next moves to the info page.
        next(activity);
        InfoFragment info = (InfoFragment) page(activity);

        // Each next with a missing field shows one message and stays on the info page; the checks
        // go in order: title, then date, then time.
        next(activity);
        assertEquals("You should provide a title for your event!", lastMessage());
        ((EditText) info.getView().findViewById(R.id.title)).setText("Chess by the river");
        next(activity);
        assertEquals("You should provide a date for your event!", lastMessage());
        pickDate(info);
        next(activity);
        assertEquals("You should provide a time for your event!", lastMessage());
        // Identity, not equality: the very same fragment is still shown.
        assertTrue(page(activity) == info);
    }

    @Test
    public void eventWithTwoInviteesIsCreatedOnServerAndStoredLocally() throws Exception {
        Synced.load();
        long ana = contact("Ana Reis", "5550201");
        long bruno = contact("Bruno Sa", "5550202");
        contact("Carla Dias", "5550203");
        CreateEventActivity activity = start(new Intent(app, CreateEventActivity.class));
        RecyclerView venues = (RecyclerView) activity.findViewById(R.id.businessList);
        venues.getChildAt(0).findViewById(R.id.check).performClick();
        next(activity);
        fill(activity, "Chess by the river", "2");

        // the picker, with three contacts checked, for a group of two
        page(activity).getView().findViewById(R.id.add).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        MainActivity picker = Robolectric.buildActivity(MainActivity.class, pick.intent).setup().get();
        ListView contacts = (ListView) picker.findViewById(R.id.contacts);
        // Clicks the first three contact rows. With a group size of 2, only two are expected to be
        // kept, as the toast and the two participant views confirm.
        for (int i = 0; i < 3; i++) contacts.performItemClick(contacts.getChildAt(i), i, i);
        shadowOf(picker).clickMenuItem(R.id.action_done);
        // The picker's result code and intent are handed back to the creating activity by hand.
        shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("group size 2"));
        assertEquals(2, ((GridLayout) page(activity).getView().findViewById(R.id.participants)).getChildCount());

        create(activity);
        JSONObject event = serverEvent("Chess by the river");
        // The first venue row, checked earlier, is expected to be seed venue 111.
        assertEquals(111, event.getLong("business_id"));
        // Only the two kept phone numbers go to /api/invite, in pick order; element 1 of b.last's
        // result is parsed as the JSON sent.
        assertEquals("[\"5550201\",\"5550202\"]", new JSONObject(b.last("/api/invite")[1]).getJSONArray("numbers").toString());
        List<Long> attendees = localAttendees(event.getLong("id"));
        // There are three attendees: the creator 101 and the two kept invitees, while the third
        // contact is left out.
        assertEquals(3, attendees.size());
        assertTrue(attendees.contains((long) DataLinkerService.getLocalProfileId(app, "101")));
        assertTrue(attendees.contains(ana) && attendees.contains(bruno));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.webeasts.fuga.EVENT_SYNCED".equals(i.getAction())));
    }

    @Test
    public void eventWithoutBusinessTakesThePickedPlace() throws Exception {
        Synced.load();
        CreateEventActivity activity = start(new Intent(app, CreateEventActivity.class));
        // With no venue checked, next opens a place picker for a result instead of the info page;
        // a cancel leaves no page shown.
        next(activity);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNull(page(activity));

        next(activity);
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A chosen place arrives as name, address and coordinate extras, and the server event
        // takes the address as its venue.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra("name", "Jardim do Morro").putExtra("address", "Av. da Republica, Gaia")
                .putExtra("latitude", 41.1375).putExtra("longitude", -8.6095));
        TestSupport.await(() -> page(activity) != null);
        assertEquals("Jardim do Morro", ((TextView) page(activity).getView().findViewById(R.id.venueName)).getText().toString());

        fill(activity, "Picnic at the park", "");
        create(activity);
        JSONObject event = serverEvent("Picnic at the park");
        assertEquals("Av. da Republica, Gaia", event.getString("venue"));
        assertEquals(41.1375, event.getDouble("latitude"), 1e-6);
        assertEquals(-8.6095, event.getDouble("longitude"), 1e-6);
    }

    @Test
    public void grabDealPrefillsTheVenueAndSendsTheOffer() throws Exception {
        Synced.load();
        // The first offer the local store returns supplies the extras that a deal button sends.
        Offer offer = DataLinkerService.getOffers(app).get(0);
        // as UserOfferAdapter's Grab Deal
        Intent intent = new Intent(app, CreateEventActivity.class);
        intent.putExtra("offerApplied", true);
        intent.putExtra("offerId", offer.getOfferId());
        intent.putExtra("business_id", offer.getCreator().getId());
        intent.putExtra("venueName", offer.getCreator().getName());
        intent.putExtra("venueAddress", offer.getCreator().getAddress());
        // The detail text uses the same string resource with the offer's discount percent.
        intent.putExtra("offerDetail", app.getString(R.string.title_percent_discount, offer.getDiscountPercent()));
        CreateEventActivity activity = start(intent);
        // The venue page is shown at once, with no venue list step, and it carries the offer's
        // venue name.
        assertEquals(offer.getCreator().getName(),
                ((TextView) page(activity).getView().findViewById(R.id.venueName)).getText().toString());

        fill(activity, "Tapas with the team", "");
        create(activity);
        JSONObject event = serverEvent("Tapas with the team");
        assertEquals(Long.parseLong(offer.getOfferId()), event.getLong("offer_id"));
        assertEquals(offer.getCreator().getBusinessId(), "" + event.getLong("business_id"));
        // The local copy of the new event, looked up for user 101 by server id, must carry the
        // offer as well.
        assertEquals(offer.getOfferId(), DataLinkerService.getEventByEventId(app, "101", "" + event.getLong("id")).getOffer().getOfferId());
    }

    @Test
    public void venueListFiltersByAddressAndKeepsOneChoice() throws Exception {
        // A second venue, 150, gives the list two rows to filter and to choose between.
        b.state.businesses.add(new JSONObject().put("business_id", 150).put("owner", 102).put("name", "Cais Bar")
                .put("address", "3 Rua Nova").put("city", "Lisbon").put("timing", "").put("latitude", "38.7")
                .put("longitude", "-9.1").put("logo", ""));
        Synced.load();
        CreateEventActivity activity = start(new Intent(app, CreateEventActivity.class));
        RecyclerView venues = (RecyclerView) activity.findViewById(R.id.businessList);
        EditText filter = (EditText) activity.findViewById(R.id.filter);
        // Filtering ignores case on the address, so "rua NOVA" leaves only venue 150's row.
        filter.setText("rua NOVA");
        TestSupport.await(() -> venues.getChildCount() == 1);
        assertEquals("Cais Bar", ((TextView) venues.getChildAt(0).findViewById(R.id.title)).getText().toString());
        filter.setText("");
        TestSupport.await(() -> venues.getChildCount() == 2);

        venues.getChildAt(0).findViewById(R.id.check).performClick();
        venues.getChildAt(1).findViewById(R.id.check).performClick();
        // Checking row 1 unchecks row 0, so only one venue is chosen at a time.
        assertFalse(checked(venues, 0));
        assertTrue(checked(venues, 1));
        // the choice outlives rows bound anew, and a later choice releases it
        filter.setText("rua nova");
        TestSupport.await(() -> venues.getChildCount() == 1);
        // Venue 150, which is row 1 unfiltered, is row 0 here, and it stays checked after the rows
        // are bound anew.
        assertTrue(checked(venues, 0));
        filter.setText("");
        TestSupport.await(() -> venues.getChildCount() == 2);
        assertTrue(checked(venues, 1));
        venues.getChildAt(0).findViewById(R.id.check).performClick();
        // Choosing row 0 releases venue 150; choosing row 1 again releases row 0 and leaves 150
        // chosen.
        assertFalse(checked(venues, 1));
        venues.getChildAt(1).findViewById(R.id.check).performClick();
        assertFalse(checked(venues, 0));
        next(activity);
        assertEquals("Cais Bar", ((TextView) page(activity).getView().findViewById(R.id.venueName)).getText().toString());
        // contentValues holds the local id of venue 150, not its server id.
        assertEquals("" + DataLinkerService.getLocalBusinessId(app, "150"), activity.contentValues.getAsString("business_id"));
    }
}
