/*
 * Maps one offer row to fields and back: the cursor constructor reads each column by name, and
 * contentValues writes the same columns for insert or update. Four integer columns hold enum
 * ordinals, decoded with values() on read and encoded with ordinal() on write, so the constant
 * order of those enums is part of the stored format. The creating business is not read from the
 * row and is attached through setCreator.
 */
package com.telrovik.fuga.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.io.Serializable;

@SuppressWarnings("ALL")
public class Offer implements Serializable {

  public static final String ID = BaseColumns._ID;
  public static final String TABLE_NAME = "offers";
  public static final String OFFER_ID = "offer_id";
  public static final String CREATOR = "creator";
  public static final String TITLE = "title";
  public static final String START_TIME = "start_time";
  public static final String END_TIME = "end_time";
  public static final String DISCOUNT_AMOUNT = "discount_amount";
  public static final String DISCOUNT_PERCENT = "discount_percent";
  public static final String ADDITIONAL = "additional";
  public static final String DESCRIPTION = "description";
  public static final String PICTURE = "picture";
  /**
   * The column name is user, but it holds the integer read into usersBunch.
   */
  public static final String USERS = "user";
  public static final String CRITERIA = "criteria";
  /**
   * Offer type - unlimited/limited.
   */
  public static final String LIMITED = "limited";
  public static final String COUPON_REQUIRED = "coupon_required";
  public static final String TYPE = "type";
  public static final String EXPIRED = "expired";

  private String id;
  private String offerId;
  private String title;
  private String startTime;
  private String endTime;
  private String discountPercent;
  private String discountAmount;
  private String additional;
  private String description;
  private String pictureUrl;

  /**
   * Both come straight from integer columns with no range check.
   */
  private int usersBunch;
  private int criteria;

  private TargetUserType targetUserType;
  private OfferType offerType;
  private Validity validity;
  private Coupon coupon;
  private Business creator;


  /**
   * Enum columns map as limited to OfferType, coupon_required to Coupon, type to TargetUserType
   * and expired to Validity; for example type 2 becomes ALL and expired 1 becomes EXPIRED.
   */
  public Offer(Cursor cursor) {
    this.id = cursor.getString(cursor.getColumnIndex(ID));
    this.offerId = cursor.getString(cursor.getColumnIndex(OFFER_ID));
    this.title = cursor.getString(cursor.getColumnIndex(TITLE));
    this.startTime = cursor.getString(cursor.getColumnIndex(START_TIME));
    this.endTime = cursor.getString(cursor.getColumnIndex(END_TIME));
    // Discount amount and percent are kept as strings exactly as stored, with no numeric parsing.
    this.discountAmount = cursor.getString(cursor.getColumnIndex(DISCOUNT_AMOUNT));
    this.discountPercent = cursor.getString(cursor.getColumnIndex(DISCOUNT_PERCENT));
    this.additional = cursor.getString(cursor.getColumnIndex(ADDITIONAL));
    this.description = cursor.getString(cursor.getColumnIndex(DESCRIPTION));
    this.pictureUrl = cursor.getString(cursor.getColumnIndex(PICTURE));
    this.usersBunch = cursor.getInt(cursor.getColumnIndex(USERS));
    this.criteria = cursor.getInt(cursor.getColumnIndex(CRITERIA));
    this.offerType = OfferType.values()[cursor.getInt(cursor.getColumnIndex(LIMITED))];
    this.coupon = Coupon.values()[cursor.getInt(cursor.getColumnIndex(COUPON_REQUIRED))];
    this.targetUserType = TargetUserType.values()[cursor.getInt(cursor.getColumnIndex(TYPE))];
    this.validity = Validity.values()[cursor.getInt(cursor.getColumnIndex(EXPIRED))];
  }

  /**
   * Omits the _id column and the creator; every other field is written under the name the
   * constructor reads, enums as ordinals, so an offerType of LIMITED is written as 1.
   */
  public ContentValues contentValues() {
    ContentValues contentValues = new ContentValues();
    contentValues.put(OFFER_ID, offerId);
    contentValues.put(TITLE, title);
    contentValues.put(START_TIME, startTime);
    contentValues.put(END_TIME, endTime);
    contentValues.put(DISCOUNT_PERCENT, discountPercent);
    contentValues.put(DISCOUNT_AMOUNT, discountAmount);
    contentValues.put(ADDITIONAL, additional);
    contentValues.put(DESCRIPTION, description);
    contentValues.put(PICTURE, pictureUrl);
    contentValues.put(USERS, usersBunch);
    contentValues.put(CRITERIA, criteria);
    contentValues.put(LIMITED, offerType.ordinal());
    contentValues.put(COUPON_REQUIRED, coupon.ordinal());
    contentValues.put(TYPE, targetUserType.ordinal());
    contentValues.put(EXPIRED, validity.ordinal());
    return contentValues;
  }

  public String getId() {
    return id;
  }

  public String getOfferId() {
    return offerId;
  }

  public String getTitle() {
    return title;
  }

  public String getStartTime() {
    return startTime;
  }

  public String getEndTime() {
    return endTime;
  }
  public String getDiscountPercent() {
    return discountPercent;
  }

  public String getDiscountAmount() {
    return discountAmount;
  }

  public String getAdditional() {
    return additional;
  }

  public String getDescription() {
    return description;
  }

  public String getPictureUrl() {
    return pictureUrl;
  }

  public int getUsersBunch() {
    return usersBunch;
  }

  public int getCriteria() {
    return criteria;
  }

  public OfferType getOfferType() {
    return offerType;
  }

  public Coupon getCoupon() {
    return coupon;
  }

  public TargetUserType getTargetUserType() {
    return targetUserType;
  }

  public Validity getValidity() {
    return validity;
  }

  public Business getCreator() {
    return creator;
  }

  public void setCreator(Business creator) {
    this.creator = creator;
  }

  /**
   * Stored in coupon_required: NOT_REQUIRED is 0, REQUIRED is 1.
   */
  private enum Coupon {
    NOT_REQUIRED, REQUIRED
  }

  /**
   * Stored in the type column: MALE 0, FEMALE 1, ALL 2.
   */
  private  enum TargetUserType {
    MALE,FEMALE,ALL
  }

  /**
   * Stored in the limited column: UNLIMITED 0, LIMITED 1.
   */
  private enum OfferType {
    UNLIMITED, LIMITED
  }

  /**
   * Stored in the expired column: NOT_EXPIRED 0, EXPIRED 1.
   */
  public enum Validity {
    NOT_EXPIRED, EXPIRED
  }
}
