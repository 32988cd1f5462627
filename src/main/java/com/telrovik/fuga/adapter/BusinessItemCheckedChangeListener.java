/*
 * Told which business row's radio was clicked and its resulting state.
 */
package com.telrovik.fuga.adapter;

import com.telrovik.fuga.model.Business;

public interface BusinessItemCheckedChangeListener {
    public void onItemChecked(Business business, boolean isChecked);
}
