// Stand-in for Google Play services' Status (Google sign-in service, not rebuilt here).
package com.google.android.gms.common.api;

public final class Status {
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_FAILED = 12500;
    public static final int SIGN_IN_CANCELLED = 12501;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Only code 0 counts as success here; the real Status also treats negative codes as success.
     */
    public boolean isSuccess() {
        return statusCode == SUCCESS;
    }

    @Override public String toString() {
        String name;
        switch (statusCode) {
            case SUCCESS: name = "SUCCESS"; break;
            case SIGN_IN_FAILED: name = "SIGN_IN_FAILED"; break;
            case SIGN_IN_CANCELLED: name = "SIGN_IN_CANCELLED"; break;
            default: name = "unknown status code: " + statusCode;
        }
        return "Status{statusCode=" + name + ", resolution=null}";
    }
}
