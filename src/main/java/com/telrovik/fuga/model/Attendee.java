/*
 * Represents a user's place in an event's attendee list: the User fields plus a response status
 * and a preferred time, built either directly or from a database cursor row. The status is stored
 * as an integer ordinal of Status, and getStatusIndicator turns it into the label and icon shown
 * for that attendee.
 */
package com.telrovik.fuga.model;

import android.database.Cursor;

import com.telrovik.fuga.R;

import java.io.Serializable;

public class Attendee extends User implements Serializable {

  public static final String CONFIRMED = "confirmed";
  public static final String PREFERRED_TIME = "preferred_time";

  private Status status;
  private String preferredTime;

  public Attendee(String name, String email, String phone, Status status) {
    super(name, email, phone);
    this.status = status;
  }

  public Attendee(Cursor cursor) {
    super(cursor);

    // The confirmed column holds a Status ordinal, so 1 becomes GOING and a value outside 0 to 5
    // throws ArrayIndexOutOfBoundsException; reordering Status changes what stored rows mean.
    this.status = Status.values()[cursor.getInt(cursor.getColumnIndex(CONFIRMED))];
    this.preferredTime = cursor.getString(cursor.getColumnIndex(PREFERRED_TIME));
  }

  public Status getStatus() {
    return status;
  }

  public void setStatus(Status status) {
    this.status = status;
  }

  public String getPreferredTime() {
    return preferredTime;
  }

  public void setPreferredTime(String preferredTime) {
    this.preferredTime = preferredTime;
  }

  /**
   * Only GOING gets a drawable; every other case passes 0, and ACTION_DELETE falls through to the
   * default with an empty label.
   */
  public Event.Indicator getStatusIndicator() {
    Event.Indicator indicator;
    switch (getStatus()) {
      case INVITED:
        indicator = new Event.Indicator("Invited", 0);
        break;
      case GOING:
        indicator = new Event.Indicator("Going", R.drawable.ic_action_white_tick);
        break;
      case MAYBE:
        indicator = new Event.Indicator("May Be", 0);
        break;
      case NOT_GOING:
        indicator = new Event.Indicator("Not Going", 0);
        break;
      case REQUESTED:
        indicator = new Event.Indicator("Requested", 0);
        break;
      default:
        indicator = new Event.Indicator("", 0);
        break;
    }
    return indicator;
  }

  public enum Status {
    INVITED, GOING, MAYBE, NOT_GOING, REQUESTED, ACTION_DELETE
  }
}
