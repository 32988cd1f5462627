package com.telrovik.fuga.messaging;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.telrovik.fuga.utils.Utils;

public class DataProvider extends ContentProvider {


    /**
     * Set once in onCreate, which the framework calls before any data method. query, insert,
     * delete and update each get their SQLiteDatabase from this helper.
     */
    private DbHelper dbHelper = null;
    // database
    public static final String TABLE_MESSAGES = "messages";
    public static final String TABLE_PROFILE = "profile";
    public static final String TABLE_EVENTS = "events";

    /**
     * Autoincrement primary key in every table DbHelper creates. Single-row URIs for messages,
     * profile, business, events and attendees address rows by this column; offers URIs use
     * offer_id instead.
     */
    public static final String COL_ID = "_id";
    public static final String COL_TYPE = "type";
    public static final String COL_MESSAGE = "message";
    /**
     * Stores a MessageType ordinal, so INCOMING is 0 and OUTGOING is 1. insert compares this value
     * with INCOMING.ordinal() to decide whether to bump the sender's profile count. Reordering the
     * enum would therefore change the meaning of rows already stored.
     */
    public static final String COL_MESSAGE_TYPE = "message_type";
    /**
     * In messages this column defaults to current_timestamp. In events it is written by the caller
     * and compared through SQLite datetime() in the extended queries, so it must hold a string
     * that datetime() can parse.
     */
    public static final String COL_TIME = "time";

    public static final String REG_ID = "regId";


    // Events table columns
    public static final String COL_OFFER_ID = "offer_id";
    public static final String COL_EVENT_ID = "event_id";
    public static final String COL_DESC = "description";
    public static final String COL_VISIBILITY = "visibility";
    public static final String COL_VENUE = "event_venue";
    public static final String COL_LATITUDE = "event_latitude";
    public static final String COL_LONGITUDE = "event_longitude";
    public static final String COL_SIZE = "size";
    /**
     * The profile table's count column. It is spelled as a literal in the profile create
     * statement, and insert raises it by one for each incoming message whose counterpart equals
     * that profile's user_id.
     */
    public static final String COL_COUNT = "count";


    // Profile table columns
    public static final String COL_USER_ID = "user_id";
    public static final String COL_NAME = "name";
    public static final String COL_EMAIL = "email";
    public static final String COL_PHONE = "phone";
    /**
     * In messages, holds the other party's user id. insert matches it against profile.user_id, not
     * profile._id, when counting incoming messages.
     */
    public static final String COL_COUNTERPART = "counterpart";
    public static final String COL_PICTURE = "picture";

    /**
     * Events with group_type 1 appear in the extended-events listing and those with 0 in the
     * discover listing. The column defaults to 0.
     */
    public static final String COL_GROUP_TYPE = "group_type";
    public static final String COL_UPDATED = "updated";

    /**
     * Holds a profile _id: the extended event queries read admin_name and admin_pic from the
     * profile row whose _id equals e.admin.
     */
    public static final String COL_ADMIN = "admin";
    /**
     * senderEmail and receiverEmail are plain key names; the messages table has no such columns.
     */
    public static final String COL_SENDER_EMAIL = "senderEmail";
    public static final String COL_RECEIVER_EMAIL = "receiverEmail";
    public static final String COL_CREATED = "created";
    public static final String COL_TITLE = "title";
    /**
     * Created with default 0 in every table except messages and profile, and as a text column in
     * business. None of the statements in this provider filter on it.
     */
    public static final String COL_DELETED = "deleted";
    public static final String FROM = "from";
    public static final String TO = "to";
    public static final String MESSAGE = "message";
    public static final String TYPE = "type";




    // Message type
    public enum MessageType {INCOMING, OUTGOING}

    // URI to point to provider root
    public static final Uri CONTENT_URI_MESSAGES = Uri.parse("content://com.telrovik.fuga.provider/" + TABLE_MESSAGES);
    /**
     * Each content URI shares the authority registered in uriMatcher. A URI with a different
     * authority gets NO_MATCH, and every operation then throws IllegalArgumentException.
     */
    public static final Uri CONTENT_URI_PROFILE = Uri.parse("content://com.telrovik.fuga.provider/" + TABLE_PROFILE);
    public static final Uri CONTENT_URI_EVENTS = Uri.parse("content://com.telrovik.fuga.provider/" + TABLE_EVENTS);
    /**
     * The two extended URIs name no table. query maps them to raw SQL, while insert, delete and
     * update have no case for them and throw. Writes to events notify these URIs so their cursors
     * refresh.
     */
    public static final Uri CONTENT_URI_EXTENDED_DISCOVER_EVENTS = Uri.parse("content://com.telrovik.fuga.provider/extended-discover-events");
    public static final Uri CONTENT_URI_EXTENDED_EVENTS = Uri.parse("content://com.telrovik.fuga.provider/extended-events");
    public static final Uri CONTENT_URI_BUSINESS = Uri.parse("content://com.telrovik.fuga.provider/" + Business.TABLE_NAME);
    public static final Uri CONTENT_URI_ATTENDEES = Uri.parse("content://com.telrovik.fuga.provider/" + Attendees.TABLE_NAME);
    public static final Uri CONTENT_URI_OFFERS = Uri.parse("content://com.telrovik.fuga.provider/" + Offers.TABLE_NAME);
    public static final Uri CONTENT_URI_OFFER_TEMPLATES = Uri.parse("content://com.telrovik.fuga.provider/offer-templates");

    // Constant to identify the requested operation
    private static final int MESSAGES_ALLROWS = 1;
    private static final int MESSAGES_SINGLE_ROW = 2;
    private static final int PROFILE_ALLROWS = 3;
    private static final int PROFILE_SINGLE_ROW = 4;
    private static final int EVENT_ALLROWS = 5;
    private static final int EVENT_SINGLE_ROW = 6;
    /**
     * The attendees pair is numbered 8 for all rows and 7 for a single row, the reverse of the
     * other pairs. Only the distinctness of the values matters to the switches.
     */
    private static final int ATTENDEES_ALLROWS = 8;
    private static final int ATTENDEES_SINGLE_ROW = 7;
    private static final int BUSINESS_ALLROWS = 9;
    private static final int BUSINESS_SINGLE_ROW = 10;
    public static final int EXTENDED_EVENT_ALLROWS = 11;
    public static final int EXTENDED_EVENT_SINGLE_ROW = 12;
    public static final int OFFERS_SINGLE_ROW = 13;
    public static final int OFFERS_ALLROWS = 14;
    /**
     * query, insert, delete and update have no case for either offer-templates code. A matched
     * offer-templates URI therefore falls to their default branch and throws
     * IllegalArgumentException.
     */
    public static final int OFFER_TEMPLATES_SINGLE_ROW = 15;
    public static final int OFFER_TEMPLATES__ALLROWs = 16;
    public static final int EXTENDED_DISCOVER_EVENT_ALLROWS = 17;


    /**
     * The root code is NO_MATCH (-1), so any URI not registered below makes match() return -1.
     * That lands in the default branch of each switch.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // "#" matches only a numeric segment. For example, messages/5 yields MESSAGES_SINGLE_ROW,
        // messages yields MESSAGES_ALLROWS, and messages/abc yields NO_MATCH. Single-row branches
        // can thus assume the last path segment is digits.
        uriMatcher.addURI("com.telrovik.fuga.provider", "messages", MESSAGES_ALLROWS);
        uriMatcher.addURI("com.telrovik.fuga.provider", "messages/#", MESSAGES_SINGLE_ROW);
        uriMatcher.addURI("com.telrovik.fuga.provider", "profile", PROFILE_ALLROWS);
        uriMatcher.addURI("com.telrovik.fuga.provider", "profile/#", PROFILE_SINGLE_ROW);
        uriMatcher.addURI("com.telrovik.fuga.provider", "business", BUSINESS_ALLROWS);
        uriMatcher.addURI("com.telrovik.fuga.provider", "business/#", BUSINESS_SINGLE_ROW);
        uriMatcher.addURI("com.telrovik.fuga.provider", "events", EVENT_ALLROWS);
        uriMatcher.addURI("com.telrovik.fuga.provider", "events/#", EVENT_SINGLE_ROW);
        // extended-events with no id selects the listing query and extended-events/<n> selects the
        // single-event query. Only query() handles these codes.
        uriMatcher.addURI("com.telrovik.fuga.provider", "extended-events/", EXTENDED_EVENT_ALLROWS);
        uriMatcher.addURI("com.telrovik.fuga.provider", "extended-discover-events/", EXTENDED_DISCOVER_EVENT_ALLROWS);
        uriMatcher.addURI("com.telrovik.fuga.provider", "extended-events/#", EXTENDED_EVENT_SINGLE_ROW);
        // attendees/<n> is accepted by delete only; query and update have no single-row attendees
        // case.
        uriMatcher.addURI("com.telrovik.fuga.provider", "attendees/", ATTENDEES_ALLROWS);
        uriMatcher.addURI("com.telrovik.fuga.provider", "attendees/#", ATTENDEES_SINGLE_ROW);
        // For offers, the number after the slash is matched against the offer_id column, not _id,
        // in query and update.
        uriMatcher.addURI("com.telrovik.fuga.provider", "offers/", OFFERS_ALLROWS);
        uriMatcher.addURI("com.telrovik.fuga.provider", "offers/#", OFFERS_SINGLE_ROW);
        uriMatcher.addURI("com.telrovik.fuga.provider", "offer-templates/", OFFER_TEMPLATES__ALLROWs);
        uriMatcher.addURI("com.telrovik.fuga.provider", "offer-templates/#", OFFER_TEMPLATES_SINGLE_ROW);


    }

    // Offers table
    public static class Offers {
        /**
         * Column names for the offers table. offer_id defaults to 0 and is the key that
         * single-offer URIs and insert's returned URI carry.
         */
        public static final String TABLE_NAME = "offers";
        public static final String OFFER_ID = "offer_id";
        public static final String EVENT_ID = "event_id";
        public static final String TITLE = "title";
        public static final String START_TIME = "start_time";
        public static final String END_TIME = "end_time";
        public static final String DISCOUNT_PERCENT = "discount_percent";
        public static final String DISCOUNT_AMOUNT = "discount_amount";
        public static final String ADDITIONAL = "additional";
        public static final String DESCRIPTION = "description";
        public static final String PICTURE = "picture";
        public static final String LIMITED = "limited";
        public static final String CRITERIA = "criteria";
        public static final String TYPE = "type";
        public static final String COUPON_REQUIRED = "coupon_required";
        public static final String USERS = "user";
        public static final String EXPIRED = "expired";
        public static final String CREATOR = "creator";
    }

    // Offer templates table
    public static class OfferTemplates {
        /**
         * Column names for the offer_templates table, which shares most offer columns but has no
         * offer_id, start or end time, expiry, creator or event link.
         */
        public static final String TABLE_NAME = "offer_templates";
        public static final String NAME = "name";
        public static final String TITLE = "title";
        public static final String TIME = "time";
        public static final String DISCOUNT_PERCENT = "discount_percent";
        public static final String DISCOUNT_AMOUNT = "discount_amount";
        public static final String ADDITIONAL = "additional";
        public static final String DESCRIPTION = "description";
        public static final String PICTURE = "picture";
        public static final String LIMITED = "limited";
        public static final String CRITERIA = "criteria";
        public static final String TYPE = "type";
        public static final String COUPON_REQUIRED = "coupon_required";
        public static final String USERS = "user";
    }

    public static class EventOffers {
        /**
         * Link table pairing event_id with offer_id. DbHelper creates it, but no URI in uriMatcher
         * points at it.
         */
        public static final String TABLE_NAME = "event_offers";
        public static final String OFFER_ID = "offer_id";
        public static final String EVENT_ID = "event_id";
    }



    public static class Attendees {
        /**
         * Column names for attendees. The query join and the extended subqueries compare user_id
         * with profile._id, so this column holds a local profile row id. confirmed is counted as 1
         * for accepted attendance.
         */
        public static final String TABLE_NAME = "attendees";
        public static final String USER_ID = "user_id";
        public static final String EVENT_ID = "event_id";
        public static final String CONFIRMED = "confirmed";
        public static final String PREFERRED_TIME = "preferred_time";

    }

    public static class Business {
        /**
         * business_id is declared not null unique. insert uses SQLiteDatabase.insert for this
         * table, which returns -1 rather than throwing when that constraint rejects a row, and -1
         * then becomes the returned URI's last segment. The extended event queries match
         * e.business_id against this table's _id, not against business_id.
         */
        public static final String TABLE_NAME = "business";
        public static final String ID = "business_id";
        public static final String NAME = "name";
        public static final String AREA = "area";
        public static final String PHONE = "phone";
        public static final String ADDRESS = "address";
        public static final String PIN_CODE = "code";
        public static final String CATEGORY = "category";
        public static final String OPENING = "opening";
        public static final String CLOSING = "closing";
        public static final String PICTURE = "picture";
        public static final String LOGO = "logo";
        public static final String OWNER = "owner";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";




    }

    // Inner class for creating database
    private static class DbHelper extends SQLiteOpenHelper {

        /**
         * File name under the app's private databases directory. Every table below lives in this
         * single database.
         */
        private static final String DATABASE_NAME = "fuga.db";
        /**
         * SQLiteOpenHelper compares this with the version stored in the file. A higher value
         * triggers onUpgrade on the next open.
         */
        private static final int DATABASE_VERSION = 1;

        public DbHelper(Context context) {
            // A null CursorFactory gives the default cursors. Nothing is opened here; the file is
            // created or opened on the first getReadableDatabase or getWritableDatabase call.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }


        /**
         * Runs once, when the database file does not yet exist, and executes the create statements
         * in order. Editing them has no effect on a database that already exists.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // messages table. event_id and offer_id default to 0 when a message belongs to
            // neither, and time defaults to the insertion moment.
            String sql = "create table " + TABLE_MESSAGES + " (" + COL_ID + " integer primary key autoincrement, " + COL_TYPE + " integer, " + COL_MESSAGE_TYPE + " integer, " + COL_EVENT_ID + " integer default 0, " + COL_OFFER_ID + " integer default 0, " + COL_COUNTERPART + " text, " + COL_MESSAGE + " text, " + COL_TIME + " datetime default current_timestamp);";
            db.execSQL(sql);
            // profile table. phone is not null unique, so inserting a row without a phone, or with
            // a phone already present, fails. is_local and count are spelled as literals and
            // default to 0.
            sql = "create table " + TABLE_PROFILE + "(" + COL_ID + " integer primary key autoincrement, "
                    + COL_USER_ID + " integer , "
                    + COL_NAME + " text, "
                    + COL_EMAIL + " text , "
                    + COL_PHONE + " text not null unique ,"
                    + COL_PICTURE + " text , "
                    + "is_local integer default 0 ,"
                    + "count integer default 0);";
            db.execSQL(sql);

            // events table. business_id and admin hold local row ids used by the extended queries,
            // time has no default, and created is filled automatically.
            sql = "create table " + TABLE_EVENTS + "(" + COL_ID + " integer primary key autoincrement, "
                    + COL_EVENT_ID + " integer , "
                    + COL_TITLE + " text , "
                    + COL_TYPE + " integer , "
                    + COL_TIME + " datetime , "
                    + COL_DESC + " text , "
                    + COL_VENUE + " text , "
                    + COL_LATITUDE + " text , "
                    + COL_LONGITUDE + " text , "
                    + COL_GROUP_TYPE + " integer default 0, "
                    + COL_VISIBILITY + " integer default 0, "
                    + COL_PICTURE + " text , "
                    + Business.ID + " integer , "
                    + COL_OFFER_ID + " integer default 0, "
                    + COL_ADMIN + " integer , "
                    + COL_SIZE + " integer default 0, "
                    + COL_CREATED + " datetime default current_timestamp, "
                    + COL_UPDATED + " datetime , "
                    + COL_DELETED + " integer default 0);";
            db.execSQL(sql);

            // business table. The not null unique business_id is the only uniqueness rule besides
            // _id.
            sql = "create table " + Business.TABLE_NAME + "(" + COL_ID + " integer primary key autoincrement, "
                    + Business.ID + " integer not null unique, "
                    + Business.NAME + " text , "
                    + Business.AREA + " text , "
                    + Business.PHONE + " text , "
                    + Business.ADDRESS + " text , "
                    + Business.PIN_CODE + " integer , "
                    + Business.CATEGORY + " integer , "
                    + Business.OPENING + " datetime , "
                    + Business.CLOSING + " datetime , "
                    + Business.PICTURE + " text , "
                    + Business.LOGO + " text , "
                    + Business.OWNER + " integer , "
                    + Business.LATITUDE + " text , "
                    + Business.LONGITUDE + " text , "
                    + COL_CREATED + " datetime default current_timestamp, "
                    + COL_UPDATED + " datetime , "
                    + COL_DELETED + " text default 0);";
            db.execSQL(sql);

            // attendees table. confirmed defaults to 0, so a new row counts toward tot_attendees
            // but not att_attendees until it is set to 1.
            sql = "create table " + Attendees.TABLE_NAME + "(" + COL_ID + " integer primary key autoincrement, "
                    + Attendees.EVENT_ID + " integer , "
                    + Attendees.USER_ID + " integer , "
                    + Attendees.CONFIRMED + " integer default 0 , "
                    + Attendees.PREFERRED_TIME + " datetime , "
                    + COL_CREATED + " datetime default current_timestamp, "
                    + COL_UPDATED + " datetime , "
                    + COL_DELETED + " integer default 0);";
            db.execSQL(sql);

            // offers table. Integer flags default to 0, and offer_id defaults to 0, which is also
            // the id insert reports when the values carry none.
            sql = "create table " + Offers.TABLE_NAME + "(" + COL_ID + " integer primary key autoincrement, "
                    + Offers.OFFER_ID + " integer default 0, "
                    + Offers.TITLE + " text , "
                    + Offers.START_TIME + " datetime , "
                    + Offers.END_TIME + " datetime , "
                    + Offers.DISCOUNT_PERCENT + " text , "
                    + Offers.DISCOUNT_AMOUNT + " text , "
                    + Offers.ADDITIONAL + " text , "
                    + Offers.DESCRIPTION + " text , "
                    + Offers.PICTURE + " text , "
                    + Offers.LIMITED + " integer default 0 , "
                    + Offers.USERS + " integer default 0 , "
                    + Offers.CRITERIA + " integer default 0 , "
                    + Offers.COUPON_REQUIRED + " integer default 0 , "
                    + Offers.TYPE + " integer default 0 , "
                    + Offers.EXPIRED + " integer default 0 , "
                    + Offers.CREATOR + " integer , "
                    + Offers.EVENT_ID + " integer , "
                    + COL_CREATED + " datetime default current_timestamp, "
                    + COL_UPDATED + " datetime , "
                    + COL_DELETED + " integer default 0);";
            db.execSQL(sql);


            // offer_templates table, created alongside the others although no provider operation
            // reaches it.
            sql = "create table " + OfferTemplates.TABLE_NAME + "(" + COL_ID + " integer primary key autoincrement, "
                    + OfferTemplates.NAME + " text , "
                    + OfferTemplates.TITLE + " text , "
                    + OfferTemplates.TIME + " datetime , "
                    + OfferTemplates.DISCOUNT_PERCENT + " text , "
                    + OfferTemplates.DISCOUNT_AMOUNT + " text , "
                    + OfferTemplates.ADDITIONAL + " text , "
                    + OfferTemplates.DESCRIPTION + " text , "
                    + OfferTemplates.PICTURE + " text , "
                    + OfferTemplates.LIMITED + " integer default 0 , "
                    + OfferTemplates.USERS + " integer default 0 , "
                    + OfferTemplates.CRITERIA + " integer default 0 , "
                    + OfferTemplates.COUPON_REQUIRED + " integer default 0 , "
                    + OfferTemplates.TYPE + " integer default 0 , "
                    + COL_CREATED + " datetime default current_timestamp, "
                    + COL_UPDATED + " datetime , "
                    + COL_DELETED + " integer default 0);";
            db.execSQL(sql);

            // event_offers table, linking an event id to an offer id with the usual created,
            // updated and deleted columns.
            sql = "create table " + EventOffers.TABLE_NAME + "(" + COL_ID + " integer primary key autoincrement, "
                    + EventOffers.EVENT_ID + " integer , "
                    + EventOffers.OFFER_ID + " integer , "
                    + COL_CREATED + " datetime default current_timestamp, "
                    + COL_UPDATED + " datetime , "
                    + COL_DELETED + " integer default 0);";
            db.execSQL(sql);

        }

        /**
         * Has an empty body, so raising DATABASE_VERSION alone leaves existing tables untouched.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        }
    }


    /**
     * Only constructs the helper and reports success. Opening the database waits until the first
     * data call, which keeps provider start-up cheap.
     */
    @Override
    public boolean onCreate() {
        dbHelper = new DbHelper(getContext());
        return true;
    }

    /**
     * Plain table URIs go through an SQLiteQueryBuilder that applies the caller's projection,
     * selection, arguments and sort order. The extended URIs instead run raw SQL in which only
     * selectionArgs feed the "?" placeholders. Each returned cursor is registered on the request
     * URI, and that registration also covers descendant URIs, so a later notifyChange on that URI
     * or a child refreshes it.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor cursor;

        // Table-only cases break out to the shared qb.query call below. The extended cases build,
        // register and return their own cursor.
        switch (uriMatcher.match(uri)) {
            case MESSAGES_ALLROWS:
                qb.setTables(TABLE_MESSAGES);
                break;
            case MESSAGES_SINGLE_ROW:
                qb.setTables(TABLE_MESSAGES);
                // appendWhere is ANDed by SQLiteQueryBuilder with the caller's selection. For
                // example, messages/5 with selection "type = ?" queries rows where _id = 5 and
                // type matches.
                qb.appendWhere(COL_ID + " = " + uri.getLastPathSegment());
                break;
            case PROFILE_ALLROWS:
                qb.setTables(TABLE_PROFILE);
                break;
            case PROFILE_SINGLE_ROW:
                qb.setTables(TABLE_PROFILE);
                qb.appendWhere(COL_ID + " = " + uri.getLastPathSegment());
                break;
            case BUSINESS_ALLROWS:
                qb.setTables(Business.TABLE_NAME);
                break;
            case BUSINESS_SINGLE_ROW:
                qb.setTables(Business.TABLE_NAME);
                qb.appendWhere(COL_ID + " = " + uri.getLastPathSegment());
                break;
            case EVENT_ALLROWS:
                qb.setTables(TABLE_EVENTS);
                break;
            case EVENT_SINGLE_ROW:
                qb.setTables(TABLE_EVENTS);
                qb.appendWhere(COL_ID + " = " + uri.getLastPathSegment());
                break;
            case ATTENDEES_ALLROWS:
                // Joins each attendee to the profile whose _id equals attendees.user_id. Both
                // tables have _id, user_id, created-style columns and more, so projections and
                // selections must qualify shared column names with a table prefix.
                qb.setTables(Attendees.TABLE_NAME + " INNER JOIN " + TABLE_PROFILE + " ON " + Attendees.TABLE_NAME + "." + Attendees.USER_ID + " = " + TABLE_PROFILE + "." + COL_ID);
                break;
            case OFFERS_SINGLE_ROW:
                qb.setTables(Offers.TABLE_NAME);
                // Filters on offer_id, matching how insert builds offer URIs and how update
                // addresses a single offer.
                qb.appendWhere(Offers.OFFER_ID + " = " + uri.getLastPathSegment());
                break;
            case OFFERS_ALLROWS:
                qb.setTables(Offers.TABLE_NAME);
                break;
            // Needs selectionArgs with at least one element: selectionArgs[0] is a profile
            // user_id, used to find that user's local profile _id and report their attendance as
            // status.
            case EXTENDED_EVENT_ALLROWS:

                // Each subquery adds one derived column per event: admin name and picture from
                // profile, venue name, address and coordinates from business, and counts of
                // confirmed and total attendees. An event with no matching business row gets nulls
                // for the venue columns.
                String mQuery = "select e.* ,(select name from profile where _id =e.admin ) as admin_name "
                        + ",(select confirmed from attendees at where at.user_id= (select _id from profile where user_id = ?)"
                        + " and at.event_id =e._id) as status,"
                        + "(select picture from profile where _id =e.admin ) as admin_pic ,"
                        + "(select name from business b where e.business_id= b._id) as venue,"
                        + "(select address from business b where e.business_id= b._id) as venue_address,"
                        + "(select latitude from business b where e.business_id= b._id) as latitude,"
                        + "(select longitude from business b where e.business_id= b._id) as longitude,"
                        + "(select count(at._id) from attendees at where at.event_id=e._id and at.confirmed = 1) as att_attendees,"
                        + "(select count(at._id) from attendees at where at.event_id=e._id) as tot_attendees from events e";
                String[] mArgs;
                // A second argument switches to the events at one exact time. With selectionArgs
                // {"42", t}, mArgs is {"42", t}: the first "?" (the user lookup in the select
                // list) receives 42, and the "?" appended here receives t. Placeholders bind left
                // to right, so the user id must come first.
                if (selectionArgs.length > 1) {
                    mQuery += " where datetime(e.time) = datetime(?)";
                    mArgs = new String[]{selectionArgs[0], selectionArgs[1]};
                } else {
                    // With a single argument, lists group_type 1 events later than
                    // Utils.getCurrentTime(), earliest first. The time is embedded in the SQL
                    // text, so mArgs holds only the user id.
                    mQuery += " where datetime(e.time) >  datetime('" +Utils.getCurrentTime()+"') and e.group_type=1 order by e.time asc";
                    mArgs = new String[]{selectionArgs[0]};
                }
                Log.d("Query ", mQuery);
                // Logging the query text above writes the full statement, but not the bound
                // arguments, to logcat.
                cursor = db.rawQuery(mQuery, mArgs);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;

            // Same derived columns as the listing above, but for group_type 0 events later than
            // the current time, with no ordering clause. selectionArgs[0] must be the viewing
            // user's profile user_id.
            case EXTENDED_DISCOVER_EVENT_ALLROWS:
                String eQuery = "select e.* "
                        + ",(select name from profile where _id =e.admin ) as admin_name "
                        + ",(select confirmed from attendees at where at.user_id= (select _id from profile where user_id = ?)"
                        + " and at.event_id =e._id) as status,"
                        + "(select picture from profile where _id =e.admin ) as admin_pic ,"
                        + "(select name from business b where e.business_id= b._id) as venue,"
                        + "(select address from business b where e.business_id= b._id) as venue_address,"
                        + "(select latitude from business b where e.business_id= b._id) as latitude,"
                        + "(select longitude from business b where e.business_id= b._id) as longitude,"
                        + "(select count(at._id) from attendees at where at.event_id=e._id and at.confirmed = 1) as att_attendees,"
                        + "(select count(at._id) from attendees at where at.event_id=e._id) as tot_attendees "
                        + "from events e where e.group_type=0  and datetime(e.time) > datetime('" +Utils.getCurrentTime()+"');";
                Log.d("Query ", eQuery);
                // The statement has exactly one placeholder, the status subquery's user lookup, so
                // only the first argument is bound.
                Cursor mCursor = db.rawQuery(eQuery, new String[]{selectionArgs[0]});
                mCursor.setNotificationUri(getContext().getContentResolver(), uri);
               return mCursor;
            case EXTENDED_EVENT_SINGLE_ROW:
                // Single-event view selected by the event _id in the path. Compared with the
                // listing, it adds the business logo and a confirmed column computed the same way
                // as status.
                String eventQuery = "select e.* ,(select name from profile where _id =e.admin ) as admin_name "
                        + ",(select confirmed from attendees at where at.user_id= (select _id from profile where user_id = ?)"
                        + " and at.event_id =e._id) as status,"
                        + "(select picture from profile where _id =e.admin ) as admin_pic ,"
                        + "(select name from business b where e.business_id= b._id) as venue,"
                        + "(select address from business b where e.business_id= b._id) as venue_address,"
                        + "(select logo from business b where e.business_id= b._id) as logo,"
                        + "(select latitude from business b where e.business_id= b._id) as latitude,"
                        + "(select longitude from business b where e.business_id= b._id) as longitude,"
                        + "(select count(at._id) from attendees at where at.event_id=e._id and at.confirmed = 1) as att_attendees,"
                        + "(select count(at._id) from attendees at where at.event_id=e._id) as tot_attendees ,"
                        + "(select confirmed from attendees at where at.event_id=e._id and at.user_id =(select _id from profile where user_id = ?)) as confirmed"
                        + " from events e where e._id = " + uri.getLastPathSegment() + ";";
                // The statement has two placeholders, status and confirmed, and both take the same
                // user id, so selectionArgs[0] is passed twice.
                cursor = db.rawQuery(eventQuery, new String[]{selectionArgs[0], selectionArgs[0]});
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            default:
                // Reached for NO_MATCH and for matched codes without a query case, such as
                // attendees/<n> and offer-templates.
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // Group-by and having are not supported here, and both are passed as null.
        cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * Returns null for every URI, so callers cannot learn a MIME type from this provider.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Only collection URIs are accepted. The returned URI is the request URI plus the new id,
     * except for events, which return an events/<id> URI. Constraint failures throw for tables
     * written with insertOrThrow, and produce an id of -1 for profile and business.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        long id = 0;
        switch (uriMatcher.match(uri)) {
            case MESSAGES_ALLROWS:
                // insertOrThrow raises SQLException on a constraint failure, so the count update
                // below never runs for a rejected message.
                id = database.insertOrThrow(TABLE_MESSAGES, null, values);
                // An incoming message raises by one the count column of its sender's profile, the
                // one whose user_id is the message's counterpart. Profile observers are notified
                // separately, because the change happens in a different table from the inserted one.
                if (Integer.valueOf(MessageType.INCOMING.ordinal()).equals(values.getAsInteger(COL_MESSAGE_TYPE))) {
                    database.execSQL("update profile set count = count+1 where user_id = ?", new Object[]{values.get(COL_COUNTERPART)});
                    getContext().getContentResolver().notifyChange(CONTENT_URI_PROFILE, null);
                }
                break;
            case PROFILE_ALLROWS:
                // A phone that is missing or already present violates the profile constraints.
                // insert then returns -1, and the notification and returned URI carry -1.
                id = database.insert(TABLE_PROFILE, null, values);
                break;
            case EVENT_ALLROWS:
                // After the row is added, each of the three event-related URIs is notified with
                // the new id appended. Cursors registered on the bare events, extended-events and
                // discover URIs observe descendants, so all three views refresh.
                id = database.insertOrThrow(TABLE_EVENTS, null, values);
                Uri mUri =  ContentUris.withAppendedId(CONTENT_URI_EVENTS, id);
                getContext().getContentResolver().notifyChange(mUri, null);

                Uri mEUri =  ContentUris.withAppendedId(CONTENT_URI_EXTENDED_EVENTS, id);
                getContext().getContentResolver().notifyChange(mEUri, null);


                Uri mEDUri =  ContentUris.withAppendedId(CONTENT_URI_EXTENDED_DISCOVER_EVENTS, id);
                getContext().getContentResolver().notifyChange(mEDUri, null);

                // Returns directly, skipping the shared notification below, which has already been
                // covered by the three explicit notifications.
                return mUri;
            case BUSINESS_ALLROWS:
                id = database.insert(Business.TABLE_NAME, null, values);
                break;
            case ATTENDEES_ALLROWS:
                id = database.insertOrThrow(Attendees.TABLE_NAME, null, values);
                break;
            case OFFERS_ALLROWS:
                database.insertOrThrow(Offers.TABLE_NAME, null, values);
                // A single offer is addressed by its offer_id (see query()), so the new offer's URI
                // carries that, 0 when it has none, rather than the row id.
                id = values.getAsLong(Offers.OFFER_ID) == null ? 0 : values.getAsLong(Offers.OFFER_ID);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        Uri mNewUri = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(mNewUri, null);
        return mNewUri;
    }

    /**
     * Collection URIs pass the caller's selection straight to SQLiteDatabase.delete, where a null
     * selection removes every row. Single-row URIs bind the path id as an argument. Returns the
     * number of rows deleted.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int delCount = 0;
        switch (uriMatcher.match(uri)) {
            case MESSAGES_ALLROWS:
                // With selection null, all messages are removed.
                delCount = db.delete(TABLE_MESSAGES, selection, selectionArgs);
                break;
            case MESSAGES_SINGLE_ROW:
                // The id is bound as a "?" argument rather than concatenated, so the path segment
                // is compared as a value.
                delCount = db.delete(TABLE_MESSAGES, COL_ID + " = ?", new String[]{uri.getLastPathSegment()});
                break;
            case PROFILE_ALLROWS:
                delCount = db.delete(TABLE_PROFILE, selection, selectionArgs);
                break;
            case PROFILE_SINGLE_ROW:
                delCount = db.delete(TABLE_PROFILE, COL_ID + " = ?", new String[]{uri.getLastPathSegment()});
                break;
            case EVENT_ALLROWS:
                delCount = db.delete(TABLE_EVENTS, selection, selectionArgs);
                // Event deletions notify the three base URIs instead of the request URI, so
                // events, extended and discover cursors all refresh. The method then returns early
                // to avoid a duplicate notification.
                getContext().getContentResolver().notifyChange(CONTENT_URI_EVENTS, null);
                getContext().getContentResolver().notifyChange(CONTENT_URI_EXTENDED_EVENTS, null);
                getContext().getContentResolver().notifyChange(CONTENT_URI_EXTENDED_DISCOVER_EVENTS, null);
                return delCount;
            case EVENT_SINGLE_ROW:
                delCount = db.delete(TABLE_EVENTS, COL_ID + " = ?", new String[]{uri.getLastPathSegment()});
                getContext().getContentResolver().notifyChange(CONTENT_URI_EVENTS, null);
                getContext().getContentResolver().notifyChange(CONTENT_URI_EXTENDED_EVENTS, null);
                getContext().getContentResolver().notifyChange(CONTENT_URI_EXTENDED_DISCOVER_EVENTS, null);
                return delCount;
            case BUSINESS_ALLROWS:
                delCount = db.delete(Business.TABLE_NAME, selection, selectionArgs);
                break;
            case ATTENDEES_SINGLE_ROW:
                delCount = db.delete(Attendees.TABLE_NAME, COL_ID + " = ?", new String[]{uri.getLastPathSegment()});
                break;
            case ATTENDEES_ALLROWS:
                delCount = db.delete(Attendees.TABLE_NAME, selection, selectionArgs);
                break;
            case OFFERS_ALLROWS:
                delCount = db.delete(Offers.TABLE_NAME, selection, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // Notifies the exact request URI. A delete through messages/5 reaches cursors on
        // messages/5 and its descendants, but not cursors registered on the bare messages URI.
        getContext().getContentResolver().notifyChange(uri, null);
        return delCount;
    }




    /**
     * Mirrors delete: collection URIs use the caller's selection, and single-row URIs bind the
     * path id to _id, or to offer_id for offers. Event updates notify the three event URIs.
     * Returns the number of rows changed.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase updateDb = dbHelper.getWritableDatabase();
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case MESSAGES_ALLROWS:
                count = updateDb.update(TABLE_MESSAGES, values, selection, selectionArgs);
                break;
            case MESSAGES_SINGLE_ROW:
                count = updateDb.update(TABLE_MESSAGES, values, COL_ID + " = ?", new String[]{uri.getLastPathSegment()});
                break;
            case PROFILE_ALLROWS:
                count = updateDb.update(TABLE_PROFILE, values, selection, selectionArgs);
                break;
            case PROFILE_SINGLE_ROW:
                count = updateDb.update(TABLE_PROFILE, values, COL_ID + " = ?", new String[]{uri.getLastPathSegment()});
                break;
            case EVENT_ALLROWS:
                count = updateDb.update(TABLE_EVENTS, values, selection, selectionArgs);
                // Same three notifications as in delete, because the extended views compute their
                // columns from events rows and would otherwise show stale data.
                getContext().getContentResolver().notifyChange(CONTENT_URI_EVENTS, null);
                getContext().getContentResolver().notifyChange(CONTENT_URI_EXTENDED_EVENTS, null);
                getContext().getContentResolver().notifyChange(CONTENT_URI_EXTENDED_DISCOVER_EVENTS, null);
                return count;
            case EVENT_SINGLE_ROW:
                count = updateDb.update(TABLE_EVENTS, values, COL_ID + " = ?", new String[]{uri.getLastPathSegment()});
                getContext().getContentResolver().notifyChange(CONTENT_URI_EVENTS, null);
                getContext().getContentResolver().notifyChange(CONTENT_URI_EXTENDED_EVENTS, null);
                getContext().getContentResolver().notifyChange(CONTENT_URI_EXTENDED_DISCOVER_EVENTS, null);
                return count;
            case BUSINESS_ALLROWS:
                count = updateDb.update(Business.TABLE_NAME, values, selection, selectionArgs);
                break;
            case BUSINESS_SINGLE_ROW:
                count = updateDb.update(Business.TABLE_NAME, values, COL_ID + " = ?", new String[]{uri.getLastPathSegment()});
                break;
            case ATTENDEES_ALLROWS:
                count = updateDb.update(Attendees.TABLE_NAME, values, selection, selectionArgs);
                break;
            case OFFERS_ALLROWS:
                count = updateDb.update(Offers.TABLE_NAME, values, selection, selectionArgs);
                break;
            case OFFERS_SINGLE_ROW:
                // Matches offer_id rather than _id, consistent with the offers/<n> lookup in
                // query.
                count = updateDb.update(Offers.TABLE_NAME, values, Offers.OFFER_ID + " = ?", new String[]{uri.getLastPathSegment()});
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // As in delete, only observers of this URI or of its descendants are told about the
        // change.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
