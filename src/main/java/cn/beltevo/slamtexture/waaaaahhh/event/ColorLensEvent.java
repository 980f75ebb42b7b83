/*
 * Draws a textured mesh, loaded from a bitmap id, over the current frame through an eraser mask,
 * and keeps the editing state for that mesh. A BeardArrayPair holds the mesh points. set,
 * updatePoint, update and warpToCorners move those points and request a render. On the GL side,
 * glDuel lazily builds the lens texture, a negative frame traced from eye outlines and an eraser
 * frame, and then draws the mesh. The eraser frame starts as a copy of the negative frame with
 * every PathProxy rect in the undo stack drawn on top; addPoint and redo add rects one at a time,
 * while undo and restoreStatus rebuild the frame. GL work goes to the render through postRunnable,
 * so a render must be set before those methods run.
 */
package cn.beltevo.slamtexture.waaaaahhh.event;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import cn.beltevo.slamtexture.render.DebugLog;
import cn.beltevo.slamtexture.render.DoubleFrameBuffer;
import cn.beltevo.slamtexture.render.Geometry;
import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.render.ViewTransform;
import cn.beltevo.slamtexture.waaaaahhh.entity.BitmapFrameTexture;
import cn.beltevo.slamtexture.waaaaahhh.entity.FrameTexture;
import cn.beltevo.slamtexture.waaaaahhh.entity.Texture;
import cn.beltevo.slamtexture.render.gl.FreedomRender;
import cn.beltevo.slamtexture.waaaaahhh.event.model.BeardArrayPair;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoRedoBase;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class ColorLensEvent implements Parcelable,GlQueneEvent {

    private transient FreedomRender mFreedomRender;

    private int mType;
    final public static int NORMALBLEND = 0;
    final public static int MUSCLE = 1;
    final public static int TATTO = 2;
    final public static int COLORBLEND = 3;

    private transient Texture mTexture;

    /**
     * Offscreen frame holding the eye outlines drawn by glDrawNegativeFrame;
     * glLoadColorLensTexture creates it, and it is the starting image that mEraserPathFrame is
     * filled from.
     */
    private FrameTexture mNegativeFrame;
    /**
     * Mask texture passed to the mesh draw in glDuel; it is rebuilt from mNegativeFrame plus the
     * stored paths, and addPoint and redo extend it one rect at a time.
     */
    private FrameTexture mEraserPathFrame;
    private int mGuideId;
    private transient Texture mGuideTexture;
    private transient Bitmap mGuideBmp;
    private transient boolean isGuide = false;

    private float[] stickerVertex;
    private float[] mEyesFloats;

    /**
     * RGBA values in 0..1; only index 3 reaches the draw in glDuel, as its alpha argument.
     */
    private float[] mMaskColor = new float[]{1f, 1f, 1f, 1f};

    private boolean mHasColorOrAlphaMask = false;

    private DebugLog stickerTimer = new DebugLog("frameh st");

    private int mBmpId;

    /**
     * Mesh state: corner coords, editable points, and the GL vertex and UV arrays that glDuel
     * uploads on each draw.
     */
    private BeardArrayPair mBeardArrayPair;
    /**
     * Triangle-fan vertices for the current eye pair, rebuilt by getTriangleFanFloats with the fan
     * center first and the outline points after it.
     */
    private float[] mLeftEyesFloats;
    private float[] mRightEyesFloats;
    /**
     * Each entry holds 24 floats, two eyes of six x,y points each; the rendering constructor
     * checks this before storing them.
     */
    private List<float[]> mEyesFloatList = new ArrayList<>();


    public ColorLensEvent(int bmpId, BeardArrayPair beardArrayPair) {
        this.mBmpId = bmpId;
        this.mBeardArrayPair = beardArrayPair;
    }

    private BeardArrayPair getBeardArrayPair() {
        return mBeardArrayPair;
    }

    public void updateVertex(){
        mBeardArrayPair.updateGlCoords();
    }
    public float[] getLTRBArray() {
        return getBeardArrayPair().getCornerCoords();
    }

    /**
     * Stores y flipped, so a yPercent of 0.25 becomes 0.75; unlike update, this neither asks the
     * pair to move points nor requests a render.
     */
    public void set(int index, float xPercent, float yPercent) {
        getBeardArrayPair().getPoints().get(index).getPoint().set(xPercent,1-yPercent);
    }

    /**
     * The pair moves the given point indices first, then a redraw is requested so the change
     * shows.
     */
    public void update(int... indexOf) {
        mBeardArrayPair.movePoints(indexOf);
        getFreedomRender().requestRender();
    }

    private boolean isFirstUpdate = true;
    private float[] defaultUpdateArray;

    public void flip() {
        mBeardArrayPair.toggleMirror();
    }

    /**
     * Only objects whose texture id is not -1 are released, and the fields keep their references
     * afterwards.
     */
    public void glRelease() {
        mGuideBmp = null;
        if (mTexture != null && mTexture.getTextureId()!=-1){
            mTexture.glRelease();
        }
        if (mNegativeFrame != null && mNegativeFrame.getTextureId()!=-1) {
            mNegativeFrame.glRelease();
        }
        if (mEraserPathFrame != null && mEraserPathFrame.getTextureId()!=-1){
            mEraserPathFrame.glRelease();
        }
        if (mGuideTexture != null && mGuideTexture.getTextureId()!=-1){
            mGuideTexture.glRelease();
        }
    }

    public boolean isGuide() {
        return isGuide;
    }

    public int getGuideId() {
        return mGuideId;
    }

    public void setGuideId(int mGuideId) {
        this.mGuideId = mGuideId;
    }

    public void setGuide(boolean guide) {
        isGuide = guide;
        getFreedomRender().postRunnable(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Builds a fresh pair from the corners and layout size, so point moves made on the old pair
     * are not carried over. Nothing changes when no pair exists yet or when either size is 0 or
     * negative.
     */
    public void updateBeardArrayPair(float layoutWidth, float layoutHeight, float[] cornerCoords) {
        if (mBeardArrayPair != null) {
            if (layoutWidth > 0 && layoutHeight > 0) {
                mBeardArrayPair = new BeardArrayPair(cornerCoords, layoutWidth, layoutHeight);
            }
        }
    }

    public synchronized void updatePoint(int pointIndex, float x, float y) {
        // The point list is read at pointIndex + 3. The new position is then mapped into the local
        // space of the y-flipped corners.
        BeardArrayPair.BeardPointWapper p = getBeardArrayPair().getPoints().get(pointIndex + 3);
        p.getPoint().set(x, y);
        p.mapToLocal(MyGl.flipYCoords(getBeardArrayPair().getCornerCoords()));
    }

    /**
     * The corners are passed through the layout helper's transform before the pair warps to them,
     * so callers supply values in the space that transform takes.
     */
    public synchronized void warpToCorners(float[] checkedCoord) {
        mBeardArrayPair.warpByCorners(getFreedomRender().getLayoutHelper().transform(checkedCoord));
        getFreedomRender().requestRender();
        // The first warpToCorners keeps its input and pushes the starting state, which gives undo a base
        // to go back to.
        if (isFirstUpdate){
            isFirstUpdate = false;
            defaultUpdateArray = checkedCoord.clone();
            save();
        }
    }


    /**
     * mTexture is cleared at once, so the next glLoadColorLensTexture, whether from the job below
     * or from glDuel, loads the new bitmap. The old texture is released inside the posted job. If
     * getBitmap returns null, the texture stays null and glDuel passes -1 for it.
     */
    public synchronized void replace(int bmpId, int width, int height) {
        final Texture oldTexture = mTexture;
        mTexture = null;
        mBmpId = bmpId;
        mBeardArrayPair.resize(width, height);
        getFreedomRender().postRunnable(new Runnable() {
            @Override
            public void run() {
                if (oldTexture != null) {
                    oldTexture.glRelease();
                }
                glLoadColorLensTexture();
            }
        });

    }

    public float[] getMaskColor() {
        return mMaskColor;
    }

    public boolean isHasColorOrAlphaMask() {
        return mHasColorOrAlphaMask;
    }

    public void setHasColorOrAlphaMask(boolean hasColorOrAlphaMask) {
        mHasColorOrAlphaMask = hasColorOrAlphaMask;
    }

    public void setAlpha(float alpha) {
        mMaskColor[3] = alpha;
    }

    /**
     * Example: 0x80FF0000 gives {1, 0, 0, 128/255 ≈ 0.502}.
     */
    public void setMaskColor(int color) {
        setMaskColorWithoutAlpha(color);
        setAlpha(Color.alpha(color) / 255f);
        setHasColorOrAlphaMask(true);
    }

    /**
     * Leaves mMaskColor[3] as it was, but still marks a mask as set.
     */
    public void setMaskColorWithoutAlpha(int color) {
        mMaskColor[0] = Color.red(color) / 255f;
        mMaskColor[1] = Color.green(color) / 255f;
        mMaskColor[2] = Color.blue(color) / 255f;
        setHasColorOrAlphaMask(true);
    }

    /**
     * Snapshots of point positions; save empties mRedos before pushing, so each new save drops any
     * redo history.
     */
    private final transient Stack<float[]> mStack = new Stack<>();
    private final transient Stack<float[]> mRedos = new Stack<>();

    public void save() {
        mRedos.clear();
        mStack.push(cache());
    }

    /**
     * The array length follows the GL coord array, while the loop writes two floats per point, x
     * at 2i and y at 2i+1. With 5 points, slots 0..9 are written and any later slots stay 0.
     */
    private synchronized float[] cache() {
        float[] c = new float[mBeardArrayPair.getGlCoords().length];
        List<BeardArrayPair.BeardPointWapper> points = getBeardArrayPair().getPoints();
        for (int i = 0; i < points.size(); i++) {
            BeardArrayPair.BeardPointWapper wapper = points.get(i);
            c[i*2] = wapper.getPoint().x;
            c[i*2+1]=wapper.getPoint().y;
        }
        return c;
    }

    private synchronized void restore(float[] restore) {
        List<BeardArrayPair.BeardPointWapper> points = getBeardArrayPair().getPoints();
        for (int i = 0; i < points.size(); i++) {
            BeardArrayPair.BeardPointWapper wapper  = points.get(i);
            wapper.getPoint().set(restore[i*2],restore[i*2+1]);
        }
        getBeardArrayPair().updateGlCoords();
        getFreedomRender().requestRender();
    }


    /**
     * Each of the three GL objects is created only when it is missing or holds id -1, so repeated
     * calls from glDuel do nothing once all three exist. The negative frame is built before the
     * eraser frame because glResetEraserPathFrame copies from it.
     */
    private void glLoadColorLensTexture() {
        if (mTexture == null || mTexture.getTextureId() == -1) {
            // A null bitmap leaves mTexture null, and the next call tries again.
            Bitmap bitmap = getFreedomRender().getBitmapSource().getBitmap(mBmpId);
            if (bitmap != null) {
                mTexture = BitmapFrameTexture.newInstance(bitmap, getFreedomRender().getCopyPass(), false, false);
                mTexture.glInit();
            }
        }
        if (mNegativeFrame == null || mNegativeFrame.getFrameBufferId() == -1) {
            mNegativeFrame =   FrameTexture.newInstance(mFreedomRender.getRenderWidth(), mFreedomRender.getRenderHeight());
            mNegativeFrame.glInit();
            // Eyes are drawn only when the negative frame is freshly created. For each entry,
            // getTriangleFanFloats first fills mLeftEyesFloats and mRightEyesFloats, and the draw
            // then reads them.
            if (mEyesFloatList != null) {
                for (int i = 0; i < mEyesFloatList.size(); i++) {
                    getTriangleFanFloats(mEyesFloatList.get(i));
                    glDrawNegativeFrame(mNegativeFrame, mLeftEyesFloats, mRightEyesFloats);
                }
            }
        }
        if (mEraserPathFrame == null || mEraserPathFrame.getFrameBufferId() == -1) {
            glResetEraserPathFrame();
        }
    }

    /**
     * Rebuilding from scratch is how undone paths disappear: the frame is recreated, filled from
     * mNegativeFrame, and only paths still in the undo stack are drawn again.
     */
    private void glResetEraserPathFrame() {
        if (mEraserPathFrame != null) {
            mEraserPathFrame.glRelease();
        }
        mEraserPathFrame = FrameTexture.newInstance(mFreedomRender.getRenderWidth(), mFreedomRender.getRenderHeight());
        mEraserPathFrame.glInit();
        // start from the negative frame, then draw the stored eraser paths on top
        float[] standVertices = MyGl.fullScreenVertices;
        float[] standTexCoords = MyGl.standardTexCoords;
        getFreedomRender().getEraserPass().draw(mEraserPathFrame.getFrameBufferId(), mNegativeFrame.getTextureId(), standTexCoords, standVertices, mEraserPathFrame.getViewPort());

        // mProxies is the undo history, so paths moved to the redo side by undo are not drawn
        // here.
        if (mProxies != null && mProxies.size() > 0) {
            for (PathProxy proxy : mProxies) {
                for (PathProxy.PathRect rect : proxy.getRects()) {
                    getFreedomRender().getRectDrawer().draw(mEraserPathFrame.getFrameBufferId(), mEraserPathFrame.getViewPort(),
                            MyGl.createFloatBuffer(ViewTransform.toClipSpace(rect.getVertex())), rect.getScale(), proxy.getThickness()
                    );
                }
            }
        }
        // Reopens undo and redo, which return null without acting while this flag is false.
        mPathProxyRedoUndoProxyComplete = true;
    }


    /**
     * Outlines each eye fan with thick segments, then fills each fan. mapRatio shrinks the shorter
     * layout axis: a layout 1080 wide and 1920 high gives {0.5625, 1}, and 1920 by 1080 gives {1,
     * 0.5625}.
     */
    private void glDrawNegativeFrame(FrameTexture frameTexture, float[] left, float[] right) {

        float width = getFreedomRender().getLayoutHelper().getWidth();
        float height = getFreedomRender().getLayoutHelper().getHeight();
        float[] mapRatio;
        if (width > height) {
            mapRatio = new float[]{1, height / width};
        } else {
            mapRatio = new float[]{width / height, 1};
        }

        PointF start = new PointF();
        PointF end = new PointF();

        // The loop starts at vertex 1 to skip the fan center and joins vertex i to i+1, with the
        // last pass reaching the final vertex. Converting a clone leaves left unchanged for the
        // fan fill at the end.
        float[] leftNormalized = FreedomRender.toNormalizedFlipY(left.clone());
        for (int i = 1; i < leftNormalized.length / 2 - 1; i++) {
            start.set(leftNormalized[i * 2], leftNormalized[i * 2 + 1]);
            end.set(leftNormalized[(i + 1) * 2], leftNormalized[(i + 1) * 2 + 1]);
            PathProxy.PathRect rect = new PathProxy.PathRect(start, end, 2f / 100, mapRatio);
            getFreedomRender().getRectDrawer().draw(frameTexture.getFrameBufferId(), frameTexture.getViewPort(),
                    rect.getScale(), MyGl.createFloatBuffer(ViewTransform.toClipSpace(rect.getVertex())), 1f);
        }
        // Same outline pass for the right eye.
        float[] rightNormalized = FreedomRender.toNormalizedFlipY(right.clone());
        for (int i = 1; i < rightNormalized.length / 2 - 1; i++) {

            start.set(rightNormalized[i * 2], rightNormalized[i * 2 + 1]);
            end.set(rightNormalized[(i + 1) * 2], rightNormalized[(i + 1) * 2 + 1]);
            PathProxy.PathRect rect = new PathProxy.PathRect(start, end, 2f / 100, mapRatio);
            getFreedomRender().getRectDrawer().draw(frameTexture.getFrameBufferId(), frameTexture.getViewPort(),
                    rect.getScale(), MyGl.createFloatBuffer(ViewTransform.toClipSpace(rect.getVertex())), 1f);
        }

        // Fills each eye as a fan whose vertex count is half its float count, using the
        // unconverted coordinates.
        getFreedomRender().getRectDrawer().draw(frameTexture.getFrameBufferId(), frameTexture.getViewPort(),
                MyGl.createFloatBuffer(left.clone()), left.length / 2);
        getFreedomRender().getRectDrawer().draw(frameTexture.getFrameBufferId(), frameTexture.getViewPort(),
                MyGl.createFloatBuffer(right.clone()), right.length / 2);
    }

    private float getSmoothRadius(PointF start, PointF end, float[] ratio) {
        PointF endF = ViewTransform.arrayToPoint(getFreedomRender().getLayoutHelper().transform(ViewTransform.pointToArray(end)));
        PointF startF = ViewTransform.arrayToPoint(getFreedomRender().getLayoutHelper().transform(ViewTransform.pointToArray(start)));
        float[] farray = {endF.x * ratio[0], endF.y * ratio[1]};
        float[] tarray = {startF.x * ratio[0], startF.y * ratio[1]};
        float size = (float) Math.hypot(farray[0] - tarray[0], farray[1] - tarray[1]);
        return size;
    }

    /**
     * pairEyes holds 12 points: points 0..5 are the left eye at floats 0..11, and points 6..11 are
     * the right eye at floats 12..23. Any other length returns early and leaves the fan arrays as
     * they were.
     */
    private void getTriangleFanFloats(float[] pairEyes) {
        if (pairEyes == null || pairEyes.length != 24) {
            return;
        }
        // Each intersect call takes two lines as a, b, c, where a = y1 - y0, b = x0 - x1 and c =
        // x1*y0 - x0*y1. The upper control point is where the line through points 0 and 1 meets
        // the line through points 2 and 3; the lower one is where the line through 0 and 5 meets
        // the line through 4 and 3.
        float[] leftUpperControl = Geometry.intersect(
                pairEyes[1 + 2] - pairEyes[1 + 0],
                pairEyes[0 + 0] - pairEyes[0 + 2],
                pairEyes[0 + 2] * pairEyes[1 + 0] - pairEyes[0 + 0] * pairEyes[1 + 2],

                pairEyes[1 + 6] - pairEyes[1 + 4],
                pairEyes[0 + 4] - pairEyes[0 + 6],
                pairEyes[0 + 6] * pairEyes[1 + 4] - pairEyes[0 + 4] * pairEyes[1 + 6]);
        float[] leftLowerControl = Geometry.intersect(
                pairEyes[1 + 10] - pairEyes[1 + 0],
                pairEyes[0 + 0] - pairEyes[0 + 10],
                pairEyes[0 + 10] * pairEyes[1 + 0] - pairEyes[0 + 0] * pairEyes[1 + 10],

                pairEyes[1 + 6] - pairEyes[1 + 8],
                pairEyes[0 + 8] - pairEyes[0 + 6],
                pairEyes[0 + 6] * pairEyes[1 + 8] - pairEyes[0 + 8] * pairEyes[1 + 6]);
        // Same construction for the right eye, offset by 12 floats.
        float[] rightUpperControl = Geometry.intersect(
                pairEyes[1 + 8 + 4 + 2] - pairEyes[1 + 8 + 4 + 0],
                pairEyes[0 + 8 + 4 + 0] - pairEyes[0 + 8 + 4 + 2],
                pairEyes[0 + 8 + 4 + 2] * pairEyes[1 + 8 + 4 + 0] - pairEyes[0 + 8 + 4 + 0] * pairEyes[1 + 8 + 4 + 2],

                pairEyes[1 + 8 + 4 + 6] - pairEyes[1 + 8 + 4 + 4],
                pairEyes[0 + 8 + 4 + 4] - pairEyes[0 + 8 + 4 + 6],
                pairEyes[0 + 8 + 4 + 6] * pairEyes[1 + 8 + 4 + 4] - pairEyes[0 + 8 + 4 + 4] * pairEyes[1 + 8 + 4 + 6]);
        float[] rightLowerControl = Geometry.intersect(
                pairEyes[1 + 8 + 4 + 10] - pairEyes[1 + 8 + 4 + 0],
                pairEyes[0 + 8 + 4 + 0] - pairEyes[0 + 8 + 4 + 10],
                pairEyes[0 + 8 + 4 + 10] * pairEyes[1 + 8 + 4 + 0] - pairEyes[0 + 8 + 4 + 0] * pairEyes[1 + 8 + 4 + 10],

                pairEyes[1 + 8 + 4 + 6] - pairEyes[1 + 8 + 4 + 8],
                pairEyes[0 + 8 + 4 + 8] - pairEyes[0 + 8 + 4 + 6],
                pairEyes[0 + 8 + 4 + 6] * pairEyes[1 + 8 + 4 + 8] - pairEyes[0 + 8 + 4 + 8] * pairEyes[1 + 8 + 4 + 6]);
        // The segment count per curve is the eye's width from point 0 to point 3, times the render
        // width, divided by 5; a width of 0.2 with a render width of 1000 gives 40.
        int LEFTPRECISION = (int) ((pairEyes[0 + 6] - pairEyes[0]) * getFreedomRender().getRenderWidth() / 5);
        // Size is 8 + 4(P - 1) = 4P + 4 floats, that is 2P + 2 vertices: the center, P + 1 upper
        // samples and P lower ones. P = 40 gives 164 floats.
        mLeftEyesFloats = new float[4 * 2 + (LEFTPRECISION-1) * 2 * 2];
        // Fan center: x halfway between points 0 and 3, y halfway between points 2 and 5.
        mLeftEyesFloats[0] = pairEyes[0]+(pairEyes[0 + 6] - pairEyes[0])/2;
        mLeftEyesFloats[1] = pairEyes[5]+(pairEyes[11]-pairEyes[5])/2;
        // The upper curve goes from point 0 to point 3 and is written from float 2 onward, after
        // the center.
        for (int i = 0; i <= LEFTPRECISION; i++) {
            float[] p1L = Geometry.quadBezier(pairEyes[0], pairEyes[1], pairEyes[6], pairEyes[7], leftUpperControl[0], leftUpperControl[1], (float) i / (float) LEFTPRECISION);
            mLeftEyesFloats[i * 2 + 2] = p1L[0];
            mLeftEyesFloats[i * 2 + 1+2] = p1L[1];
        }
        // The lower curve goes from point 3 back to point 0 and is stored after the P + 1 upper
        // samples; starting at i = 1 keeps it at P samples, so it fits the array size.
        for (int i = 1; i <= LEFTPRECISION; i++) {
            float[] p1L = Geometry.quadBezier(pairEyes[0 + 6], pairEyes[1 + 6], pairEyes[0], pairEyes[1], leftLowerControl[0], leftLowerControl[1], (float) i / (float) LEFTPRECISION);
            mLeftEyesFloats[(LEFTPRECISION + i) * 2 + 2] = p1L[0];
            mLeftEyesFloats[(LEFTPRECISION + i) * 2 + 1 + 2] = p1L[1];
        }
        // The right eye repeats the same layout with its own segment count.
        int RIGHTPRECISION = (int) ((pairEyes[8 + 4 + 6] - pairEyes[8 + 4]) * getFreedomRender().getRenderWidth() / 5);
        mRightEyesFloats = new float[4 * 2 + (RIGHTPRECISION-1) * 2 *2];
        mRightEyesFloats[0] = pairEyes[8 + 4 + 0]+(pairEyes[8 + 4 + 6]-pairEyes[8 + 4 + 0])/2;
        mRightEyesFloats[1] = pairEyes[8 + 4 + 5]+(pairEyes[8 + 4 + 11]-pairEyes[8 + 4 + 5])/2;
        for (int i = 0; i <= RIGHTPRECISION; i++) {
            float[] p1R = Geometry.quadBezier(pairEyes[8 + 4 + 0], pairEyes[8 + 4 + 1], pairEyes[8 + 4 + 6], pairEyes[8 + 4 + 7], rightUpperControl[0], rightUpperControl[1], (float) i / (float) RIGHTPRECISION);
            mRightEyesFloats[i * 2+2] = p1R[0];
            mRightEyesFloats[i * 2 + 1+2] = p1R[1];
        }
        for (int i = 1; i <= RIGHTPRECISION; i++) {
            float[] p1R = Geometry.quadBezier(pairEyes[8 + 4 + 6], pairEyes[8 + 4 + 7], pairEyes[8 + 4 + 0], pairEyes[8 + 4 + 1], rightLowerControl[0], rightLowerControl[1], (float) i / (float) RIGHTPRECISION);
            mRightEyesFloats[(RIGHTPRECISION + i) * 2 + 2] = p1R[0];
            mRightEyesFloats[(RIGHTPRECISION + i) * 2 + 1 + 2] = p1R[1];
        }
    }

    /**
     * Top of the undo history, which is the path that addPoint extends.
     */
    public PathProxy getCurrentPath() {
        return mPathProxyRedoUndoProxy.peek();
    }

    /**
     * mProxies below reads this object's undo stack during field setup, so this field must stay
     * declared before it.
     */
    private final transient UndoStack<PathProxy> mPathProxyRedoUndoProxy = new UndoStack<>(false, null);

    /**
     * False while a redo or undo job is pending; the redo job or glResetEraserPathFrame sets it
     * back to true.
     */
    private boolean mPathProxyRedoUndoProxyComplete = true;

    /**
     * Taken from the undo history during field setup; the Parcel constructor fills it, and
     * writeToParcel, newCopy and glResetEraserPathFrame read it.
     */
    protected final Stack<PathProxy> mProxies = mPathProxyRedoUndoProxy.getUndoStack();


    @Override
    public void restore() {
        mFreedomRender.postRunnable(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public UndoRedoBase getRedoUndoAnnouncer() {
        return mPathProxyRedoUndoProxy;
    }

    /**
     * Redo only needs to add the restored path, so the job draws its rects on top of the current
     * eraser frame instead of rebuilding it. A second call before the job has run returns null.
     */
    public PathProxy redo() {
        if (!mPathProxyRedoUndoProxyComplete) {
            return null;
        }
        mPathProxyRedoUndoProxyComplete = false;
        final PathProxy redo = mPathProxyRedoUndoProxy.redo();
        mFreedomRender.postRunnable(
                new Runnable() {
                    @Override
                    public void run() {
                        for (PathProxy.PathRect rect : redo.getRects()) {
                            getFreedomRender().getRectDrawer().draw(mEraserPathFrame.getFrameBufferId(), mEraserPathFrame.getViewPort(),
                                    MyGl.createFloatBuffer(ViewTransform.toClipSpace(rect.getVertex())), rect.getScale(), redo.getThickness()
                            );
                        }
                        mPathProxyRedoUndoProxyComplete = true;
                    }
                }
        );
        return redo;
    }

    /**
     * Undo cannot subtract rects that are already drawn, so the job rebuilds the whole eraser
     * frame, which also reopens the gate when it finishes; calls made before then return null.
     */
    public PathProxy undo() {
        if (!mPathProxyRedoUndoProxyComplete) {
            return null;
        }
        mPathProxyRedoUndoProxyComplete = false;
        final PathProxy undo = mPathProxyRedoUndoProxy.undo();
        mFreedomRender.postRunnable(
                new Runnable() {
                    @Override
                    public void run() {
                        glResetEraserPathFrame();
                    }
                }
        );
        return undo;
    }


    /**
     * Holds references to the undo-stack paths as they were at the last saveStatus.
     */
    private Stack<PathProxy> saveStatusStack = new Stack<>();

    public void saveStatus() {
        saveStatusStack.clear();
        saveStatusStack.addAll(mPathProxyRedoUndoProxy.getUndoStack());
    }

    /**
     * Replaces the undo history with the snapshot, pushing paths in their saved order, empties the
     * redo side, and then rebuilds the eraser frame so it shows exactly the restored paths.
     */
    public void restoreStatus() {
        if (saveStatusStack != null) {
            mPathProxyRedoUndoProxy.getUndoStack().clear();
            mPathProxyRedoUndoProxy.getRedoStack().clear();
            for (PathProxy proxy : saveStatusStack) {
                mPathProxyRedoUndoProxy.push(proxy);
            }
            mFreedomRender.postRunnable(
                    new Runnable() {
                        @Override
                        public void run() {
                            glResetEraserPathFrame();
                        }
                    }
            );
        }
    }

    /**
     * Relies on newPath having pushed a path first. The rect is recorded in that path right away,
     * so later rebuilds include it, while the posted job draws it onto the current eraser frame.
     */
    public void addPoint(PointF startF, PointF endF) {
        final PathProxy path = getCurrentPath();
        final PathProxy.PathRect rect = path.addRect(startF, endF, getFreedomRender().getLayoutHelper());
        mFreedomRender.postRunnable(
                new Runnable() {
                    @Override
                    public void run() {
                        getFreedomRender().getRectDrawer().draw(mEraserPathFrame.getFrameBufferId(), mEraserPathFrame.getViewPort(),
                                MyGl.createFloatBuffer(ViewTransform.toClipSpace(rect.getVertex())), rect.getScale(), path.getThickness()
                        );
                    }
                }
        );

    }

    /**
     * Pushes the new path onto the undo history without drawing anything.
     */
    public void newPath(float strokeWidth, PointF startF, List<PointF> points) {
        PathProxy proxy = new PathProxy(2, startF, points, strokeWidth, mFreedomRender.getLayoutHelper());
        mPathProxyRedoUndoProxy.push(proxy);
    }

    /**
     * The copy carries only the eraser history, with each path copied by PathProxy.copy; the
     * render, mesh and bitmap id keep their default values.
     */
    @Override
    public GlQueneEvent newCopy() {
        return new ColorLensEvent(mProxies);
    }

    public final static String TAG = "ColorLensEvent";

    @Override
    public void setFreedomRender(FreedomRender freedomRender) {
        mFreedomRender = freedomRender;
    }

    @Override
    public FreedomRender getFreedomRender() {
        return mFreedomRender;
    }

    /**
     * Per-draw order: make sure the GL objects exist, copy the current image with the copy pass,
     * and draw the mesh into the render texture. That draw uses the copied image, the lens texture
     * (-1 if there is none), the eraser mask, the UVs and the mask alpha, with glCoords length / 2
     * vertices. The buffer is recycled after the draw.
     */
    @Override
    public void glDuel(DoubleFrameBuffer doubleFrameBuffer) {
        glLoadColorLensTexture();
        doubleFrameBuffer.draw(getFreedomRender().getCopyPass());
        getFreedomRender().getRectDrawer().draw(doubleFrameBuffer.getRenderTexture().getFrameBufferId(),
                doubleFrameBuffer.getTextureId(), mTexture==null?-1:mTexture.getTextureId(),
                mEraserPathFrame.getTextureId(),
                getFreedomRender().getSourceFrame().getRenderTexture().getViewPort(),
                MyGl.createFloatBuffer(mBeardArrayPair.getGlCoords())
                , MyGl.createFloatBuffer(mBeardArrayPair.getUvCoords()), mBeardArrayPair.getGlCoords().length / 2, mMaskColor[3]);
        stickerTimer.log("sticker draw");
        doubleFrameBuffer.recycle();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The render and GL objects are
     * not restored, so setFreedomRender is needed before drawing, and the GL objects are built by
     * the first glLoadColorLensTexture.
     */
    protected ColorLensEvent(Parcel in) {
        mProxies.clear();
        in.readList(mProxies, PathProxy.class.getClassLoader());
        mBmpId = in.readInt();
        mMaskColor = in.createFloatArray();
        mHasColorOrAlphaMask = in.readByte() != 0;
        mBeardArrayPair = in.readParcelable(BeardArrayPair.class.getClassLoader());
        mEyesFloatList.clear();
        in.readList(mEyesFloatList, float[].class.getClassLoader());
        mLeftEyesFloats = in.createFloatArray();
        mRightEyesFloats = in.createFloatArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The paths are put into a plain ArrayList before writeList.
        ArrayList arrayList = new ArrayList();
        arrayList.addAll(mProxies);
        dest.writeList(arrayList);
        dest.writeInt(mBmpId);
        dest.writeFloatArray(mMaskColor);
        dest.writeByte(this.mHasColorOrAlphaMask ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.mBeardArrayPair, flags);
        dest.writeList(this.mEyesFloatList);
        dest.writeFloatArray(this.mLeftEyesFloats);
        dest.writeFloatArray(this.mRightEyesFloats);
    }

    public static final Parcelable.Creator<ColorLensEvent> CREATOR = new Parcelable.Creator<ColorLensEvent>() {
        @Override
        public ColorLensEvent createFromParcel(Parcel source) {
            return new ColorLensEvent(source);
        }

        @Override
        public ColorLensEvent[] newArray(int size) {
            return new ColorLensEvent[size];
        }
    };
    /**
     * Every eye array must be non-null and hold 24 floats. One bad entry logs and returns before
     * the list, bmpId or texture load are set, which leaves only the mesh. Valid arrays are stored
     * as the caller's own objects, and each one is passed to FreedomRender.toClipSpace.
     */
    public ColorLensEvent(FreedomRender render, List<float[]> eyesFloats, int bmpId,int layoutWidth, int layoutHeight, float[] cornerCoords) {
        mFreedomRender = render;
        mBeardArrayPair = new BeardArrayPair(cornerCoords, layoutWidth, layoutHeight);
        if (eyesFloats!= null && eyesFloats.size()!=0){
            for (int i = 0; i < eyesFloats.size(); i++) {
                if (eyesFloats.get(i) == null || eyesFloats.get(i).length != 24) {
                    Log.e(TAG, "---log---eyesFloats child wrong !>");
                    return;
                }
            }
            mEyesFloatList.clear();
            mEyesFloatList.addAll(eyesFloats);
            for (int i = 0; i < mEyesFloatList.size(); i++) {
                FreedomRender.toClipSpace(mEyesFloatList.get(i));
            }
            mBmpId = bmpId;
            getFreedomRender().postRunnable(new Runnable() {
                @Override
                public void run() {
                    glLoadColorLensTexture();
                }
            });
        }else {
            Log.e(TAG, "---log---eyesFloats wrong !>");
        }

    }

    /**
     * Builds only an eraser history from copies of the given paths; newCopy uses this constructor.
     */
    public ColorLensEvent(List<PathProxy> eraserUndoHistory) {
        mPathProxyRedoUndoProxy.getUndoStack().clear();
        for (PathProxy p:eraserUndoHistory){
            mPathProxyRedoUndoProxy.getUndoStack().add(p.copy());
        }
    }
}
