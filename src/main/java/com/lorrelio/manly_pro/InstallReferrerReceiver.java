/*
 * Handles the store's install-referrer broadcast once. The first referrer received is URL-decoded,
 * classed as organic or not, and saved in the "referrer" preferences with a false "sended" flag.
 * Later broadcasts are ignored because a referrer is already stored.
 */
package com.lorrelio.manly_pro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.lorrelio.manly_pro.utils.AppContext;

import java.net.URLDecoder;

public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent != null && "com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
                SharedPreferences prefs = AppContext.getPrefs("referrer");
                if (prefs.getString("referrer", null) == null) {
                    String raw = intent.getStringExtra("referrer");
                    if (raw != null) {

                        // A malformed percent escape or similar error lands in the catch below,
                        // and nothing is stored.
                        String referrer = URLDecoder.decode(raw, "UTF-8");
                        if (ManlyApplication.isDebugMode())
                            Log.d("Referrer", "ReferrerReceiver.onReceive(Context, Intent)\n"
                                    + "Raw referrer: " + raw
                                    + "\nReferrer: " + referrer);
                        boolean nonOrganic = isNonOrganic(referrer);

                        // -1 marks a non-organic install, 0 an organic one
                        prefs.edit().putInt("from",
                                nonOrganic ? -1 : 0
                        ).putString("referrer", referrer)
                                .putBoolean("sended", false)
                                .apply();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false only when every "&"-separated pair is utm_source set to "(not set)" or
     * "google-play", or utm_medium set to "(not set)" or "organic". Any other pair, or any piece
     * that does not split into exactly a key and a value, makes it true.
     */
    private boolean isNonOrganic(String s) {
        if (s != null) {
            String[] kvs = s.split("&");
            for (String kv : kvs) {
                String[] kvPair = kv.split("=");
                // Example: "utm_source=google-play&utm_medium=organic" passes both checks and is
                // organic. "utm_source=ads" returns true, and so does an empty referrer, whose
                // single piece "" has no "=".
                if (kvPair.length != 2)
                    return true;
                else if (("utm_source".equals(kvPair[0]) && ("(not set)".equals(kvPair[1]) || "google-play".equals(kvPair[1])))
                        || ("utm_medium".equals(kvPair[0]) && ("(not set)".equals(kvPair[1]) || "organic".equals(kvPair[1])))) {
                    // organic pair, keep checking the rest
                } else
                    return true;
            }
        }
        return false;
    }

}
