/*
 * Tests the change-venue screen reached from the details of event 121. setUp adds venue 150 owned
 * by user 102 with offers 151 and 152, and a zero-discount offer 153 to venue 111. It then signs
 * in as user 101 and calls Synced.load. open builds the details activity, clicks the change-venue
 * item and builds the activity that started; page, list and title reach the pager's rows, and
 * localEvent121 reads the local row of event 121. The tests cover list sizes, address filtering,
 * locking of offers that end before the event, and applying an offer on both the Backend and the
 * local database.
 */
package com.telrovik.fuga.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.telrovik.fuga.R;
import com.telrovik.fuga.TestSupport;
import com.telrovik.fuga.messaging.ChatActivity;
import com.telrovik.fuga.messaging.DataProvider;
import com.telrovik.fuga.model.Event;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class ChangeVenueActivityTest {

    private Backend b;
    private Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        b = Backend.start();
        // A venue of our own with two open offers: one fits event 121 (in two days), one ends before it.
        b.state.businesses.add(new JSONObject().put("business_id", 150).put("owner", 102).put("name", "Cais Bar")
                .put("address", "3 Rua Nova").put("city", "Lisbon").put("timing", "").put("latitude", "38.7")
                .put("longitude", "-9.1").put("logo", ""));
        b.state.offers.add(offer(151, 150, 7));
        b.state.offers.add(offer(152, 150, 1));
        // a discount-less offer of the seed venue that fits the event too
        b.state.offers.add(offer(153, 111, 3).put("discount_percentage", "0"));
        TestSupport.signIn(101);
        // Runs after the seeding and the sign-in, which the later assertions on venue 150's offers
        // rely on.
        Synced.load();
    }

    @After
    public void tearDown() {
        b.stop();
    }

    private static JSONObject offer(int id, int businessId, int endInDays) throws Exception {
        // Times are formatted in UTC as yyyy-MM-dd HH:mm:ss. Each offer started an hour ago and
        // ends endInDays from now; for example, 7 for offer 151 gives now + 604800000 ms.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject offer = new JSONObject().put("id", id).put("business_id", businessId).put("event_id", 0)
                .put("title", "Offer " + id).put("start_time", utc.format(new Date(System.currentTimeMillis() - 3600000)))
                .put("end_time", utc.format(new Date(System.currentTimeMillis() + endInDays * 86400000L)))
                .put("discount_percentage", "10").put("discount_amount", "0");
        // Every other field is given as an empty string or "0", so expired starts at 0 and the
        // tests can flip it.
        for (String key : new String[]{"additional", "description", "picture"}) offer.put(key, "");
        for (String key : new String[]{"is_limited", "users", "criteria", "coupon_required", "type", "expired"}) offer.put(key, "0");
        return offer;
    }

    /** Event details of 121 → "Change venue". */
    private ChangeVenueActivity open() {
        // The details activity takes the local row id of server event 121 as a string extra.
        Intent intent = new Intent(app, NewEventActivity.class).putExtra("_id", "" + DataLinkerService.getLocalEventId(app, "121"));
        NewEventActivity details = Robolectric.buildActivity(NewEventActivity.class, intent).setup().get();
        shadowOf(details).clickMenuItem(R.id.action_change_venue);
        ChangeVenueActivity activity = Robolectric.buildActivity(ChangeVenueActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        // An always-true condition idles the main looper once, so work posted during setup has
        // run.
        TestSupport.await(() -> true);
        return activity;
    }

    private static Fragment page(ChangeVenueActivity activity, int position) {
        // Matches the tag FragmentPagerAdapter gives its pages: "android:switcher:" + pager id +
        // ":" + position. Position 0 lists all open offers and 1 lists the event's offers.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    private static RecyclerView list(ChangeVenueActivity activity, int position) {
        return (RecyclerView) page(activity, position).getView().findViewById(R.id.eventList);
    }

    private static String title(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.title)).getText().toString();
    }

    private String localEvent121(String column) {
        Cursor row = app.getContentResolver().query(DataProvider.CONTENT_URI_EVENTS, new String[]{column}, "event_id = 121", null, null);
        row.moveToFirst();
        String value = row.getString(0);
        row.close();
        return value;
    }

    @Test
    public void listsFillTheCityBoxFiltersAndOffersOutsideTheEventAreLocked() {
        ChangeVenueActivity activity = open();
        RecyclerView open = list(activity, 0);
        // Both tabs must match the counts the local store returns, and the event tab must not be
        // empty.
        assertEquals(DataLinkerService.getOffers(activity).size(), open.getAdapter().getItemCount());
        assertEquals(DataLinkerService.getOffersByEventId(activity, "121").size(), list(activity, 1).getAdapter().getItemCount());
        assertTrue(list(activity, 1).getAdapter().getItemCount() > 0);
        AutoCompleteTextView city = (AutoCompleteTextView) page(activity, 0).getView().findViewById(R.id.location);
        // The city suggestions arrive asynchronously; waiting for Lisbon shows that the added
        // venue reached the box's adapter.
        TestSupport.await(() -> ((ArrayAdapter<String>) city.getAdapter()).getPosition("Lisbon") >= 0);

        // Matching ignores case, so only venue 150 at 3 Rua Nova matches, and its two offers fill
        // the list with 152 first.
        city.setText("RUA nova");
        TestSupport.await(() -> open.getChildCount() == 2);
        assertEquals("Offer 152", title(open, 0));
        // Offer 152 ends one day from now, before the event two days out, so its button is
        // disabled; 151, ending in seven days, stays enabled.
        assertFalse(open.getChildAt(0).findViewById(R.id.selected).isEnabled());
        assertTrue(open.getChildAt(1).findViewById(R.id.selected).isEnabled());
    }

    @Test
    public void applyingAnOfferChangesTheEventAndTheMerchantChatOpens() throws Exception {
        ChangeVenueActivity activity = open();
        RecyclerView open = list(activity, 0);
        AutoCompleteTextView city = (AutoCompleteTextView) page(activity, 0).getView().findViewById(R.id.location);
        city.setText("nova");
        TestSupport.await(() -> open.getChildCount() == 2);

        // the server refuses an offer it has closed: the button does not stay checked
        JSONObject offer151 = b.state.offers.stream().filter(o -> o.optLong("id") == 151).findFirst().get();
        // Only the Backend's copy is changed, and it is reset afterwards so the next click on the
        // same row succeeds.
        offer151.put("expired", "1");
        open.getChildAt(1).findViewById(R.id.selected).performClick();
        // The button being enabled again marks the end of the request, and the box is then
        // expected unchecked.
        TestSupport.await(() -> open.getChildAt(1).findViewById(R.id.selected).isEnabled());
        assertFalse(((CompoundButton) open.getChildAt(1).findViewById(R.id.selected)).isChecked());
        offer151.put("expired", "0");

        open.getChildAt(1).findViewById(R.id.selected).performClick();
        // The local offer_id holds the server id, while business_id below holds the local id of
        // venue 150.
        TestSupport.await(() -> "151".equals(localEvent121("offer_id")));
        assertTrue(open.getChildAt(1).findViewById(R.id.selected).isEnabled());
        assertEquals("" + DataLinkerService.getLocalBusinessId(app, "150"), localEvent121("business_id"));
        assertEquals(151, b.event(121).getLong("offer_id"));
        assertEquals(150, b.event(121).getLong("business_id"));
        // A second open checks that a freshly built screen sees the applied offer and host.
        Event event = open().getEvent();
        assertEquals("151", event.getOffer().getOfferId());
        assertEquals("150", event.getHost().getBusinessId());

        open.getChildAt(1).findViewById(R.id.chatMerchant).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("151", chat.getStringExtra("offerId"));

        // another offer, on a reused row that showed a discount, shows none
        city.setText("harbour");
        // Offer 153 now sits in row 0, which earlier showed a 10 percent offer. With both discount
        // fields at 0, its detail must be empty and not left over from the old binding.
        TestSupport.await(() -> title(open, 0).equals("Offer 153"));
        assertEquals("", ((TextView) open.getChildAt(0).findViewById(R.id.offerDetail)).getText().toString());
        // applied from rows bound anew, it alone is checked, then and once bound again
        city.setText("");
        // An empty filter brings back all four rows, and row 1 is then expected to hold offer 153.
        TestSupport.await(() -> open.getChildCount() == 4);
        open.getChildAt(1).findViewById(R.id.selected).performClick();
        TestSupport.await(() -> "153".equals(localEvent121("offer_id")));
        // Applying 153 must uncheck 151, which was applied earlier, in every bound row and again
        // after the rows are bound anew.
        onlyChecked(open, "Offer 153");
        city.setText("nova");
        TestSupport.await(() -> open.getChildCount() == 2);
        onlyChecked(open, "Offer 153");
    }

    /**
     * The row title is the assertion message, so a failure names the row; each row must be checked
     * exactly when its title matches.
     */
    private static void onlyChecked(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(title(list, i), title(list, i).equals(title),
                    ((CompoundButton) list.getChildAt(i).findViewById(R.id.selected)).isChecked());
        }
    }
}
