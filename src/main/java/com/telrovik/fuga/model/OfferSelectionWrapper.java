/*
 * Gives an Offer loaded from a cursor an in-memory selected flag that starts false and is not
 * included in contentValues.
 */
package com.telrovik.fuga.model;

import android.database.Cursor;

/**
 * Wrapper to make Offer select-able.
 */
public class OfferSelectionWrapper extends Offer {

  private boolean selected = false;

  public OfferSelectionWrapper(Cursor cursor) {
    super(cursor);
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }
}
