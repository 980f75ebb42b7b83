/*
 * Turns eye outline points into filled fan shapes, paints them as a mask into an off-screen frame
 * and blends a blurred image with the source through that mask at an adjustable opacity. Shapes
 * arrive as raw 24-float pairs, as 8-point outlines through setPouchContent, or as the full-screen
 * default from resetPouchContent. Each outline is expanded into a left and a right fan, kept in
 * two index-paired lists. On the GL thread, glDuel first builds the mask frame lazily from those
 * lists and then runs the blend pass. Progress and both shape lists are written to a Parcel; the
 * renderer and mask frame are not.
 */
package cn.beltevo.slamtexture.waaaaahhh.event;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.render.gl.FreedomRender;
import cn.beltevo.slamtexture.waaaaahhh.entity.FrameTexture;
import cn.beltevo.slamtexture.render.Geometry;
import cn.beltevo.slamtexture.render.DoubleFrameBuffer;
import cn.beltevo.slamtexture.render.ViewTransform;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoRedoBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PouchEvent implements GlQueneEvent {

    private final transient String TAG = "PouchEvent";

    /**
     * 当前效果不透明度
     */
    private float mCurrentFilterProgress = 1f;
    /**
     * 当前要渲染的所有图形
     */
    private List<float[]> mLeftEyesFloats;
    /**
     * Paired by index with mLeftEyesFloats: entry i of both lists comes from the same input, and
     * drawing reads both at the same index.
     */
    private List<float[]> mRightEyesFloats;

    /**
     * Mask render target, created and filled on first use in glLoadNegativeFrame and released on
     * the render thread whenever the shapes change.
     */
    private transient FrameTexture mNegativeFrame;
    private transient FreedomRender mFreedomRender;


    /**
     * Each entry must be non-null and hold exactly 24 floats. On a null or empty list, or any bad
     * entry, both shape lists keep init()'s default shape.
     */
    public PouchEvent(FreedomRender freedomRender, float effectsProgress, List<float[]> eyesFloats) {
        this.mFreedomRender = freedomRender;
        this.mCurrentFilterProgress = effectsProgress;
        // mFreedomRender must be set before init(), because resetPouchContent posts a runnable to
        // it.
        init();
        if (eyesFloats == null || eyesFloats.size() == 0) {
            Log.e(TAG, "---log---eyesFloats wrong !>");
            return;
        }
        for (int i = 0; i < eyesFloats.size(); i++) {
            // Every entry is checked before the lists are cleared, so one bad entry leaves the
            // default shape in place instead of a partial replacement.
            if (eyesFloats.get(i) == null || eyesFloats.get(i).length != 24) {
                Log.e(TAG, "---log---eyesFloats child wrong !>");
                return;
            }
        }
        mLeftEyesFloats.clear();
        mRightEyesFloats.clear();
        for (float[] eyeFloats : eyesFloats) {
            // Floats 0-11 (6 points) go to the left eye and floats 12-23 to the right, each a
            // 6-point fan in the same slot layout the default shape uses.
            mLeftEyesFloats.add(Arrays.copyOfRange(eyeFloats, 0, 12));
            mRightEyesFloats.add(Arrays.copyOfRange(eyeFloats, 12, 24));
        }
    }

    /**
     * Leaves the default full-screen shape in place.
     */
    public PouchEvent(FreedomRender freedomRender, float effectsProgress) {
        this.mFreedomRender = freedomRender;
        this.mCurrentFilterProgress = effectsProgress;
        init();
    }

    /**
     * Progress keeps its field default of 1f, full opacity.
     */
    public PouchEvent(FreedomRender freedomRender) {
        this.mFreedomRender = freedomRender;
        init();
    }

    public void glRelease() {
        // A texture id of -1 is taken to mean nothing is allocated, so there is nothing to free.
        if (mNegativeFrame != null && mNegativeFrame.getTextureId() != -1) {
            mNegativeFrame.glRelease();
        }
    }

    private void glLoadNegativeFrame() {
        // The mask is rebuilt only when no frame exists or its frame buffer id is -1; otherwise
        // the frame drawn earlier is reused.
        if (mNegativeFrame == null || mNegativeFrame.getFrameBufferId() == -1) {
            mNegativeFrame = FrameTexture.newInstance(mFreedomRender.getRenderWidth(), mFreedomRender.getRenderHeight());
            mNegativeFrame.glInit();

            // Clearing first keeps pixels from any earlier contents out of the new mask.
            getFreedomRender().getNegativeBlurPass().clearFramebuffer(mNegativeFrame.getFrameBufferId());

            if (mLeftEyesFloats != null && mRightEyesFloats != null) {
                // Reads the right list at the left list's index, so both lists must have the same
                // length.
                for (int i = 0; i < mLeftEyesFloats.size(); i++) {
                    glDrawNegativeFrame(mNegativeFrame, mLeftEyesFloats.get(i), mRightEyesFloats.get(i));
                }
            }
        }
    }

    private void glDrawNegativeFrame(FrameTexture negativeFrame, float[] leftEyeFloats, float[] rightEyeFloats) {
        float layoutWidth = getFreedomRender().getLayoutHelper().getWidth();
        float layoutHeight = getFreedomRender().getLayoutHelper().getHeight();
        final float[] ratio;
        // The longer side maps to 1 and the shorter to its fraction: a 1000x500 layout gives {1,
        // 0.5}, a 500x1000 layout gives {0.5, 1}.
        if (layoutWidth > layoutHeight) {
            ratio = new float[]{1f, layoutHeight / layoutWidth};
        } else {
            ratio = new float[]{layoutWidth / layoutHeight, 1f};
        }

        PointF p0 = new PointF();
        PointF p1 = new PointF();
        float[] leftNormalized = FreedomRender.toNormalizedFlipY(leftEyeFloats.clone());
        // Strokes segments between points 1 and n-1 and leaves out point 0, the fan centre. With
        // 12 floats (6 points), i runs 1..4 and draws the segments 1-2, 2-3, 3-4 and 4-5.
        for (int i = 1; i < leftNormalized.length / 2 - 1; i++) {
            p0.set(leftNormalized[2 * i], leftNormalized[2 * i + 1]);
            p1.set(leftNormalized[2 * (i + 1)], leftNormalized[2 * (i + 1) + 1]);
            // Each segment becomes a thin rectangle, 0.01 wide, that drawSmooth paints to soften
            // the shape's outline.
            PathProxy.PathRect rect = new PathProxy.PathRect(p0, p1, 0.01f, ratio);
            getFreedomRender().getNegativeBlurPass().drawSmooth(negativeFrame.getFrameBufferId(), negativeFrame.getViewPort(),
                    rect.getScale(), MyGl.createFloatBuffer(ViewTransform.toClipSpace(rect.getVertex())), 1f);
        }
        float[] rightNormalized = FreedomRender.toNormalizedFlipY(rightEyeFloats.clone());
        for (int i = 1; i < rightNormalized.length / 2 - 1; i++) {
            p0.set(rightNormalized[2 * i], rightNormalized[2 * i + 1]);
            p1.set(rightNormalized[2 * (i + 1)], rightNormalized[2 * (i + 1) + 1]);
            PathProxy.PathRect rect = new PathProxy.PathRect(p0, p1, 0.01f, ratio);
            getFreedomRender().getNegativeBlurPass().drawSmooth(negativeFrame.getFrameBufferId(), negativeFrame.getViewPort(),
                    rect.getScale(), MyGl.createFloatBuffer(ViewTransform.toClipSpace(rect.getVertex())), 1f);
        }

        // Fills each fan from the unconverted floats, with length / 2 as the vertex count. The
        // smoothed strokes above use normalized, flipped copies.
        getFreedomRender().getNegativeBlurPass().drawNegative(negativeFrame.getFrameBufferId(), negativeFrame.getViewPort(),
                MyGl.createFloatBuffer(leftEyeFloats.clone()), leftEyeFloats.length / 2);
        getFreedomRender().getNegativeBlurPass().drawNegative(negativeFrame.getFrameBufferId(), negativeFrame.getViewPort(),
                MyGl.createFloatBuffer(rightEyeFloats.clone()), rightEyeFloats.length / 2);
    }

    /**
     * Sets up both lists and loads the default shape.
     */
    private void init() {
        this.mLeftEyesFloats = new ArrayList<>();
        this.mRightEyesFloats = new ArrayList<>();
        resetPouchContent();
    }

    /**
     * 将一个描边路径转成多个扇形交错
     */
    private void getPouchFanFloats(List<float[]> childrenList) {
        if (childrenList == null) {
            return;
        }
        for (float[] eyeCoordinate : childrenList) {
            // Each entry is 8 points: points 0-3 (floats 0-7) outline the left eye and points 4-7
            // (floats 8-15) the right. An entry of any other length is skipped.
            if (eyeCoordinate == null || eyeCoordinate.length != 16) {
                continue;
            }
            Matrix matrix = new Matrix();

            float[] leftOut = new float[]{
                    eyeCoordinate[0], eyeCoordinate[1],
                    eyeCoordinate[6], eyeCoordinate[7]};
            // Scales eye points 0 and 3 by 1.5 about the spot two thirds of the way from point 0
            // to point 3. With x values 0 and 0.3 the pivot is at 0.2, so the ends move to -0.1
            // and 0.35.
            matrix.setScale(1.5f, 1.5f,
                    eyeCoordinate[0] + (eyeCoordinate[6] - eyeCoordinate[0]) / 3 * 2,
                    eyeCoordinate[1] + (eyeCoordinate[7] - eyeCoordinate[1]) / 3 * 2);
            matrix.mapPoints(leftOut);
            float[] rightOut = new float[]{
                    eyeCoordinate[8], eyeCoordinate[9],
                    eyeCoordinate[14], eyeCoordinate[15]};
            // Mirrors the left side: points 4 and 7 are scaled about the spot one third of the way
            // from point 4.
            matrix.setScale(1.5f, 1.5f,
                    eyeCoordinate[8] + (eyeCoordinate[14] - eyeCoordinate[8]) / 3,
                    eyeCoordinate[9] + (eyeCoordinate[15] - eyeCoordinate[9]) / 3);
            matrix.mapPoints(rightOut);

            // Dividing y by width/height puts y in the same pixel scale as x, so the 90° turn
            // below is a true right angle. A 1000x500 render gives 2, and y is halved.
            float horizontalRatio = (float) getFreedomRender().getRenderWidth() / getFreedomRender().getRenderHeight();
            float[] leftRound = new float[]{leftOut[0], leftOut[1] / horizontalRatio, leftOut[2], leftOut[3] / horizontalRatio};
            // Turning point 0 by 90° about the segment's midpoint and scaling by 1.4 sets the
            // control point off to the side of the segment.
            matrix.setRotate(90f, leftRound[0] + (leftRound[2] - leftRound[0]) / 2,
                    leftRound[1] + (leftRound[3] - leftRound[1]) / 2);
            matrix.postScale(1.4f, 1.4f, leftRound[0] + (leftRound[2] - leftRound[0]) / 2,
                    leftRound[1] + (leftRound[3] - leftRound[1]) / 2);
            matrix.mapPoints(leftRound);
            // Only the first mapped point is kept as the Bezier control point, with y turned back
            // to clip units.
            leftRound = new float[]{leftRound[0], leftRound[1] * horizontalRatio};
            // The sample count comes from the outer x span in clip units. A span of 0.1 on a
            // 1000-wide render gives leftSteps = 20.
            int leftSteps = (int) ((leftOut[2] - leftOut[0]) * getFreedomRender().getRenderWidth() / 5);
            // Layout: slot 0 is the fan centre, slots 1-4 are eye points 0-3, slots
            // 5..5+leftSteps hold the leftSteps+1 curve samples, and the last slot repeats point 0.
            // That gives leftSteps + 7 points in all.
            float[] leftCurveFloats = new float[(leftSteps + 1 + 6) * 2];
            // The fan centre lies halfway between eye point 1 and the curve's midpoint at t = 0.5.
            float[] center = Geometry.quadBezier(leftOut[2], leftOut[3], leftOut[0], leftOut[1], leftRound[0], leftRound[1], 0.5f);
            leftCurveFloats[0] = eyeCoordinate[2] + (center[0] - eyeCoordinate[2]) / 2;
            leftCurveFloats[1] = eyeCoordinate[3] + (center[1] - eyeCoordinate[3]) / 2;
            leftCurveFloats[2] = eyeCoordinate[0];
            leftCurveFloats[3] = eyeCoordinate[1];
            leftCurveFloats[4] = eyeCoordinate[2];
            leftCurveFloats[5] = eyeCoordinate[3];
            leftCurveFloats[6] = eyeCoordinate[4];
            leftCurveFloats[7] = eyeCoordinate[5];
            leftCurveFloats[8] = eyeCoordinate[6];
            leftCurveFloats[9] = eyeCoordinate[7];
            // Samples the quadratic curve from the moved point 3 back to the moved point 0 at t =
            // j / leftSteps, for j = 0..leftSteps.
            for (int j = 0; j <= leftSteps; j++) {
                float[] point = Geometry.quadBezier(leftOut[2], leftOut[3], leftOut[0], leftOut[1],
                        leftRound[0], leftRound[1], 1f * j / leftSteps);
                leftCurveFloats[2 * (j + 5)] = point[0];
                leftCurveFloats[2 * (j + 5) + 1] = point[1];
            }
            // Repeating point 0 in the last slot closes the fan.
            leftCurveFloats[leftCurveFloats.length - 2] = eyeCoordinate[0];
            leftCurveFloats[leftCurveFloats.length - 1] = eyeCoordinate[1];

            float[] rightRound = new float[]{rightOut[0], rightOut[1] / horizontalRatio, rightOut[2], rightOut[3] / horizontalRatio};
            matrix.setRotate(90f, rightRound[0] + (rightRound[2] - rightRound[0]) / 2,
                    rightRound[1] + (rightRound[3] - rightRound[1]) / 2);
            matrix.postScale(1.4f, 1.4f, rightRound[0] + (rightRound[2] - rightRound[0]) / 2,
                    rightRound[1] + (rightRound[3] - rightRound[1]) / 2);
            matrix.mapPoints(rightRound);
            // The same control-point steps as the left side, applied to points 4 and 7.
            rightRound = new float[]{rightRound[0], rightRound[1] * horizontalRatio};
            int rightSteps = (int) ((rightOut[2] - rightOut[0]) * getFreedomRender().getRenderWidth() / 5);
            float[] rightCurveFloats = new float[(rightSteps + 1 + 6) * 2];
            float[] center2 = Geometry.quadBezier(rightOut[2], rightOut[3], rightOut[0], rightOut[1],
                    rightRound[0], rightRound[1], 0.5f);
            // The right fan centre uses eye point 6 (floats 12, 13), the mirror of point 1 on the
            // left.
            rightCurveFloats[0] = eyeCoordinate[12] + (center2[0] - eyeCoordinate[12]) / 2;
            rightCurveFloats[1] = eyeCoordinate[13] + (center2[1] - eyeCoordinate[13]) / 2;
            rightCurveFloats[2] = eyeCoordinate[8];
            rightCurveFloats[3] = eyeCoordinate[9];
            rightCurveFloats[4] = eyeCoordinate[10];
            rightCurveFloats[5] = eyeCoordinate[11];
            rightCurveFloats[6] = eyeCoordinate[12];
            rightCurveFloats[7] = eyeCoordinate[13];
            rightCurveFloats[8] = eyeCoordinate[14];
            rightCurveFloats[9] = eyeCoordinate[15];
            for (int j = 0; j <= rightSteps; j++) {
                float[] point2 = Geometry.quadBezier(rightOut[2], rightOut[3], rightOut[0], rightOut[1],
                        rightRound[0], rightRound[1], 1f * j / rightSteps);
                rightCurveFloats[2 * (j + 5)] = point2[0];
                rightCurveFloats[2 * (j + 5) + 1] = point2[1];
            }
            rightCurveFloats[rightCurveFloats.length - 2] = eyeCoordinate[8];
            rightCurveFloats[rightCurveFloats.length - 1] = eyeCoordinate[9];

            // One fan pair per valid entry, so index i matches in both lists.
            mLeftEyesFloats.add(leftCurveFloats);
            mRightEyesFloats.add(rightCurveFloats);
        }
    }

    /**
     * Replaces the rendered shapes with ones built from the given point lists.
     */
    public void setPouchContent(List<List<PointF>> contents) {
        if (contents == null || contents.size() == 0) {
            return;
        }
        // Release runs on the render thread, where GL calls belong; the mask is then rebuilt from
        // the new lists.
        getFreedomRender().postRunnable(new Runnable() {
            @Override
            public void run() {
                if (mNegativeFrame != null) {
                    mNegativeFrame.glRelease();
                }
            }
        });
        // Cleared even if no entry turns out valid. The lists then stay empty, and the mask is
        // only cleared, with no shapes.
        mLeftEyesFloats.clear();
        mRightEyesFloats.clear();

        List<float[]> clipSpaceList = new ArrayList<>();
        for (int i = 0; i < contents.size(); i++) {
            // Null or empty point lists are skipped; lists that are not 8 points long are dropped
            // later in getPouchFanFloats.
            if (contents.get(i) == null || contents.get(i).size() == 0) {
                continue;
            }
            float[] floatArray = new float[contents.get(i).size() * 2];
            for (int j = 0; j < contents.get(i).size(); j++) {
                floatArray[2 * j] = contents.get(i).get(j).x;
                floatArray[2 * j + 1] = contents.get(i).get(j).y;
            }
            // Pixel points become clip-space floats before the fan geometry is built.
            float[] clipSpaceFloats = FreedomRender.toClipSpace(floatArray);
            clipSpaceList.add(clipSpaceFloats);
        }
        getPouchFanFloats(clipSpaceList);
    }

    /**
     * Replaces all shapes with one fan that covers the whole clip square, and posts a release so
     * the mask is rebuilt.
     */
    public void resetPouchContent() {
        getFreedomRender().postRunnable(new Runnable() {
            @Override
            public void run() {
                if (mNegativeFrame != null) {
                    mNegativeFrame.glRelease();
                }
            }
        });
        mLeftEyesFloats.clear();
        mRightEyesFloats.clear();

        // Slot 0 is the centre (0,0). The corners run (-1,-1), (1,-1), (1,1), (-1,1) and then
        // repeat (-1,-1) to close the fan.
        float[] curveFloats = new float[]{
                0, 0, -1f, -1f, 1f, -1f, 1f, 1f,
                -1f, 1f, -1f, -1f
        };
        // The same array object is stored in both lists.
        mLeftEyesFloats.add(curveFloats);
        mRightEyesFloats.add(curveFloats);
    }

    @Override
    public GlQueneEvent newCopy() {
        PouchEvent childEvent = new PouchEvent(this.mFreedomRender);
        return childEvent;
    }


    public float getCurrentFilterProgress() {
        return mCurrentFilterProgress;
    }

    public void setCurrentFilterProgress(final float mCurrentFilterProgress) {
        this.mCurrentFilterProgress = mCurrentFilterProgress;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only progress takes part in equality; shapes are ignored.
        if (o == null || getClass() != o.getClass()) return false;

        PouchEvent that = (PouchEvent) o;

        return Float.compare(that.mCurrentFilterProgress, mCurrentFilterProgress) == 0;

    }

    @Override
    public int hashCode() {
        // -0.0f == +0.0f holds in Java, so both zeros hash to 31, the same value.
        int result = 31 + (mCurrentFilterProgress != +0.0f ? Float.floatToIntBits(mCurrentFilterProgress) : 0);
        return result;
    }

    @Override
    public FreedomRender getFreedomRender() {
        return mFreedomRender;
    }

    @Override
    public void setFreedomRender(FreedomRender freedomRender) {
        this.mFreedomRender = freedomRender;
    }

    @Override
    public void glDuel(DoubleFrameBuffer doubleFrameBuffer) {
        // Must run first: it creates mNegativeFrame, whose texture id is read below.
        glLoadNegativeFrame();
        getFreedomRender().buildShadowMap();
        int blurTextureId = getFreedomRender().getFinalFrame().getRenderTexture().getTextureId();
        // Blends into the double buffer's render texture from the source texture, the mask and the
        // final frame's blurred texture, weighted by mCurrentFilterProgress.
        getFreedomRender().getNegativeBlurPass().drawBlurPass(doubleFrameBuffer.getRenderTexture().getFrameBufferId(),
                getFreedomRender().getSourceFrame().getRenderTexture().getTextureId(),
                mNegativeFrame.getTextureId(), blurTextureId,
                doubleFrameBuffer.getRenderTexture().getViewPort(), mCurrentFilterProgress);
    }

    @Override
    public void restore() {

    }

    @Override
    public UndoRedoBase getRedoUndoAnnouncer() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the reading order in PouchEvent(Parcel).
        dest.writeFloat(this.mCurrentFilterProgress);
        dest.writeList(this.mLeftEyesFloats);
        dest.writeList(this.mRightEyesFloats);
    }

    /**
     * The renderer is not parceled, so it stays null until setFreedomRender is called; the mask
     * frame is rebuilt on the next glDuel.
     */
    protected PouchEvent(Parcel in) {
        this.mCurrentFilterProgress = in.readFloat();
        this.mLeftEyesFloats = new ArrayList<float[]>();
        in.readList(this.mLeftEyesFloats, float[].class.getClassLoader());
        this.mRightEyesFloats = new ArrayList<float[]>();
        in.readList(this.mRightEyesFloats, float[].class.getClassLoader());
    }

    public static final Parcelable.Creator<PouchEvent> CREATOR = new Parcelable.Creator<PouchEvent>() {
        @Override
        public PouchEvent createFromParcel(Parcel source) {
            return new PouchEvent(source);
        }

        @Override
        public PouchEvent[] newArray(int size) {
            return new PouchEvent[size];
        }
    };
}
