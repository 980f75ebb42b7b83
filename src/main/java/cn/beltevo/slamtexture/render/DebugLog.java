package cn.beltevo.slamtexture.render;

import android.os.SystemClock;
import android.util.Log;

/**
 * A tagged debug logger. mark() logs the time since the previous mark.
 */
public class DebugLog {
    private final String tag;
    private long lastMark = -1;

    public DebugLog(String tag) {
        this.tag = tag;
    }

    public void log(String message) {
        Log.d(tag, message);
    }

    public void mark(String label) {
        long now = SystemClock.elapsedRealtime();
        Log.d(tag, label + (lastMark < 0 ? "" : " +" + (now - lastMark) + "ms"));
        lastMark = now;
    }
}
