// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (firebase-iid, not served here): a
// service whose onTokenRefresh the app overrides; with no token server it is never refreshed.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {
    }
}
