/*
 * Holds one business row: it is built from a cursor whose columns match the name constants, and
 * turned back into ContentValues with the same keys for writing. The latitude and longitude
 * columns are combined into a single LatLng on read and split apart again on write. The owner is
 * never read from the cursor and is attached afterwards through setOwner.
 */
package com.telrovik.fuga.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

@SuppressWarnings("ALL")
public class Business implements Serializable {

  /**
   * Local row id column, _id from BaseColumns, kept separate from BUSINESS_ID.
   */
  public static final String ID = BaseColumns._ID;
  public static final String TABLE_NAME = "business";
  public static final String BUSINESS_ID = "business_id";
  public static final String NAME = "name";
  public static final String AREA = "area";
  public static final String ADDRESS = "address";
  public static final String PHONE = "phone";
  /**
   * The column is named code but fills the zip field.
   */
  public static final String PIN_CODE = "code";
  public static final String LATITUDE = "latitude";
  public static final String LONGITUDE = "longitude";
  public static final String CATEGORY = "category";
  public static final String OPENING = "opening";
  public static final String CLOSING = "closing";
  public static final String PICTURE ="picture";
  public static final String LOGO = "logo";
  public static final String OWNER = "owner";

  private String id;
  private String businessId;
  private String name;
  private String area;
  private String address;
  private String phone;
  private String zip;
  private LatLng location;
  private int category;
  private String openingTime;
  private String closingTime;
  private String pictureUrl;
  private String logoUrl;
  /**
   * Not part of the table mapping; it stays null until setOwner is called, and contentValues does
   * not write it.
   */
  private User owner;


  /**
   * The cursor must already be positioned on a row that contains every column below; each value is
   * looked up by column name rather than by position.
   */
  public Business(Cursor cursor) {
    this.id = cursor.getString(cursor.getColumnIndex(ID));
    this.businessId = cursor.getString(cursor.getColumnIndex(BUSINESS_ID));
    this.name = cursor.getString(cursor.getColumnIndex(NAME));
    this.area = cursor.getString(cursor.getColumnIndex(AREA));
    this.address = cursor.getString(cursor.getColumnIndex(ADDRESS));
    this.phone = cursor.getString(cursor.getColumnIndex(PHONE));
    this.zip = cursor.getString(cursor.getColumnIndex(PIN_CODE));
    this.location = new LatLng(cursor.getDouble(cursor.getColumnIndex(LATITUDE)),
        cursor.getDouble(cursor.getColumnIndex(LONGITUDE)));
    this.category = cursor.getInt(cursor.getColumnIndex(CATEGORY));
    this.openingTime = cursor.getString(cursor.getColumnIndex(OPENING));
    this.closingTime = cursor.getString(cursor.getColumnIndex(CLOSING));
    this.pictureUrl = cursor.getString(cursor.getColumnIndex(PICTURE));
    this.logoUrl = cursor.getString(cursor.getColumnIndex(LOGO));
  }

  /**
   * Builds the values for an insert or update using the same column names the constructor reads,
   * so a row written here can be read back; the _id column and the owner are left out. For a
   * location of (12.5, 77.6) it puts latitude 12.5 and longitude 77.6.
   */
  public ContentValues contentValues() {
    ContentValues contentValues = new ContentValues();
    contentValues.put(BUSINESS_ID, businessId);
    contentValues.put(NAME, name);
    contentValues.put(AREA,area);
    contentValues.put(ADDRESS, address);
    contentValues.put(PHONE, phone);
    contentValues.put(PIN_CODE, zip);
    contentValues.put(LATITUDE, location.latitude);
    contentValues.put(LONGITUDE, location.longitude);
    contentValues.put(CATEGORY, category);
    contentValues.put(OPENING, openingTime);
    contentValues.put(CLOSING,closingTime);
    contentValues.put(PICTURE,pictureUrl);
    contentValues.put(LOGO,logoUrl);

    return contentValues;
  }

  public User getOwner() {
    return owner;
  }

  public void setOwner(User owner) {
    this.owner = owner;
  }

  public String getId() {
    return id;
  }

  public String getBusinessId() {
    return businessId;
  }

  public String getName() {
    return name;
  }

  public String getArea() {
    return area;
  }

  public String getAddress() {
    return address;
  }

  public String getPhone() {
    return phone;
  }


  public String getZip() {
    return zip;
  }

  public LatLng getLocation() {
    return location;
  }

  public int getCategory() {
    return category;
  }

  public String getOpeningTime() {
    return openingTime;
  }

  public String getClosingTime() {
    return closingTime;
  }

  public String getPictureUrl() {
    return pictureUrl;
  }

  public String getLogoUrl() {
    return logoUrl;
  }
}
