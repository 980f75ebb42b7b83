/*
 * Image view that swaps between two drawable resources for a light and a dark look. setResources
 * only stores the ids and setLight applies one of them, so setResources must be called first. The
 * constructors only set the flag and load neither image.
 */
package com.lorrelio.manly_pro.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.utils.AppContext;

@SuppressLint("AppCompatCustomView")
public class ThemeImageView extends ImageView {

    private boolean isLight;
    private int onResId, offResId;

    public ThemeImageView(Context context) {
        super(context);
        isLight = true;
    }

    public ThemeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        isLight = true;
    }

    public ThemeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        isLight = true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ThemeImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        isLight = true;
    }

    public boolean isLight() {
        return isLight;
    }

    /**
     * In light mode the on image is tinted with the selected colour or black, depending on
     * isSelected at the moment of the call. A later selection change does not retint until
     * setLight runs again. Dark mode shows the off image with no tint.
     */
    public void setLight(boolean light) {
        isLight = light;
        if(isLight()){
            setImageResource(onResId);
            if(isSelected()){
                setColorFilter(AppContext.getColor2(R.color.maincollage_text_selected));
            }else {
                setColorFilter(AppContext.getColor2(R.color.black));
            }
        }else{
            setImageResource(offResId);
            setColorFilter(null);
        }
    }

    /**
     * Takes the off id first and the on id second.
     */
    public void setResources(int offResId, int onResId) {
        this.onResId = onResId;
        this.offResId = offResId;
    }
}
