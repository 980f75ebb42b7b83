/*
 * Stand-in for de.morrox.fontinator.FontTextView (the Fontinator library, not served here):
 * a plain TextView, inflated from layouts; the custom font the library would apply is not loaded.
 */
package de.morrox.fontinator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontTextView extends TextView {

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
