/*
 * Receives instance-ID token refresh callbacks, reads the new token from FirebaseInstanceId and
 * writes it to the log twice: once at debug level, and once at error level through logError.
 */
package com.lorrelio.manly_pro.utils.firebase;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);
        logError(refreshedToken);
    }

    private void logError(String token) {
        Log.e(TAG, token);
    }


}
