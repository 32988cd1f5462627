/*
 * Reads rows from the DataProvider content URIs for events, offers, profiles, businesses and
 * attendees, and turns each row into a model object. Linked objects are filled in by further
 * queries: each event row triggers lookups for its admin, the current user, its host business, its
 * offer and its attendee list, each offer gets its creator business, and each business gets its
 * owner profile. So one event list costs about six queries per row on top of the main one. The id
 * helpers at the end map local row ids (_id) to remote ids (user_id, business_id, event_id) and
 * back, and return 0 when no row matches. Every method is static and shares no state beyond TAG,
 * and each closes its own cursor whenever the query returns one.
 */
package com.telrovik.fuga.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.telrovik.fuga.messaging.DataProvider;
import com.telrovik.fuga.model.Attendee;
import com.telrovik.fuga.model.Business;
import com.telrovik.fuga.model.BusinessSelectionWrapper;
import com.telrovik.fuga.model.Contact;
import com.telrovik.fuga.model.Event;
import com.telrovik.fuga.model.Offer;
import com.telrovik.fuga.model.OfferSelectionWrapper;
import com.telrovik.fuga.model.User;
import com.telrovik.fuga.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class DataLinkerService {
    /**
     * Log tag; localProfileIdByNumber is its only user in this class.
     */
    static private final String TAG = "DataLinkerService:";

    /*
     * Query Events From Provider
     */
    static public List<Event> getEvents(Context context, String userId) {
        // Returns an empty list, never null, when the provider gives no cursor or no rows match.
        List<Event> events = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();

        // The "time > ?" filter compares the stored time with the text from
        // Utils.getCurrentUTCTime, so both must use the same format for only upcoming events to
        // pass; ordering by time puts the soonest event first.
        Cursor cursor = cr.query(
            DataProvider.CONTENT_URI_EVENTS,
            null,
            "time > ? ",
            new String[]{Utils.getCurrentUTCTime()},
            "time"
        );

        if (cursor != null) {
            while (cursor.moveToNext()) {
                Event event = new Event(cursor);

                // Foreign keys are read as ints and turned back into strings below; for example,
                // admin 5 becomes the path "5" appended to the profile URI.
                int adminId = cursor.getInt(cursor.getColumnIndex("admin"));
                int businessId = cursor.getInt(cursor.getColumnIndex("business_id"));
                int offerId = cursor.getInt(cursor.getColumnIndex("offer_id"));

                // admin is resolved by local profile row id through the appended URI path, while
                // the current user below is matched on the remote user_id column, so the two
                // lookups take different kinds of id.
                event.setAdmin(getUserById(context, "" + adminId));
                // The current user depends only on userId, not on the row, so every event in the
                // list gets the same user, looked up again for each row.
                event.setCurrentUser(getUserByUserId(context, userId));
                // business_id in the events table is passed to getBusinessById, which appends it
                // to the business URI, so it is used as the local business row id.
                event.setHost(getBusinessById(context, "" + businessId));
                event.setOffer(getOfferById(context, "" + offerId));
                // Attendees are matched on their event_id column using the id the Event read from
                // this row; getAttendeesByEventId returns an empty list rather than null.
                event.setAttendees(getAttendeesByEventId(context, event.getId()));

                events.add(event);
            }
            cursor.close();
        }

        return events;
    }

    /*
     * Query Events by date From Provider
     */
    static public List<Event> getCalendarEvents(Context context, String userId, String startDate, String endDate) {
        // Both bounds are inclusive. SQLite's datetime() puts each argument into its standard
        // date-time text, and an argument it cannot parse gives NULL, so the comparison then
        // matches no rows. The time column itself is not wrapped, so it must already be stored in
        // that text form for the range to work.
        final String where = "time >=  datetime(?) and time <=  datetime(?) ";
        final String[] whereArgs = {startDate, endDate};
        final String order = "time";

        List<Event> events = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();

        Cursor cursor = cr.query(
            DataProvider.CONTENT_URI_EVENTS,
            null,
            where,
            whereArgs,
            order
        );

        // Each row gets the same admin, current user, host, offer and attendee enrichment as in
        // getEvents.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Event event = new Event(cursor);

                int adminId = cursor.getInt(cursor.getColumnIndex("admin"));
                int businessId = cursor.getInt(cursor.getColumnIndex("business_id"));
                int offerId = cursor.getInt(cursor.getColumnIndex("offer_id"));

                event.setAdmin(getUserById(context, "" + adminId));
                event.setCurrentUser(getUserByUserId(context, userId));
                event.setHost(getBusinessById(context, "" + businessId));
                event.setOffer(getOfferById(context, "" + offerId));
                event.setAttendees(getAttendeesByEventId(context, event.getId()));

                events.add(event);
            }
            cursor.close();
        }

        return events;
    }

    /*
     * Query Events from business From Provider
     */
    static public List<Event> getBusinessEvents(Context context, String userId, String localBusinessId) {
        // Returns upcoming events hosted by one business. The result is an empty list when nothing
        // matches or the cursor is null.
        List<Event> events = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();

        // localBusinessId is compared with the events' business_id column, which this class treats
        // as the local business row id, so the caller must pass that id rather than the remote
        // one.
        Cursor cursor = cr.query(
            DataProvider.CONTENT_URI_EVENTS,
            null,
            "time > ? and business_id = ?",
            new String[]{Utils.getCurrentUTCTime(), localBusinessId},
            "time"
        );

        if (cursor != null) {
            while (cursor.moveToNext()) {
                Event event = new Event(cursor);

                int adminId = cursor.getInt(cursor.getColumnIndex("admin"));
                int businessId = cursor.getInt(cursor.getColumnIndex("business_id"));
                int offerId = cursor.getInt(cursor.getColumnIndex("offer_id"));

                event.setAdmin(getUserById(context, "" + adminId));
                event.setCurrentUser(getUserByUserId(context, userId));
                event.setHost(getBusinessById(context, "" + businessId));
                event.setOffer(getOfferById(context, "" + offerId));
                event.setAttendees(getAttendeesByEventId(context, event.getId()));

                events.add(event);
            }
            cursor.close();
        }
        return events;
    }

    /*
     * Query Events from other business From Provider
     */
    static public List<Event> getBusinessEventsAround(Context context, String userId, String localBusinessId) {
        List<Event> events = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();

        // The "<>" filter keeps upcoming events at every business except the given one; a row
        // whose business_id is NULL is also dropped, because NULL <> x is not true in SQL.
        Cursor cursor = cr.query(
            DataProvider.CONTENT_URI_EVENTS,
            null,
            "time > ? and business_id <> ?",
            new String[]{Utils.getCurrentUTCTime(), localBusinessId},
            "time"
        );

        if (cursor != null) {
            while (cursor.moveToNext()) {
                Event event = new Event(cursor);

                int adminId = cursor.getInt(cursor.getColumnIndex("admin"));
                int businessId = cursor.getInt(cursor.getColumnIndex("business_id"));
                int offerId = cursor.getInt(cursor.getColumnIndex("offer_id"));

                event.setAdmin(getUserById(context, "" + adminId));
                event.setCurrentUser(getUserByUserId(context, userId));
                event.setHost(getBusinessById(context, "" + businessId));
                event.setOffer(getOfferById(context, "" + offerId));
                event.setAttendees(getAttendeesByEventId(context, event.getId()));

                events.add(event);
            }
            cursor.close();
        }

        return events;
    }

    /*
     * Query current Offers that belong to no event
     */
    static public List<Offer> getOffers(Context context) {
        // Lists offers that have not yet ended and are not attached to any event, ordered so that
        // the offer ending soonest comes first.
        List<Offer> offers = new ArrayList<>();

        ContentResolver cr = context.getContentResolver();

        // event_id "0" marks an offer without an event, and "end_time > now" drops expired offers.
        Cursor cursor = cr.query(
            DataProvider.CONTENT_URI_OFFERS,
            null,
            "end_time > ? and event_id = ?",
            new String[]{Utils.getCurrentUTCTime(), "0"},
            "end_time"
        );

        if (cursor != null) {
            while (cursor.moveToNext()) {
                // OfferSelectionWrapper is added to a List<Offer>, so it is an Offer subtype that
                // carries extra state for selection screens.
                OfferSelectionWrapper offer = new OfferSelectionWrapper(cursor);

                // creator holds the local business row id, which getBusinessById appends to the
                // business URI.
                String businessId = cursor.getString(cursor.getColumnIndex("creator"));
                offer.setCreator(getBusinessById(context, businessId));

                offers.add(offer);
            }
            cursor.close();
        }

        return offers;
    }

    /*
     * Query the Offers the given business created, with that business set as creator
     */
    static public List<Offer> getBusinessOffers(Context context, String businessId) {
        // Unlike getOffers, this query has no end_time filter, so expired offers of the business
        // are returned too, ordered by end_time.
        List<Offer> offers = new ArrayList<>();

        ContentResolver cr = context.getContentResolver();

        // businessId is the remote business_id, while creator holds the local business row id.
        Cursor cursor = cr.query(
            DataProvider.CONTENT_URI_OFFERS,
            null,
            "creator = (select _id from business where business_id = ?)",
            new String[]{businessId},
            "end_time"
        );

        // An empty list is returned when the business has no offers, when no business row has that
        // business_id (the subselect yields NULL), or when the cursor is null.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                OfferSelectionWrapper offer = new OfferSelectionWrapper(cursor);

                // The lookup uses the same businessId for every row, so each offer gets its own
                // equal Business object, fetched again for each row.
                Business business = getBusinessByBusinessId(context, businessId);
                offer.setCreator(business);

                offers.add(offer);
            }
            cursor.close();
        }

        return offers;
    }

    /*
     * Query Offer by Offer Id
     */
    static public Offer getOfferByOfferId(Context context, String offerId) {
        // Stays null when no row has this offer_id or the cursor is null.
        Offer offer = null;

        ContentResolver cr = context.getContentResolver();

        Cursor cursor = cr.query(
            DataProvider.CONTENT_URI_OFFERS,
            null,
            "offer_id = ? ",
            new String[]{offerId},
            "end_time"
        );

        if (cursor != null) {
            // When several rows match, each one overwrites offer, so the last row wins; with the
            // end_time order that is the offer ending latest.
            while (cursor.moveToNext()) {
                offer = new Offer(cursor);

                String businessId = cursor.getString(cursor.getColumnIndex("creator"));
                offer.setCreator(getBusinessByBusinessId(context, businessId));
            }
            cursor.close();
        }

        return offer;
    }

        /*
     * Query current Offers for an event
     */
    static public List<Offer> getOffersByEventId(Context context, String eventId) {
        // Returns current offers attached to one event as plain Offer objects; the wrapped variant
        // below runs the same query.
        List<Offer> offers = new ArrayList<>();

        ContentResolver cr = context.getContentResolver();

        // eventId is compared with the offers' event_id column, and expired offers are excluded by
        // the end_time check.
        Cursor cursor = cr.query(
            DataProvider.CONTENT_URI_OFFERS,
            null,
            "end_time > ? and event_id = ?",
            new String[]{Utils.getCurrentUTCTime(), eventId},
            "end_time"
        );

        if (cursor != null) {
            while (cursor.moveToNext()) {
                Offer offer = new Offer(cursor);

                String businessId = cursor.getString(cursor.getColumnIndex("creator"));
                // As in getOffers, creator is resolved as a local business row id.
                offer.setCreator(getBusinessById(context, businessId));
                offers.add(offer);
            }
            cursor.close();
        }

        return offers;
    }

    /*
     * Query current Offers for an event (Wrapped for selection)
     */
    static public List<Offer> getWrappedOffersByEventId(Context context, String eventId) {
        // Same selection, order and creator lookup as getOffersByEventId, but each row becomes an
        // OfferSelectionWrapper for selection lists.
        List<Offer> offers = new ArrayList<>();

        ContentResolver cr = context.getContentResolver();

        Cursor cursor = cr.query(
            DataProvider.CONTENT_URI_OFFERS,
            null,
            "end_time > ? and event_id = ?",
            new String[]{Utils.getCurrentUTCTime(), eventId},
            "end_time"
        );

        if (cursor != null) {
            while (cursor.moveToNext()) {
                OfferSelectionWrapper offer = new OfferSelectionWrapper(cursor);

                String businessId = cursor.getString(cursor.getColumnIndex("creator"));
                offer.setCreator(getBusinessById(context, businessId));
                offers.add(offer);
            }
            cursor.close();
        }

        return offers;
    }

    /*
     * Query Event from Id
     */
    static public Event getEventById(Context context, String userId, String id) {
        // id is the local event row id; it is appended to the events URI so that the provider
        // addresses a single row.
        Event event = null;
        ContentResolver cr = context.getContentResolver();

        Cursor cursor = cr.query(
            Uri.withAppendedPath(DataProvider.CONTENT_URI_EVENTS, id),
            null,
            null,
            null,
            "time"
        );

        if (cursor != null) {
            // If the cursor has more than one row, the loop keeps the last one; with no row the
            // method returns null.
            while (cursor.moveToNext()) {
                event = new Event(cursor);

                int adminId = cursor.getInt(cursor.getColumnIndex("admin"));
                int businessId = cursor.getInt(cursor.getColumnIndex("business_id"));
                int offerId = cursor.getInt(cursor.getColumnIndex("offer_id"));

                event.setAdmin(getUserById(context, "" + adminId));
                event.setCurrentUser(getUserByUserId(context, userId));
                event.setHost(getBusinessById(context, "" + businessId));
                event.setOffer(getOfferById(context, "" + offerId));
                event.setAttendees(getAttendeesByEventId(context, event.getId()));
            }
            cursor.close();
        }

        return event;
    }

    /*
     * Query Event from Event Id
     */
    static public Event getEventByEventId(Context context, String userId, String eventId) {
        // Finds an event by its remote event_id. If two rows share that id, the one with the later
        // time wins, because rows come in time order and each row overwrites event. For example,
        // rows at times t1 < t2 yield the event at t2.
        Event event = null;
        ContentResolver cr = context.getContentResolver();

        Cursor cursor = cr.query(
            DataProvider.CONTENT_URI_EVENTS,
            null,
            "event_id = ?",
            new String[]{eventId},
            "time"
        );

        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The enrichment matches getEvents, including the profile lookup for userId on
                // every matching row.
                event = new Event(cursor);

                int adminId = cursor.getInt(cursor.getColumnIndex("admin"));
                int businessId = cursor.getInt(cursor.getColumnIndex("business_id"));
                int offerId = cursor.getInt(cursor.getColumnIndex("offer_id"));

                event.setAdmin(getUserById(context, "" + adminId));
                event.setCurrentUser(getUserByUserId(context, userId));
                event.setHost(getBusinessById(context, "" + businessId));
                event.setOffer(getOfferById(context, "" + offerId));
                event.setAttendees(getAttendeesByEventId(context, event.getId()));
            }
            cursor.close();
        }

        return event;
    }

    /*
    * Query Profile By Id From Provider
    */
    static public User getUserById(Context context, String id) {
        // id is the local profile row id. Only the first row is read, and the method returns null
        // when the row is absent or the cursor is null.
        User user = null;
        Cursor cursor = context.getContentResolver().query(
            Uri.withAppendedPath(DataProvider.CONTENT_URI_PROFILE, id),
            null,
            null,
            null,
            null
        );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                user = new User(cursor);
            }
            cursor.close();
        }

        return user;
    }

    /*
     * Query Profile By User Id From Provider
     */
    static public User getUserByUserId(Context context, String userId) {
        // userId is the remote user_id, not the row id; the first matching profile is used.
        User user = null;
        Cursor cursor = context.getContentResolver().query(
            DataProvider.CONTENT_URI_PROFILE,
            null,
            "user_id = ? ",
            new String[]{userId},
            null
        );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                user = new User(cursor);
            }
            cursor.close();
        }

        return user;
    }

    /*
    * Query Business By Id From Provider
    */
    static public Business getBusinessById(Context context, String id) {
        // id is the local business row id appended to the URI; the result is null when no row
        // exists.
        Business business = null;
        Cursor cursor = context.getContentResolver().query(
            Uri.withAppendedPath(DataProvider.CONTENT_URI_BUSINESS, id),
            null,
            null,
            null,
            null
        );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // owner is read from this cursor before the nested profile query runs. It is
                // treated as a local profile row id, because getUserById appends it to the profile
                // URI.
                String ownerId = cursor.getString(cursor.getColumnIndex("owner"));
                business = new Business(cursor);

                business.setOwner(getUserById(context, ownerId));
            }
            cursor.close();
        }

        return business;
    }

    /*
    * Query Businesses From Provider
    */
    static public List<Business> getAllBusinesses(Context context) {
        // No selection or sort order is given, so every business row comes back in the provider's
        // default order, each wrapped for selection.
        List<Business> businesses = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(
            DataProvider.CONTENT_URI_BUSINESS,
            null,
            null,
            null,
            null
        );

        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The owner lookup runs one extra profile query for each business row.
                String ownerId = cursor.getString(cursor.getColumnIndex("owner"));
                Business business = new BusinessSelectionWrapper(cursor);

                business.setOwner(getUserById(context, ownerId));
                businesses.add(business);
            }
            cursor.close();
        }

        return businesses;
    }

    /*
    * Query Business By Business Id From Provider
    */
    static public Business getBusinessByBusinessId(Context context, String businessId) {
        // business_id is the remote id. If several rows share it, only the first one returned is
        // used.
        Business business = null;
        Cursor cursor = context.getContentResolver().query(
            DataProvider.CONTENT_URI_BUSINESS,
            null,
            "business_id = ? ",
            new String[]{businessId},
            null
        );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String ownerId = cursor.getString(cursor.getColumnIndex("owner"));
                business = new Business(cursor);

                business.setOwner(getUserById(context, ownerId));
            }
            cursor.close();
        }

        return business;
    }

    /*
    * Query Offer by Offer Id From Provider
    */
    static private Offer getOfferById(Context context, String id) {
        // Private helper for event enrichment. id is the local offer row id, and unlike the public
        // offer methods it attaches no creator.
        Offer offer = null;
        Cursor offerCursor = context.getContentResolver().query(
            Uri.withAppendedPath(DataProvider.CONTENT_URI_OFFERS, id),
            null,
            null,
            null,
            null
        );

        if (offerCursor != null) {
            if (offerCursor.moveToFirst()) {
                offer = new Offer(offerCursor);
            }
            offerCursor.close();
        }

        return offer;
    }

    /*
    * Query Attendees By Event Id From Provider
    */
    static private List<Attendee> getAttendeesByEventId(Context context, String eventId) {
        // Attendees are matched on event_id with no sort order. The list is empty, never null,
        // when there are none or the cursor is null.
        Cursor attendeeCursor = context.getContentResolver().query(
            DataProvider.CONTENT_URI_ATTENDEES,
            null,
            "event_id = ? ",
            new String[]{eventId},
            null
        );

        List<Attendee> attendees = new ArrayList<>();
        if (attendeeCursor != null) {
            while (attendeeCursor.moveToNext()) {
                attendees.add(new Attendee(attendeeCursor));
            }
            attendeeCursor.close();
        }

        return attendees;
    }

    /*
    * Query Contact from Phone
    */
    static public long localProfileIdByNumber(Context context, String number) {
        // Only _id is projected. phone must match exactly, so the same number written in another
        // format finds no row and 0 is returned.
        long id = 0;
        Cursor cursor = context.getContentResolver().query(
            DataProvider.CONTENT_URI_PROFILE,
            new String[]{"_id"},
            "phone = ? ",
            new String[]{number},
            null
        );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // getInt reads the row id, which is then widened to the long return type.
                id = cursor.getInt(cursor.getColumnIndex("_id"));
            }
            cursor.close();
        }

        // Logs the queried number and the id found, which is 0 when nothing matched.
        Log.d(TAG, "Number:" + number + " id:" + id);
        return id;
    }

    /*
     * Query Contacts, skipping those whose name is their phone number
     */
    static public List<Contact> getContacts(Context context) {
        // Reads every profile row, ordered by name.
        List<Contact> contacts = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();

        Cursor cursor = cr.query(DataProvider.CONTENT_URI_PROFILE,
            null,
            null,
            null,
            "name"
        );

        if (cursor != null) {
            while (cursor.moveToNext()) {
                Contact contact = new Contact(cursor);

                // A profile whose name equals its phone number, ignoring case, is skipped; for
                // example, phone "5551234" with name "5551234" is left out. getPhone() must not
                // return null here, or the call throws NullPointerException.
                if (!contact.getPhone().equalsIgnoreCase(contact.getName())) {
                    contacts.add(contact);
                }
            }
            cursor.close();
        }

        return contacts;
    }

    /*
    * Query Local Profile ID from User Id
    */
    static public int getLocalProfileId(Context context, String adminId) {
        // Maps a remote user_id to the local profile _id, despite the parameter name; returns 0
        // when no profile matches.
        int id = 0;
        Cursor cursor = context.getContentResolver().query(
            DataProvider.CONTENT_URI_PROFILE,
            new String[]{"_id"},
            "user_id = ? ",
            new String[]{adminId},
            null
        );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getInt(cursor.getColumnIndex("_id"));
            }
            cursor.close();
        }

        return id;
    }

    /*
    * Query Web Profile(user_id) id from local Id
    */
    static public int getWebProfileId(Context context, String localUserId) {
        // Reverse of getLocalProfileId: looks up the profile by its local _id and returns its
        // user_id as an int, or 0 when no row matches.
        int id = 0;
        Cursor cursor = context.getContentResolver().query(
            DataProvider.CONTENT_URI_PROFILE,
            new String[]{"user_id"},
            "_id = ? ",
            new String[]{localUserId},
            null
        );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getInt(cursor.getColumnIndex("user_id"));
            }
            cursor.close();
        }

        return id;
    }

    /*
    * Query Local Business ID from remote (web) id
    */
    static public long getLocalBusinessId(Context context, String business_id) {
        // Maps a remote business_id to the local business _id, which events and offers store as
        // their business references; returns 0 when none matches.
        long id = 0;
        Cursor cursor = context.getContentResolver().query(
            DataProvider.CONTENT_URI_BUSINESS,
            new String[]{"_id"},
            "business_id = ? ",
            new String[]{business_id},
            null
        );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getInt(cursor.getColumnIndex("_id"));
            }
            cursor.close();
        }

        return id;
    }

    /*
    * Query Local Events Id from Event Id
    */
    static public int getLocalEventId(Context context, String event_id) {
        // Maps a remote event_id to the local event _id, for example for getEventById; returns 0
        // when no event matches.
        int id = 0;
        Cursor cursor = context.getContentResolver().query(
            DataProvider.CONTENT_URI_EVENTS,
            new String[]{"_id"},
            "event_id = ? ",
            new String[]{event_id},
            null
        );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getInt(cursor.getColumnIndex("_id"));
            }
            cursor.close();
        }

        return id;
    }
}
