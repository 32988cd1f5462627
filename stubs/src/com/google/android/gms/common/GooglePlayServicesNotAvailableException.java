// Stands in for Google Play services' GooglePlayServicesNotAvailableException: the services are
// missing on the device.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

    public GooglePlayServicesNotAvailableException(String message) {
        super(message);
    }
}
