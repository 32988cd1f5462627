/*
 * Adds an in-memory selected flag to a Business loaded from a cursor; the flag starts false and is
 * not included in contentValues.
 */
package com.telrovik.fuga.model;

import android.database.Cursor;

/**
 * Wrapper to make Business select-able.
 */
public class BusinessSelectionWrapper extends Business {

  private boolean selected = false;

  public BusinessSelectionWrapper(Cursor cursor) {
    super(cursor);
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }
}
