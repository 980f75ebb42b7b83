/*
 * Erases parts of a mask. It builds on BaseMaskEvent's path proxies and supplies only the blending
 * step. glBlend runs the warp pass into the frame buffer's render texture. As inputs it uses the
 * source frame's content, the frame buffer's current texture and the render's full texture, over a
 * full-screen quad. Copies are built from this event's mProxies. Parcel writing and reading go
 * straight to BaseMaskEvent, so no state of its own is saved.
 */
package cn.beltevo.slamtexture.waaaaahhh.event;

import android.os.Parcel;
import android.os.Parcelable;

import cn.beltevo.slamtexture.render.DoubleFrameBuffer;
import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.waaaaahhh.entity.FrameTexture;
import cn.beltevo.slamtexture.render.gl.FreedomRender;

import java.util.List;

/**
 * 橡皮擦
 */

public class ClearMaskEvent extends BaseMaskEvent implements Parcelable {

    public ClearMaskEvent(FreedomRender freedomRender) {
        super(freedomRender);
    }

    public ClearMaskEvent(List<PathProxy> pathProxies) {
        super(pathProxies);
    }

    @Override
    public GlQueneEvent newCopy() {
        return new ClearMaskEvent(mProxies);
    }


    /**
     * Content comes from the render's source frame, which the warp pass uses to put back the
     * original pixels.
     */
    public FrameTexture getContentTexture() {
        return getFreedomRender().getSourceFrame().getRenderTexture();
    }

    @Override
    public void glBlend(DoubleFrameBuffer fb) {
        getFreedomRender().getWarpPass().draw(
                fb.getRenderTexture().getFrameBufferId(),
                getContentTexture().getTextureId(),
                fb.getTextureId(),
                getFreedomRender().getFullTexture().getTextureId(),
                fb.getRenderTexture().getViewPort(),
                MyGl.createFloatBuffer(MyGl.fullScreenVertices),
                MyGl.createFloatBuffer(MyGl.standardTexCoords)
        );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Creator<ClearMaskEvent> CREATOR = new Creator<ClearMaskEvent>() {
        @Override
        public ClearMaskEvent createFromParcel(Parcel in) {
            return new ClearMaskEvent(in);
        }

        @Override
        public ClearMaskEvent[] newArray(int size) {
            return new ClearMaskEvent[size];
        }
    };

    protected ClearMaskEvent(Parcel in) {
        super(in);
    }
}
