// Stand-in for com.facebook.FacebookSdk (Facebook SDK, not served here): keeps its settings and
// talks to no server.
package com.facebook;

import android.content.Context;

import java.util.EnumSet;
import java.util.Set;

public class FacebookSdk {

    private static Context applicationContext;
    private static boolean debugEnabled;
    private static final Set<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static void setIsDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        synchronized (loggingBehaviors) {
            loggingBehaviors.add(behavior);
        }
    }
}
