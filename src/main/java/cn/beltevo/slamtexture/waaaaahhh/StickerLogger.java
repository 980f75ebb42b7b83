package cn.beltevo.slamtexture.waaaaahhh;

import android.util.Log;

/**
 * Debug log of the sticker points, under its own tag; quiet outside debug logging.
 */
public class StickerLogger {
    private final String tag;

    public StickerLogger(String tag) {
        this.tag = tag;
    }

    public void log(String message) {
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, message);
        }
    }
}
