// Stand-in for io.fabric.sdk.android.Fabric (Crashlytics/Fabric, not served here): starting it with
// its kits reports nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static final Fabric singleton = new Fabric();

    public static Fabric with(Context context, Object... kits) {
        return singleton;
    }
}
