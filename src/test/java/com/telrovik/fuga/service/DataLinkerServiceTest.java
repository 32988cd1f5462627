/*
 * Tests how DataLinkerService builds model objects from provider rows that are linked by local row
 * ids. Rows are inserted directly, and their link columns hold the local ids that insert returns;
 * the event's offer_id is the exception and holds the server offer id. The first test reads one
 * event back as a given user sees it, with its admin, venue, owner, offer and attendees. The
 * second test picks a business's offers by the business's server id.
 */
package com.telrovik.fuga.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.telrovik.fuga.messaging.DataProvider;
import com.telrovik.fuga.model.Event;
import com.telrovik.fuga.model.Offer;
import com.telrovik.fuga.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataLinkerServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Takes column names and values in turn and stores each value as its string form; for example,
     * insert(PROFILE, "user_id", 101, ...) stores user_id "101". Returns the last segment of the
     * new row's URI.
     */
    private String insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return resolver.insert(uri, values).getLastPathSegment();
    }

    @Test
    public void eventIsReadBackWithAdminHostOfferAndAttendees() {
        // local row ids differ from the server ids (1xx, 2xx, 3xx)
        insert(DataProvider.CONTENT_URI_PROFILE, "user_id", 150, "name", "Someone Else", "phone", "2025550150");
        String owner = insert(DataProvider.CONTENT_URI_PROFILE, "user_id", 101, "name", "Mira Okafor", "phone", "2025550101");
        String guest = insert(DataProvider.CONTENT_URI_PROFILE, "user_id", 102, "name", "Tomas Lindqvist", "phone", "2025550102");
        String venue = insert(DataProvider.CONTENT_URI_BUSINESS, "business_id", 301, "name", "Blue Door", "owner", owner,
                "latitude", 12.97, "longitude", 77.59);
        insert(DataProvider.CONTENT_URI_OFFERS, "offer_id", 205, "title", "Free dessert", "creator", venue);
        // The time is one day ahead (86400000 ms), written in UTC.
        String time = Utils.formatDateMilliSecondToUTC(System.currentTimeMillis() + 86400000L);
        String event = insert(DataProvider.CONTENT_URI_EVENTS, "event_id", 140, "title", "Birthday", "time", time,
                "admin", owner, "business_id", venue, "offer_id", 205);
        insert(DataProvider.CONTENT_URI_ATTENDEES, "event_id", event, "user_id", owner, "confirmed", 1);
        insert(DataProvider.CONTENT_URI_ATTENDEES, "event_id", event, "user_id", guest, "confirmed", 0);

        // Read as user 102, the guest whose attendance is unconfirmed.
        Event read = DataLinkerService.getEventById(context, "102", event);

        assertEquals("Mira Okafor", read.getAdmin().getName());
        assertEquals("Blue Door", read.getHost().getName());
        // The owner link holds a local id, yet the owner comes back with server user id 101.
        assertEquals("101", read.getHost().getOwner().getUserId());
        assertEquals("Free dessert", read.getOffer().getTitle());
        assertEquals(2, read.allAttendees());
        assertEquals(1, read.goingAttendees());
        // 102's attendee row is the unconfirmed one, and the event reports 102 as invited with the
        // status New Invite.
        assertTrue(read.areYouInvited());
        assertEquals("New Invite", read.getIndicator().getStatus());
        // A lookup by server event id 140 returns the same local id that insert gave.
        assertEquals(event, DataLinkerService.getEventByEventId(context, "102", "140").getId());
        assertEquals(1, DataLinkerService.getEvents(context, "102").size());
    }

    @Test
    public void businessOffersAreTheOnesItCreated() {
        String owner = insert(DataProvider.CONTENT_URI_PROFILE, "user_id", 101, "name", "Mira Okafor", "phone", "2025550101");
        // A second business of the same owner, with an offer of its own, so the lookup must tell
        // the two apart by creator.
        String other = insert(DataProvider.CONTENT_URI_BUSINESS, "business_id", 302, "name", "Red Lantern", "owner", owner);
        String venue = insert(DataProvider.CONTENT_URI_BUSINESS, "business_id", 301, "name", "Blue Door", "owner", owner);
        insert(DataProvider.CONTENT_URI_OFFERS, "offer_id", 205, "title", "Free dessert", "creator", venue);
        insert(DataProvider.CONTENT_URI_OFFERS, "offer_id", 206, "title", "Happy hour", "creator", other);

        // The argument is the server business_id 301. Only the offer whose creator is that
        // business's local id is returned.
        List<Offer> offers = DataLinkerService.getBusinessOffers(context, "301");
        assertEquals(1, offers.size());
        assertEquals("Free dessert", offers.get(0).getTitle());
        assertEquals("Blue Door", offers.get(0).getCreator().getName());
    }
}
