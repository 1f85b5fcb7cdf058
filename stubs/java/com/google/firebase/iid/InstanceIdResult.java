// Stand-in for Firebase Instance ID (firebase-iid): com.google.firebase.iid.InstanceIdResult.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
