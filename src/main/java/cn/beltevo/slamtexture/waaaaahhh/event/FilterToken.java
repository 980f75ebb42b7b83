/*
 * Applies one GPUImage filter, chosen by an integer id from the renderer's config, to the frame
 * being rendered and blends the result with the unfiltered frame by a progress weight. glDuel
 * first lets glUpdateFilter rebuild the filter group when the id has changed. It then renders the
 * filter into the source frame's frame buffer and blends that back into the caller's buffer. Only
 * the id and progress are parceled, copied, compared and hashed; the renderer is transient, and
 * mLutBitmap is left out of all four.
 */
package cn.beltevo.slamtexture.waaaaahhh.event;

import android.graphics.Bitmap;
import android.os.Parcel;

import cn.beltevo.gpuimageplus.FilterGroup;
import cn.beltevo.slamtexture.render.DoubleFrameBuffer;
import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.render.gl.FreedomRender;
import cn.beltevo.slamtexture.waaaaahhh.entity.FrameTexture;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoRedoBase;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class FilterToken implements GlQueneEvent {

    private transient FreedomRender mFreedomRender;
    /**
     * Weight passed to drawBlend; it is 1.0 by default.
     */
    private float mCurrentFilterProgress = 1.0f;
    private int mCurrentFilter;
    private Bitmap mLutBitmap;

    /**
     * Reads the id and then the progress, matching writeToParcel; the renderer stays null until
     * setFreedomRender is called.
     */
    protected FilterToken(Parcel in) {
        mCurrentFilter = in.readInt();
        mCurrentFilterProgress = in.readFloat();
    }

    @Override
    public GlQueneEvent newCopy() {
        // Copies only the id and progress; the copy has no renderer and no mLutBitmap.
        return new FilterToken(mCurrentFilter, mCurrentFilterProgress);
    }

    public static final Creator<FilterToken> CREATOR = new Creator<FilterToken>() {
        @Override
        public FilterToken createFromParcel(Parcel in) {
            return new FilterToken(in);
        }

        @Override
        public FilterToken[] newArray(int size) {
            return new FilterToken[size];
        }
    };

    public float getCurrentFilterProgress() {
        return mCurrentFilterProgress;
    }

    public int getCurrentFilter() {
        return mCurrentFilter;
    }

    public void setCurrentFilter(int mCurrentFilter) {
        this.mCurrentFilter = mCurrentFilter;
    }

    public void setCurrentFilterProgress(float mCurrentFilterProgress) {
        this.mCurrentFilterProgress = mCurrentFilterProgress;
    }

    public FilterToken(FreedomRender freedomRender, int currentFilter) {
        this.mFreedomRender = freedomRender;
        this.mCurrentFilter = currentFilter;
    }

    public FilterToken(FreedomRender freedomRender, int currentFilter, Bitmap lut) {
        this.mFreedomRender = freedomRender;
        this.mCurrentFilter = currentFilter;
        this.mLutBitmap = lut;
    }

    private FilterToken(int currentFilter, float mCurrentFilterProgress) {
        this(null, currentFilter);
        this.mCurrentFilterProgress = mCurrentFilterProgress;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        FilterToken token = (FilterToken) o;

        if (mCurrentFilter != token.mCurrentFilter) return false;
        // Float.compare treats NaN as equal to itself and tells 0.0 apart from -0.0.
        return Float.compare(token.mCurrentFilterProgress, mCurrentFilterProgress) == 0;
    }

    @Override
    public int hashCode() {
        int result = mCurrentFilter;
        // Both zeros hash to 0, because -0.0f != +0.0f is false; any other value uses its bit
        // pattern.
        result = 31 * result + (mCurrentFilterProgress != +0.0f ? Float.floatToIntBits(mCurrentFilterProgress) : 0);
        return result;
    }

    @Override
    public FreedomRender getFreedomRender() {
        return mFreedomRender;
    }

    @Override
    public void setFreedomRender(FreedomRender freedomRender) {
        mFreedomRender = freedomRender;
    }

    private FilterGroup mFilterGroup;
    /**
     * Id the current group was built for. Starting at 0 means a token whose id is 0 never looks up
     * a filter, so glDuel draws nothing for it.
     */
    private int mLastFilterId = 0;

    public void glUpdateFilter() {
        // Trace: if the config has no filter for id 5, mLastFilterId falls back to 0, so each
        // later call looks up id 5 again until one is found.
        if (mLastFilterId != mCurrentFilter) {
            if (mFilterGroup != null) {//销毁gl filter group
                // The old group is destroyed before the lookup, so a changed id never leaves the
                // previous filter active.
                mFilterGroup.destroy();
                mFilterGroup = null;
            }
            GPUImageFilter newFilter = getFreedomRender().getRenderConfig().getFilter(mCurrentFilter);
            if (newFilter == null) {
                if (mCurrentFilter == 0) {//直接返回源图像
                    mLastFilterId = 0;
                } else {
                    mLastFilterId = 0;
                }
            } else {//其它效果

                mFilterGroup = new FilterGroup();
                mFilterGroup.addFilter(newFilter);
                mFilterGroup.ifNeedInit();

                // The output size is set only when a filter frame source exists.
                if (getFreedomRender().getFilterFrameSource() != null)
                    mFilterGroup.onOutputSizeChanged(getFreedomRender().getFilterFrameSource().getWidth(), getFreedomRender().getFilterFrameSource().getHeight());

                mLastFilterId = mCurrentFilter;
            }
        }
    }

    @Override
    public void glDuel(DoubleFrameBuffer frameBuffer) {
        glUpdateFilter();
        // With no group, or a group that is not initialized, the buffer passes through unchanged.
        if (mFilterGroup != null && mFilterGroup.isInitialized()) {
            MyGl.checkGlError("prepare");
            frameBuffer.draw(getFreedomRender().getCopyPass());
            FrameTexture sourceFrame = getFreedomRender().getSourceFrame().getFrameBuffer();
            // A texture id of -1 means the source frame has no GL objects yet, so they are created
            // before the filter renders into it.
            if (sourceFrame.getTextureId() == -1) {
                sourceFrame.glInit();
            }
            mFilterGroup.setFrameBuffer(sourceFrame.getFrameBufferId());

            mFilterGroup.onDraw(frameBuffer.getTextureId(), MyGl.createFloatBuffer(MyGl.fullScreenVertices), MyGl.createFloatBuffer(MyGl.standardTexCoords));
            // Blends the filtered frame with the current texture by the filter progress.
            getFreedomRender().getBlendRenderer().drawBlend(frameBuffer.getRenderTexture().getFrameBufferId(), sourceFrame.getTextureId(), frameBuffer.getTextureId(), mCurrentFilterProgress, frameBuffer.getRenderTexture().getViewPort(),
                    MyGl.createFloatBuffer(MyGl.fullScreenVertices), MyGl.createFloatBuffer(MyGl.standardTexCoords));
            frameBuffer.recycle();
            MyGl.checkGlError("prepare");
        }
    }

    @Override
    public void restore() {
        // Rebuilds the group only if the id differs from the one the group was last built for.
        glUpdateFilter();
    }

    @Override
    public UndoRedoBase getRedoUndoAnnouncer() {
        // Filter changes are not recorded on any undo stack.
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mCurrentFilter);
        dest.writeFloat(mCurrentFilterProgress);
    }
}
