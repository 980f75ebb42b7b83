package cn.beltevo.slamtexture.waaaaahhh.event;

import android.os.Parcel;
import android.os.Parcelable;

import cn.beltevo.slamtexture.render.DoubleFrameBuffer;
import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.render.gl.FreedomRender;

import java.util.List;

/**
 * Paints a mask path in one solid ARGB colour. It uses BaseMaskEvent's path proxies, and glBlend
 * draws the colour through the light pass against the frame buffer's current texture and the full
 * texture. Parcel data holds the base fields first and the colour after them, and the Parcel
 * constructor reads them back in that same order.
 */
public class ColorMaskEvent extends BaseMaskEvent implements Parcelable {

    /**
     * ARGB colour; it defaults to 0, which has zero alpha, so nothing is drawn until setColor
     * gives it a nonzero alpha.
     */
    private int mColor;


    public ColorMaskEvent(FreedomRender freedomRender) {
        super(freedomRender);
    }

    private ColorMaskEvent(List<PathProxy> pathProxies) {
        super(pathProxies);
    }

    @Override
    public GlQueneEvent newCopy() {
        // The copy carries mColor, so glBlend draws it in the same colour.
        ColorMaskEvent copy = new ColorMaskEvent(mProxies);
        copy.mColor = mColor;
        return copy;
    }

    public int getContentColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    @Override
    public void glBlend(DoubleFrameBuffer fb) {
        // nothing to draw when the colour is fully transparent
        if ((getContentColor() & 0xFF000000) != 0) {
            getFreedomRender().getLightPass().draw(
                    fb.getRenderTexture().getFrameBufferId(),
                    getContentColor(),
                    fb.getTextureId(),
                    getFreedomRender().getFullTexture().getTextureId(),
                    fb.getRenderTexture().getViewPort(),
                    MyGl.createFloatBuffer(MyGl.fullScreenVertices),
                    MyGl.createFloatBuffer(MyGl.standardTexCoords)
            );
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.mColor);
    }


    public static final Creator<ColorMaskEvent> CREATOR = new Creator<ColorMaskEvent>() {
        @Override
        public ColorMaskEvent createFromParcel(Parcel in) {
            return new ColorMaskEvent(in);
        }

        @Override
        public ColorMaskEvent[] newArray(int size) {
            return new ColorMaskEvent[size];
        }
    };

    private ColorMaskEvent(Parcel in) {
        super(in);
        // Read after the base fields, matching the order writeToParcel uses.
        this.mColor = in.readInt();
    }
}
