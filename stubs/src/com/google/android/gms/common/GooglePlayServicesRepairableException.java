// Stands in for Google Play services' GooglePlayServicesRepairableException: the services are
// present but must be updated or enabled first.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {

    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
