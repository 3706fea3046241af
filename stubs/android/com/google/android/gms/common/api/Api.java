// Stand-in for Google Play services' Api (Google sign-in service, not rebuilt here): names an API
// that a GoogleApiClient is built with, O being the type of its options.
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override public String toString() {
        return name;
    }
}
