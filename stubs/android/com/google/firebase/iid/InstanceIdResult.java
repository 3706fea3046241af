// Stand-in for Firebase's InstanceIdResult (Firebase instance id / push service, not served here).
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
