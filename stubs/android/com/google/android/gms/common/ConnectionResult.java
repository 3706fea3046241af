// Stand-in for Google Play services' ConnectionResult (Google Play services, not rebuilt here):
// the type the app names in onConnectionFailed, and the code AdvertisingIdClient reports.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SERVICE_MISSING = 1;
}
