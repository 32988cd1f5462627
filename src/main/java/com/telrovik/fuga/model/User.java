/*
 * Holds one user's profile, built either from the current row of a profile-table cursor or from a
 * name, email and phone given before any row exists.
 */
package com.telrovik.fuga.model;

import android.database.Cursor;
import android.provider.BaseColumns;

import java.io.Serializable;

/**
 * Row model for the profile table; userId is the server's id, id the local row id.
 */
public class User implements Serializable {

  /**
   * These column names are what the cursor constructor looks up, so the query feeding it must
   * select all six.
   */
  public static final String ID = BaseColumns._ID;
  public static final String USER_ID = "user_id";
  public static final String NAME = "name";
  public static final String EMAIL = "email";
  public static final String PHONE = "phone";
  public static final String PICTURE = "picture";

  private String id;
  private String userId;
  private String name;
  private String email;
  private String phone;
  private String pictureUrl;

  /**
   * Reads the row the cursor is on; the caller must have moved it to a row first.
   */
  public User(Cursor cursor) {
    this.id = cursor.getString(cursor.getColumnIndex(ID));
    this.userId = cursor.getString(cursor.getColumnIndex(USER_ID));
    this.name = cursor.getString(cursor.getColumnIndex(NAME));
    this.email = cursor.getString(cursor.getColumnIndex(EMAIL));
    this.phone = cursor.getString(cursor.getColumnIndex(PHONE));
    this.pictureUrl = cursor.getString(cursor.getColumnIndex(PICTURE));
  }

  /**
   * Leaves id, userId and pictureUrl null, so their getters return null for a user made this way.
   */
  public User(String name, String email, String phone) {
    this.name = name;
    this.email = email;
    this.phone = phone;
  }

  public String getId() {
    return id;
  }

  public String getUserId() {
    return userId;
  }

  public String getName() {
    return name;
  }

  public String getPhone() {
    return phone;
  }

  public String getPictureUrl() {
    return pictureUrl;
  }
}
