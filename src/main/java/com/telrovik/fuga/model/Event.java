/*
 * Models an event row read from a cursor, with its admin, host business, offer, attendee list and
 * current user attached later through setters. The query methods compare the current user's id
 * with the attendee list, the admin and the host's owner to answer whether that user is invited,
 * going or in charge, and getIndicator turns the user's own status into a label and icon.
 * contentValues writes the row back, storing the related objects by their local ids, so those
 * objects must be set first.
 */
package com.telrovik.fuga.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.google.android.gms.maps.model.LatLng;
import com.telrovik.fuga.R;
import com.telrovik.fuga.utils.Utils;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings("ALL")
public class Event implements Serializable {

  public static final String ID = BaseColumns._ID;
  public static final String TABLE_EVENTS = "events";

  public static final String EVENT_ID = "event_id";
  public static final String OFFER_ID = "offer_id";
  public static final String BUSINESS_ID = "business_id";
  public static final String TITLE = "title";
  public static final String TYPE = "type";
  public static final String TIME = "time";
  public static final String DESC = "description";
  public static final String VENUE = "event_venue";
  public static final String LATITUDE = "event_latitude";
  public static final String LONGITUDE = "event_longitude";
  public static final String PICTURE ="picture";
  public static final String SIZE = "size";
  public static final String ADMIN = "admin";
  public static final String GROUP_TYPE = "group_type";
  public static final String VISIBILITY = "visibility";


  private String id;
  private String eventId;
  private String title;
  private int type;
  private String time;
  private String description;
  private String venue;
  private LatLng location;
  private String pictureUrl;
  private int maximumInvitation;
  private GroupType groupType;
  private OfferAcceptance offerAcceptance;


  /**
   * None of these is read by the cursor constructor; each stays null until its setter is called.
   */
  private User admin;
  private Business host;
  private User currentUser;       // Who is currently using Fuga?
  private Offer offer;
  private List<Attendee> attendees;


  public Event(Cursor cursor) {
    this.id = cursor.getString(cursor.getColumnIndex(ID));
    this.eventId = cursor.getString(cursor.getColumnIndex(EVENT_ID));
    this.title = cursor.getString(cursor.getColumnIndex(TITLE));
    this.type = cursor.getInt(cursor.getColumnIndex(TYPE));
    this.time = cursor.getString(cursor.getColumnIndex(TIME));
    this.description = cursor.getString(cursor.getColumnIndex(DESC));
    this.venue = cursor.getString(cursor.getColumnIndex(VENUE));
    this.location = new LatLng(cursor.getDouble(cursor.getColumnIndex(LATITUDE)),
        cursor.getDouble(cursor.getColumnIndex(LONGITUDE)));
    this.pictureUrl = cursor.getString(cursor.getColumnIndex(PICTURE));
    this.maximumInvitation = cursor.getInt(cursor.getColumnIndex(SIZE));
    // Both enums are stored as ordinals: group_type 1 becomes PRIVATE and visibility 1 becomes
    // ACCEPT; a value past the last constant throws ArrayIndexOutOfBoundsException.
    this.groupType = GroupType.values()[cursor.getInt(cursor.getColumnIndex(GROUP_TYPE))];
    this.offerAcceptance = OfferAcceptance.values()[cursor.getInt(cursor.getColumnIndex(VISIBILITY))];
  }

  /**
   * An offer whose id is the string 0 counts as no offer, the same as a null offer.
   */
  public boolean isOfferApplied() {
    return offer != null && !offer.getOfferId().equalsIgnoreCase("0");
  }

  /**
   * Dereferences admin, host and offer, so all three must be set beforehand; each is stored by
   * getId, the local row id, not by its userId, businessId or offerId.
   */
  public ContentValues contentValues() {
    ContentValues contentValues = new ContentValues();
    contentValues.put(EVENT_ID, eventId);
    contentValues.put(TITLE, title);
    contentValues.put(TYPE, type);
    contentValues.put(TIME, time);
    contentValues.put(DESC, description);
    contentValues.put(VENUE, venue);
    contentValues.put(LATITUDE, location.latitude);
    contentValues.put(LONGITUDE, location.longitude);
    contentValues.put(PICTURE, pictureUrl);
    contentValues.put(SIZE, maximumInvitation);
    contentValues.put(GROUP_TYPE, groupType.ordinal());
    contentValues.put(VISIBILITY, offerAcceptance.ordinal());
    contentValues.put(ADMIN, admin.getId());
    contentValues.put(BUSINESS_ID, host.getId());
    contentValues.put(OFFER_ID, offer.getId());
    return contentValues;
  }

  public String getId() {
    return id;
  }

  public String getEventId() {
    return eventId;
  }

  public String getTitle() {
    return title;
  }

  public int getType() {
    return type;
  }

  public User getCurrentUser() {
    return currentUser;
  }

  public void setCurrentUser(User currentUser) {
    this.currentUser = currentUser;
  }

  public String getTime() {
    return time;
  }

  public String getDescription() {
    return description;
  }

  public String getVenue() {
    return venue;
  }

  public LatLng getLocation() {
    return location;
  }

  public GroupType getGroupType() {
    return groupType;
  }

  public OfferAcceptance getOfferAcceptance() {
    return offerAcceptance;
  }

  public String getPictureUrl() {
    return pictureUrl;
  }

  public int getMaximumInvitation() {
    return maximumInvitation;
  }

  public User getAdmin() {
    return admin;
  }

  public void setAdmin(User admin) {
    this.admin = admin;
  }

  public Business getHost() {
    return host;
  }

  public void setHost(Business host) {
    this.host = host;
  }

  public List<Attendee> getAttendees() {
    return attendees;
  }

  public void setAttendees(List<Attendee> attendees) {
    this.attendees = attendees;
  }

  public Offer getOffer() {
    return offer;
  }

  public void setOffer(Offer offer) {
    this.offer = offer;
  }

  /**
   * A host whose businessId is the string 0 is treated as not registered, as is a missing host.
   */
  public boolean isEventOnRegisteredBusiness() {
    return host != null && !(getHost().getBusinessId().equalsIgnoreCase("0"));
  }


  public int allAttendees() {
    return attendees == null ? 0 : attendees.size();
  }

  public int goingAttendees() {
    int going = 0;
    // Counts only GOING entries; a null list gives 0.
    if (attendees != null) for (Attendee user : attendees) if (user.getStatus() == Attendee.Status.GOING) going++;
    return going;
  }

  /**
   * Needs both attendees and currentUser set; an attendee with a null user id is skipped, and a
   * match only counts if its status is GOING.
   */
  public boolean areYouAttending() {
    boolean attending = false;
    for (Attendee attendee : attendees)
      if (attendee.getUserId() !=null)
        if (attendee.getUserId().equals(this.currentUser.getUserId()))
          if (attendee.getStatus() == Attendee.Status.GOING) {
            attending = true;
            break;
          }
    return attending;
  }

  /**
   * True for any status once the current user appears in the list, including NOT_GOING or
   * REQUESTED.
   */
  public boolean areYouInvited() {
    return wrapUserAsAttendee(this.currentUser) != null;
  }

  public boolean areYouAdmin() {
    return admin != null && currentUser != null && currentUser.getUserId().equals(admin.getUserId());
  }

  /**
   * Unlike Attendee.getStatusIndicator, INVITED reads New Invite here; null comes back when the
   * current user is not in the list or has ACTION_DELETE.
   */
  public Indicator getIndicator() {
    Attendee attendee = wrapUserAsAttendee(this.currentUser);
    if (attendee != null) {
      switch (attendee.getStatus()) {
        case INVITED:
          return new Indicator("New Invite", 0);
        case GOING:
          return new Indicator("Going", R.drawable.ic_action_white_tick);
        case MAYBE:
          return new Indicator("May Be", 0);
        case NOT_GOING:
          return new Indicator("Not Going", 0);
        case REQUESTED:
          return new Indicator("Requested", 0);
      }
    }
    return null;
  }

  /**
   * Linear search returning the first attendee whose userId equals the given user's; a null user
   * or no match returns null.
   */
  public Attendee wrapUserAsAttendee(User user) {
    Attendee you = null;
    for (Attendee attendee : attendees) {
      if (attendee.getUserId() !=null && user != null)
      if (attendee.getUserId().equals(user.getUserId())) {
        you = attendee;
        break;
      }
    }
    return you;
  }

  /**
   * The owner id is compared ignoring case, and currentUser must be set once a host with an owner
   * exists.
   */
  public boolean isEventOnUsersBusiness() {
    return host != null
        && host.getOwner() != null
        && host.getOwner().getUserId().equalsIgnoreCase(currentUser.getUserId());
  }

  /**
   * Let d be the difference from Utils: isPassed needs d below 0 to be false, and the abs test
   * then limits d to at least -3600000, so d of -1800000 allows it while -4000000 or 0 does not.
   */
  public boolean allowLocateAttendees() {
    return !isPassed() && Math.abs(Utils.calculateTimeDifferenceFromNow(time)) <= 3600000;
  }

  /**
   * A difference of exactly 0 already counts as passed.
   */
  public boolean isPassed() {
    return Utils.calculateTimeDifferenceFromNow(time) >= 0;
  }

  /*
    TODO: This perhaps shouldn't be nested in this model class.
   */
  public static class Indicator {

    /**
     * Display label for a status, paired with a drawable resource id; callers in this model pass 0
     * for every status except GOING.
     */
    private String status;
    private int drawable;

    public Indicator(String status, int drawable) {
      this.status = status;
      this.drawable = drawable;
    }

    public String getStatus() {
      return status;
    }

    public int getDrawable() {
      return drawable;
    }
  }

  /**
   * Order matters: constants are persisted by ordinal in group_type, so PUBLIC is 0 and PRIVATE is
   * 1.
   */
  public enum GroupType {
      PUBLIC, PRIVATE
  }

  /**
   * Persisted by ordinal in the visibility column: DO_NOT_ACCEPT is 0, ACCEPT is 1.
   */
  public enum OfferAcceptance {
    DO_NOT_ACCEPT,
    ACCEPT
  }
}
