/*
 * A User row from a cursor plus two flags: local, read from the is_local column, and checked, an
 * in-memory flag that starts false.
 */
package com.telrovik.fuga.model;

import android.database.Cursor;

public class Contact extends User {

  public static final String IS_LOCAL = "is_local";

  private boolean checked = false;
  private boolean local;

  public Contact(Cursor cursor) {
    super(cursor);

    // Only the value 1 counts as local; 0, 2 or any other integer gives false.
    this.local = cursor.getInt(cursor.getColumnIndex(IS_LOCAL)) == 1;
  }

  public void setChecked(boolean checked) {
    this.checked = checked;
  }

  public boolean isChecked() {
    return checked;
  }

  public boolean isLocal() {
    return local;
  }

  private void setLocal(boolean local) {
    this.local = local;
  }

  /**
   * The output lists only checked and local, not the User fields.
   */
  @Override
  public String toString() {
    super.toString();
    final StringBuilder sb = new StringBuilder("Contact{");
    sb.append("checked=").append(checked);
    sb.append(", local=").append(local);
    sb.append('}');
    return sb.toString();
  }
}
