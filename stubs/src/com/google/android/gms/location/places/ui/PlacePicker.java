// Stands in for Google Play services' PlacePicker (places UI): the intent that opens the picker
// and the place it returns. The picker answers with the extras "name", "address", "latitude" and
// "longitude".
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {

    private static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";

    /**
     * Null when the result carries no place.
     */
    public static Place getPlace(Intent intent, Context context) {
        if (intent == null || !intent.hasExtra("name")) {
            return null;
        }
        return new Place(intent.getStringExtra("name"), intent.getStringExtra("address"),
                new LatLng(intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longitude", 0)));
    }

    public static class IntentBuilder {

        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            // This never throws, while the library throws when Play services are missing or
            // outdated.
            Intent intent = new Intent(ACTION_PICK_PLACE);
            intent.setPackage("com.google.android.gms");
            return intent;
        }
    }
}
