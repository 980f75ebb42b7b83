// Stand-in for com.google.firebase.iid.FirebaseInstanceId (firebase-iid, not served here). No
// instance-id server is reached, so no token is ever issued and getToken() answers null.
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return null;
    }
}
