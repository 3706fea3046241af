// Stand-in for Google Play services' GooglePlayServicesNotAvailableException (Google Play services,
// not rebuilt here): what AdvertisingIdClient throws on a device without Google Play services.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
    private static final long serialVersionUID = 1L;

    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available (" + errorCode + ")");
        this.errorCode = errorCode;
    }
}
