// Stand-in for Firebase's FirebaseMessagingService (Firebase Cloud Messaging push service, not
// served here): a Service whose onMessageReceived / onNewToken the app overrides. A push is
// delivered by calling onMessageReceived(new RemoteMessage(...)) on the (created) service, a new
// token by calling onNewToken(token).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
