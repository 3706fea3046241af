// Stand-in for Google Play services' GoogleApiClient (Google sign-in service, not rebuilt here).
// A client built with enableAutoManage is connected at once (the sign-in service stands in as
// reachable); stopAutoManage and disconnect end the connection. As with the real client, an
// activity may auto-manage only one client at a time.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

import java.util.Map;
import java.util.WeakHashMap;

public final class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private static final Map<Activity, GoogleApiClient> autoManaged = new WeakHashMap<Activity, GoogleApiClient>();

    private boolean connected;

    private GoogleApiClient() {
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }

    public void stopAutoManage(Activity activity) {
        synchronized (autoManaged) {
            if (autoManaged.get(activity) == this)
                autoManaged.remove(activity);
        }
        disconnect();
    }

    public static final class Builder {
        private Activity autoManageActivity;

        public Builder(Context context) {
        }

        /** The connection never fails here, so the listener is not called. */
        public Builder enableAutoManage(Activity activity, OnConnectionFailedListener listener) {
            autoManageActivity = activity;
            return this;
        }

        /** Only the sign-in API exists here and it needs no set-up. */
        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient();
            if (autoManageActivity != null) {
                synchronized (autoManaged) {
                    if (autoManaged.containsKey(autoManageActivity))
                        throw new IllegalStateException("Already managing a GoogleApiClient for this activity");
                    autoManaged.put(autoManageActivity, client);
                }
                client.connected = true;
            }
            return client;
        }
    }
}
