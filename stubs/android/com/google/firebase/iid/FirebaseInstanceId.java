// Stand-in for Firebase's FirebaseInstanceId (Firebase instance id / push service, not served here).
// The instance id and its push token are made once per install (random UUIDs) and kept in the
// app's SharedPreferences file "com.google.firebase.iid.stub" (keys "id", "token"), so every later
// getInstanceId() answers the same until the app's data is cleared.
package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFS = "com.google.firebase.iid.stub";
    private static FirebaseInstanceId instance;

    private String id;
    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null)
            instance = new FirebaseInstanceId();
        return instance;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        load();
        final String id = this.id, token = this.token;
        return new Task<InstanceIdResult>(new InstanceIdResult() {
            @Override public String getId() {
                return id;
            }

            @Override public String getToken() {
                return token;
            }
        });
    }

    private synchronized void load() {
        Context app = currentApplication();
        if (app == null) {
            // no application to keep it in: kept for this process only
            if (token == null)
                create();
            return;
        }
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.contains("token")) {
            id = prefs.getString("id", "");
            token = prefs.getString("token", "");
        } else {
            create();
            prefs.edit().putString("id", id).putString("token", token).commit();
        }
    }

    private void create() {
        id = UUID.randomUUID().toString();
        token = id + ":" + UUID.randomUUID().toString();
    }

    /** Firebase finds the application by itself (no Context is passed); so does this stand-in. */
    private static Context currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
