/*
 * Applies the automatic teeth filter. Teeth outlines are kept as clip-space vertex arrays, each a
 * centre point, the outline points and the first point again. The teeth filter draws them into an
 * off-screen mask frame, and glDuel passes the render's source texture and that mask to the
 * filter's draw call at mCurrentFilterProgress. The mask is built lazily on the render thread and
 * released whenever setOutlines swaps in new outlines, which forces a rebuild. By default one
 * outline covers the whole frame, and a Parcel carries only the progress and the outline list.
 */
package cn.beltevo.slamtexture.waaaaahhh.event;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import cn.beltevo.slamtexture.render.DoubleFrameBuffer;
import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.waaaaahhh.entity.FrameTexture;
import cn.beltevo.slamtexture.render.gl.FreedomRender;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoRedoBase;

import java.util.ArrayList;
import java.util.List;

public class TeethAutoEvent implements GlQueneEvent {
    private transient FreedomRender mFreedomRender;
    private transient FrameTexture mNegativeFrame;
    private float mCurrentFilterProgress = 1.0f;
    /**
     * Replaced by setOutlines and read by glLoadNegativeFrame on the render thread. It is volatile
     * and copied into a local before use, so one rebuild sees a single consistent list.
     */
    private volatile List<float[]> mTeethFloatList;

    /**
     * Does not call init, so the parceled outlines are kept. The mask frame and the render stay
     * null until setFreedomRender is called and the next glDuel builds the mask.
     */
    protected TeethAutoEvent(Parcel in) {
        mCurrentFilterProgress = in.readFloat();
        mTeethFloatList = new ArrayList<float[]>();
        in.readList(mTeethFloatList, float[].class.getClassLoader());
    }

    public static final Parcelable.Creator<TeethAutoEvent> CREATOR = new Parcelable.Creator<TeethAutoEvent>() {
        @Override
        public TeethAutoEvent createFromParcel(Parcel in) {
            return new TeethAutoEvent(in);
        }

        @Override
        public TeethAutoEvent[] newArray(int size) {
            return new TeethAutoEvent[size];
        }
    };


    public TeethAutoEvent(FreedomRender freedomRender) {
        mFreedomRender = freedomRender;
        init();
    }

    public TeethAutoEvent(FreedomRender freedomRender, float progress) {
        mFreedomRender = freedomRender;
        mCurrentFilterProgress = progress;
        init();
    }

    public void glRelease() {
        if (mNegativeFrame != null && mNegativeFrame.getTextureId() != -1) {
            mNegativeFrame.glRelease();
        }
    }


    private void glLoadNegativeFrame() {
        // The mask is rebuilt only when it is missing or has been released. It is sized to the
        // render, cleared, and then every outline is drawn into it.
        if (mNegativeFrame == null || mNegativeFrame.getFrameBufferId() == -1) {
            mNegativeFrame = FrameTexture.newInstance(mFreedomRender.getRenderWidth(), mFreedomRender.getRenderHeight());
            mNegativeFrame.glInit();
            getFreedomRender().getTeethFilter().clear(mNegativeFrame.getFrameBufferId());
            List<float[]> teethFloatList = mTeethFloatList;
            if (null != teethFloatList) {
                for (int i = 0; i < teethFloatList.size(); ++i) {
                    glDrawNegativeFrame(mNegativeFrame, teethFloatList.get(i));
                }
            }
        }
    }


    private void glDrawNegativeFrame(FrameTexture negativeFrame, float[] vertexFloat) {
        getFreedomRender().getTeethFilter().drawNegative(negativeFrame.getFrameBufferId(), negativeFrame.getViewPort(), MyGl.createFloatBuffer(vertexFloat.clone()), vertexFloat.length / 2);
    }


    private void init() {
        // 要在opengles中设置每一个象限
        resetTeethContent();
    }


    // 牙齿内容在view的绝对坐标
    public void setTeethContent(List<List<PointF>> teethPointList) {
        // A null or empty input keeps the current outlines. Inner lists that are null or empty are
        // skipped, and if all of them are skipped the mask ends up cleared with nothing drawn.
        if (null == teethPointList || teethPointList.size() == 0) {
            return;
        }
        List<float[]> teethFloatList = new ArrayList<float[]>();
        for (int i = 0; i < teethPointList.size(); ++i) {
            if (null == teethPointList.get(i) || teethPointList.get(i).size() == 0) {
                continue;
            }
            // Each outline needs at least 10 points, since points 3 and 9 are read. The layout is
            // a centre point (the midpoint of points 3 and 9) followed by all outline points and
            // the first outline point again to close the fan, so n points give 2n+4 floats; e.g.
            // 12 points give 28 floats.
            float[] teethFloat = new float[teethPointList.get(i).size() * 2 + 4];
            teethFloat[0] = (teethPointList.get(i).get(3).x + teethPointList.get(i).get(9).x) / 2;
            teethFloat[1] = (teethPointList.get(i).get(3).y + teethPointList.get(i).get(9).y) / 2;

            for (int j = 0; j < teethPointList.get(i).size(); ++j) {
                teethFloat[(j + 1) * 2] = teethPointList.get(i).get(j).x;
                teethFloat[(j + 1) * 2 + 1] = teethPointList.get(i).get(j).y;
            }
            teethFloat[teethFloat.length - 2] = teethPointList.get(i).get(0).x;
            teethFloat[teethFloat.length - 1] = teethPointList.get(i).get(0).y;

            teethFloatList.add(FreedomRender.toClipSpace(teethFloat));
        }
        setOutlines(teethFloatList);
    }

    /**
     * The default outline is already in clip coordinates: a centre at (0, 0) followed by the four
     * corners and (-1, -1) again, so the whole frame is covered.
     */
    public void resetTeethContent() {
        // 全部置为-1，全部修复牙齿
        List<float[]> teethFloatList = new ArrayList<float[]>();
        teethFloatList.add(new float[]{
                0f, 0f, -1f, -1f, 1f, -1f, 1f, 1f, -1f, 1f, -1, -1
        });
        setOutlines(teethFloatList);
    }

    /**
     * Swaps in the new outlines. The release is posted to the GL thread; the next
     * glLoadNegativeFrame sees the released frame and redraws from the new list.
     */
    private void setOutlines(List<float[]> outlines) {
        mTeethFloatList = outlines;
        getFreedomRender().postRunnable(new Runnable() {
            @Override
            public void run() {
                if (mNegativeFrame != null) {
                    mNegativeFrame.glRelease();
                }
            }
        });
    }


    @Override
    public void glDuel(DoubleFrameBuffer frameBuffer) {
        // The mask must exist before draw reads its texture id.
        glLoadNegativeFrame();
        getFreedomRender().getTeethFilter().draw(frameBuffer.getRenderTexture().getFrameBufferId(), getFreedomRender().getSourceFrame().getRenderTexture().getTextureId(), mNegativeFrame.getTextureId(),
                frameBuffer.getRenderTexture().getViewPort(), mCurrentFilterProgress);
    }

    @Override
    public void restore() {

    }

    @Override
    public UndoRedoBase getRedoUndoAnnouncer() {
        return null;
    }

    @Override
    public GlQueneEvent newCopy() {
        // The copy starts with the default progress of 1.0 and the full-frame outline, not with
        // this event's progress or outlines.
        return new TeethAutoEvent(mFreedomRender);
    }

    public float getCurrentFilterProgress() {
        return mCurrentFilterProgress;
    }

    public void setCurrentFilterProgress(float currentFilterProgress) {
        mCurrentFilterProgress = currentFilterProgress;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TeethAutoEvent that = (TeethAutoEvent) o;
        // Equality depends only on the progress. Float.compare treats NaN as equal to itself and
        // 0.0 as different from -0.0.
        return Float.compare(that.mCurrentFilterProgress, mCurrentFilterProgress) == 0;
    }

    @Override
    public int hashCode() {
        // Both zeros map to 0 + 31, and any other value hashes its float bits plus 31, so events
        // that are equal always share a hash.
        return (mCurrentFilterProgress != +0.0f ? Float.floatToIntBits(mCurrentFilterProgress) : 0) + 31;
    }

    @Override
    public FreedomRender getFreedomRender() {
        return mFreedomRender;
    }

    @Override
    public void setFreedomRender(FreedomRender freedomRender) {
        mFreedomRender = freedomRender;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.mCurrentFilterProgress);
        // Each outline is a float[] that Parcel writes as a value. The constructor reads them back
        // into a new ArrayList.
        dest.writeList(this.mTeethFloatList);
    }
}
