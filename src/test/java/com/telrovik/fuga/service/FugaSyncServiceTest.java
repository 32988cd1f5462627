/*
 * Tests FugaSyncService actions against a Backend started for each test. Each action runs on a
 * freshly built service and usually waits for its SYNCED broadcast. Events come with their admin,
 * venue and attendees linked by local ids, and a second sync updates rows in place. Offers link to
 * the business synced before them, and a business user's discover sync adds more events. Contacts
 * come from a provider declared here, and location updates post given or last-known coordinates.
 */
package com.telrovik.fuga.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.telrovik.fuga.TestSupport;
import com.telrovik.fuga.messaging.DataProvider;
import com.telrovik.fuga.utils.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class FugaSyncServiceTest {

    private Backend backend;
    private Application app;

    @Before
    public void setUp() {
        backend = Backend.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void eventsComeWithAdminHostAndAttendeesAndResyncUpdates() throws Exception {
        TestSupport.signIn(101);
        sync(new Intent("fuga.action.SYNC_EVENTS"), "com.webeasts.fuga.EVENT_SYNCED");

        // the upcoming events of user 101 (123 is past)
        assertEquals(set("121", "122", "124"), column(rows(DataProvider.CONTENT_URI_EVENTS), "event_id"));
        // The event's admin holds the local profile _id, which profile() maps back to server user
        // 101.
        ContentValues dinner = event("121");
        assertEquals("101", profile(dinner.getAsLong("admin")).getAsString("user_id"));
        // business_id on an event row is the local _id of the business row, whose own business_id
        // is the server id 111.
        ContentValues host = rows(DataProvider.CONTENT_URI_BUSINESS, "_id = ?", dinner.getAsString("business_id")).get(0);
        assertEquals("111", host.getAsString("business_id"));
        assertEquals("102", profile(host.getAsLong("owner")).getAsString("user_id"));
        assertEquals(set("101:1", "102:0"), attendees(dinner));

        // After the server's copy of event 121 changes, the second sync must update the stored row
        // rather than add one.
        backend.event(121).put("title", "Friday dinner, upstairs").put("offer_id", 132);
        sync(new Intent("fuga.action.SYNC_EVENTS"), "com.webeasts.fuga.EVENT_SYNCED");
        // There are still three events and two profiles, so the resync adds neither.
        assertEquals(3, rows(DataProvider.CONTENT_URI_EVENTS).size());
        assertEquals("Friday dinner, upstairs", event("121").getAsString("title"));
        // The event's offer_id holds the server offer id 132.
        assertEquals("132", event("121").getAsString("offer_id"));
        assertEquals(set("101:1", "102:0"), attendees(event("121")));
        assertEquals(2, rows(DataProvider.CONTENT_URI_PROFILE).size());
    }

    @Test
    public void offersComeWithTheirCreatingBusiness() throws Exception {
        TestSupport.signIn(101);
        // Businesses are synced first, so the offers sync below has a business row to link each
        // offer's creator to.
        sync(new Intent("fuga.action.SYNC_BUSINESS"), "com.webeasts.fuga.BUSINESS_SYNCED");
        ContentValues business = rows(DataProvider.CONTENT_URI_BUSINESS).get(0);
        assertEquals("111", business.getAsString("business_id"));
        assertEquals("Porto", business.getAsString("area"));
        assertEquals("102", profile(business.getAsLong("owner")).getAsString("user_id"));

        sync(new Intent("fuga.action.SYNC_OFFERS"), "com.webeasts.fuga.OFFER_SYNCED");
        List<ContentValues> offers = rows(DataProvider.CONTENT_URI_OFFERS);
        assertEquals(set("131", "132", "133"), column(offers, "offer_id"));
        // All three offers point at the one business by its local _id.
        assertEquals(set(business.getAsString("_id")), column(offers, "creator"));
    }

    @Test
    public void businessSyncsEventsAtItsVenueAndEventsOpenToOffers() throws Exception {
        TestSupport.signIn(102);
        sync(new Intent("fuga.action.SYNC_EVENTS"), "com.webeasts.fuga.EVENT_SYNCED");
        // As owner 102 of the venue of event 121, the events sync brings only that event.
        assertEquals(set("121"), column(rows(DataProvider.CONTENT_URI_EVENTS), "event_id"));

        // The discover sync reports with the same EVENT_SYNCED broadcast. Here it adds event 124
        // and sends the venue's server business_id 111 to /api/discoverForBusiness.
        sync(new Intent("fuga.action.SYNC_DISCOVERS"), "com.webeasts.fuga.EVENT_SYNCED");
        assertEquals(set("121", "124"), column(rows(DataProvider.CONTENT_URI_EVENTS), "event_id"));
        assertEquals("111", new JSONObject(backend.last("/api/discoverForBusiness")[1]).getString("business_id"));
    }

    @Test
    public void contactsComeFromTheDeviceContactList() {
        // Registers the Contacts provider below under the contacts authority, so the sync's
        // contact queries reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        sync(new Intent("fuga.action.SYNC_CONTACTS"), "com.webeasts.fuga.CONTACT_SYNCED");

        ContentValues contact = rows(DataProvider.CONTENT_URI_PROFILE).get(0);
        assertEquals("Ines Moreira", contact.getAsString("name"));
        // The stored phone is whatever Utils.formatToNational gives for the contact's number, and
        // is_local marks the row as a device contact.
        assertEquals(Utils.formatToNational(Contacts.NUMBER), contact.getAsString("phone"));
        assertEquals("1", contact.getAsString("is_local"));
    }

    @Test
    public void contactsObserverGoesWithTheService() {
        // Creating the service registers exactly one observer on the contacts URI, and destroying
        // it removes that observer, so no observer outlives the service.
        ServiceController<FugaSyncService> service = Robolectric.buildService(FugaSyncService.class).create();
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(ContactsContract.Contacts.CONTENT_URI).size());
        service.destroy();
        assertEquals(0, shadowOf(app.getContentResolver()).getContentObservers(ContactsContract.Contacts.CONTENT_URI).size());
    }

    @Test
    public void updateLocationPostsTheGivenOrTheDevicePosition() throws Exception {
        TestSupport.signIn(101);
        // Coordinates passed as extras are posted for user 101 as given.
        start(new Intent("fuga.action.UPDATE_LOCATION").putExtra("user_id", 101)
                .putExtra("latitude", 41.149).putExtra("longitude", -8.611).putExtra("known_time", 1765500000000L));
        TestSupport.await(() -> backend.last("/api/updatelocation") != null);
        assertEquals(41.149, backend.user(101).getDouble("latitude"), 1e-9);
        assertEquals(-8.611, backend.user(101).getDouble("longitude"), 1e-9);

        // approximate location only: the device's fix is still posted and sent with the discover sync
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location near = new Location(LocationManager.NETWORK_PROVIDER);
        near.setLatitude(41.15);
        near.setLongitude(-8.61);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, near);
        // Without extras, the position set on the network provider is the one posted.
        start(new Intent("fuga.action.UPDATE_LOCATION"));
        TestSupport.await(() -> backend.user(101).optDouble("latitude") == 41.15);
        // The same position is also set for GPS, and the discover request then carries latitude
        // "41.15".
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, near);
        start(new Intent("fuga.action.SYNC_DISCOVERS"));
        TestSupport.await(() -> backend.last("/api/discover") != null);
        assertEquals("41.15", new JSONObject(backend.last("/api/discover")[1]).getString("latitude"));

        // With fine permission, the GPS fix, stamped with the current time, is posted with both
        // coordinates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(38.722);
        fix.setLongitude(-9.139);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        start(new Intent("fuga.action.UPDATE_LOCATION"));
        TestSupport.await(() -> backend.user(101).optDouble("latitude") == 38.722);
        assertEquals(-9.139, backend.user(101).getDouble("longitude"), 1e-9);
    }

    /** The device's contact list: one person with a phone number. */
    public static class Contacts extends ContentProvider {
        static final String NUMBER = "+1 650-253-0000";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every query returns this one row with these five phone columns, whatever its URI,
            // projection or selection.
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone._ID, Phone.TYPE, Phone.LABEL, Phone.NUMBER, Phone.DISPLAY_NAME});
            cursor.addRow(new Object[]{1, Phone.TYPE_MOBILE, null, NUMBER, "Ines Moreira"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The write methods change nothing and report no rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private void start(Intent intent) {
        // Each call builds a new service instance and runs the intent as its first start, with
        // flags 0 and start id 1.
        Robolectric.buildService(FugaSyncService.class, intent).create().startCommand(0, 1);
    }

    private void sync(Intent intent, String synced) {
        // Earlier broadcasts are cleared first. This stops a previous sync's broadcast of the same
        // action, as in the two event syncs of the first test, from ending the wait.
        shadowOf(app).clearBroadcastIntents();
        start(intent);
        TestSupport.await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> synced.equals(i.getAction())));
    }

    private List<ContentValues> rows(Uri uri, String selection, String... args) {
        List<ContentValues> rows = new ArrayList<>();
        // With no args, the selection args are null; rows(uri) also passes a null selection, so it
        // reads every row.
        Cursor cursor = app.getContentResolver().query(uri, null, selection, args.length == 0 ? null : args, null);
        while (cursor.moveToNext()) {
            ContentValues row = new ContentValues();
            // Each row is copied into its own ContentValues before the cursor moves on and is
            // closed.
            DatabaseUtils.cursorRowToContentValues(cursor, row);
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    private List<ContentValues> rows(Uri uri) {
        return rows(uri, null);
    }

    private ContentValues event(String eventId) {
        // event and profile return the first matching row and throw IndexOutOfBoundsException when
        // no row matches.
        return rows(DataProvider.CONTENT_URI_EVENTS, "event_id = ?", eventId).get(0);
    }

    private ContentValues profile(long id) {
        return rows(DataProvider.CONTENT_URI_PROFILE, "_id = ?", String.valueOf(id)).get(0);
    }

    /** "server user id:confirmed" of each attendee row of the event. */
    private Set<String> attendees(ContentValues event) {
        Set<String> attendees = new HashSet<>();
        // The profile.user_id column turns each attendee's link into a server user id, and each
        // entry reads "user:confirmed", such as "101:1".
        Cursor cursor = app.getContentResolver().query(DataProvider.CONTENT_URI_ATTENDEES, new String[]{"profile.user_id", "confirmed"},
                "event_id = ?", new String[]{event.getAsString("_id")}, null);
        while (cursor.moveToNext()) attendees.add(cursor.getString(0) + ":" + cursor.getString(1));
        cursor.close();
        return attendees;
    }

    private static Set<String> column(List<ContentValues> rows, String name) {
        // Collects a column's values into a set, so the checks ignore row order.
        Set<String> values = new HashSet<>();
        for (ContentValues row : rows) values.add(row.getAsString(name));
        return values;
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }
}
