/*
 * Draws a sticker as a textured four-corner quad over a shared double-buffered frame, and keeps
 * its state as corner points in a MiArrayPair, an RGBA mask color, a type code and an undo stack
 * of corner snapshots. Edits such as update, restore, scale and flip change the corners and
 * request a render. Textures are created and released on the render thread, either through
 * postRunnable or from glDuel. glDuel loads textures lazily and then draws either a guide overlay
 * or the sticker through a filter chosen by mType. Only ids, corners, mask color, flag and type go
 * into the parcel, so setFreedomRender must be called after unparceling before any method that
 * reaches the renderer.
 */
package cn.beltevo.slamtexture.waaaaahhh.event;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import cn.beltevo.slamtexture.render.DebugLog;
import cn.beltevo.slamtexture.render.DoubleFrameBuffer;
import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.waaaaahhh.entity.BitmapFrameTexture;
import cn.beltevo.slamtexture.waaaaahhh.entity.Texture;
import cn.beltevo.slamtexture.waaaaahhh.event.model.MiArrayPair;
import cn.beltevo.slamtexture.waaaaahhh.event.model.PointWapper;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoRedoBase;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoStack;
import cn.beltevo.slamtexture.waaaaahhh.filter.BaseFilter2;
import cn.beltevo.slamtexture.waaaaahhh.filter.MaskEffectRenderer;
import cn.beltevo.slamtexture.render.gl.FreedomRender;

import java.util.ArrayList;
import java.util.List;

public class StickerEvent implements Parcelable,GlQueneEvent{
    private transient Bitmap mGuideBmp;//引导图bmp资源
    private transient Texture mTexture;
    private transient Texture mGuideTexture;//引导图texture
    private transient boolean isGuide = false;
    /**
     * RGBA mask with each channel in 0..1; the default is opaque white.
     */
    private float[] mMaskColor = {1f,1f,1f,1f};

    public float[] getMaskColor() {
        return mMaskColor;
    }

    public boolean isHasColorOrAlphaMask() {
        return mHasColorOrAlphaMask;
    }

    /**
     * Set to true by setMaskColor and setMaskColorWithoutAlpha and never cleared here; setAlpha
     * alone does not set it.
     */
    private boolean mHasColorOrAlphaMask = false;

    private void setHasColorOrAlphaMask(boolean hasColorOrAlphaMask) {
        mHasColorOrAlphaMask = hasColorOrAlphaMask;
    }

    /**
     * Writes only the alpha channel, so a color set earlier keeps its RGB.
     */
    public void setAlpha(float alpha){
        mMaskColor[3] = alpha;
    }
    /**
     * Example: 0x80FF0000 gives red 255/255 = 1.0, green and blue 0, and alpha 128/255 ≈ 0.502.
     */
    public void setMaskColor(int color){
        setMaskColorWithoutAlpha(color);
        setAlpha((float) Color.alpha(color) / 255);
        setHasColorOrAlphaMask(true);
    }
    private void setMaskColorWithoutAlpha(int rgb){
        // The int channel (0..255) is cast to float before dividing, so the result is a fraction
        // and not integer division that would drop to 0.
        mMaskColor[0] = (float) Color.red(rgb) / 255;
        mMaskColor[1] = (float) Color.green(rgb) / 255;
        mMaskColor[2] = (float) Color.blue(rgb) / 255;
        setHasColorOrAlphaMask(true);
    }

    /**
     * glDuel uses these codes to pick a filter, and any other value falls back to the normal
     * filter.
     */
    public static final int NORMAL = 0;
    public static final int TATTOO_BLACK = 1;
    public static final int TATTOO_COLOUR = 2;
    public static final int MUSCLE = 3;
    public static final int TATTOO_3 = 4;
    public static final int SCREEN = 5;
    public static final int HAIR = 6;

    private int mType = NORMAL;
     /**
      * Each entry is an 8-float snapshot from cache(). The constructor pushes the initial corners,
      * so the top of the stack always matches the current state.
      */
     private final transient UndoStack<float[]> mRedoUndoProxy = new UndoStack<>(true,null);
    @Override
    public UndoRedoBase getRedoUndoAnnouncer() {
        return mRedoUndoProxy;
    }

    public boolean isGuide(){
        return isGuide;
    }

    public int getGuideId() {
        return mGuideId;
    }

    public void setGuideId(int guideId) {
        mGuideId = guideId;
    }

    private int mGuideId;

    /**
     * The mode flag changes at once, but the texture swap waits for the render thread. There
     * glLoadTexture either builds the guide texture or releases it and loads the sticker texture.
     */
    public void setGuide(boolean guide) {
        isGuide = guide;
        getFreedomRender().postRunnable(new Runnable() {
            @Override
            public void run() {
                glLoadTexture();
            }
        });
    }

    /**
     * Moves the corners toward or away from the center without pushing an undo snapshot; call
     * save() after the gesture so undo can return to it.
     */
    public void scale(float offset){
        mMiArrayPair.blendToCenter(offset);
        getFreedomRender().requestRender();
    }

    public synchronized void replace(int resId){
        // The texture in use at call time is captured, so the render thread releases that one and
        // not a texture created later.
        final Texture oldTexture = mTexture;
        mBmpId = resId;
        getFreedomRender().postRunnable(new Runnable() {
            @Override
            public void run() {
                // Nulling mTexture makes glLoadTexture rebuild it from the new mBmpId.
                mTexture = null;
                if (oldTexture != null){
                    oldTexture.glRelease();
                }
                glLoadTexture();
            }
        });

    }

    public void glRelease(){
        // Only textures whose id is not -1 are released, so a texture that was never uploaded is
        // skipped.
        mGuideBmp = null;
        if (mTexture != null && mTexture.getTextureId() != -1){
            mTexture.glRelease();
        }
        if (mGuideTexture != null && mGuideTexture.getTextureId() != -1){
            mGuideTexture.glRelease();
        }
    }

    /**
     * Does nothing; snapshots are applied through restore(float[]).
     */
    @Override
    public void restore() {

    }

    public void redo(){
        // The snapshot that redo returns becomes the current corner layout.
        float[] position = mRedoUndoProxy.redo();
        restore(position);
    }

    public void undo(){
        // undo drops the current snapshot, and peek then returns the one below it, which is the
        // state before the last save.
        mRedoUndoProxy.undo();
        float[] position = mRedoUndoProxy.peek();
        restore(position);
    }

    @Override
    public GlQueneEvent newCopy() {
        return null;
    }


    public void save(){
        // Call after each finished edit so the stack top stays equal to what is on screen.
        mRedoUndoProxy.push(cache());
    }
    private transient FreedomRender mFreedomRender;
    @Override
    public void setFreedomRender(FreedomRender freedomRender) {
        mFreedomRender = freedomRender;
    }

    @Override
    public FreedomRender getFreedomRender() {
        return mFreedomRender;
    }
    // the flat array holds the points in the order 0, 2, 1, 3
    public synchronized float[] cache(){
        // A new array on each call, so entries on the undo stack are not changed by later edits to
        // the points.
        float[] position = new float[8];
        List<PointWapper> pointWappers = mMiArrayPair.getPoints();
        final PointF p0 = pointWappers.get(0).getPoint();
        final PointF p1 = pointWappers.get(1).getPoint();
        final PointF p2 = pointWappers.get(2).getPoint();
        final PointF p3 = pointWappers.get(3).getPoint();
        position[0] = p0.x;
        position[1] = p0.y;
        position[2] = p2.x;
        position[3] = p2.y;

        position[4] = p1.x;
        position[5] = p1.y;
        position[6] = p3.x;
        position[7] = p3.y;
        return position;
    }
    /**
     * Reverses cache: data must hold 8 floats in the same 0, 2, 1, 3 layout. refreshClip rebuilds
     * the derived coordinates before the redraw.
     */
    public synchronized void restore(float[] data){
        List<PointWapper> pointWappers = mMiArrayPair.getPoints();
        pointWappers.get(0).getPoint().set(data[0],data[1]);
        pointWappers.get(2).getPoint().set(data[2],data[3]);

        pointWappers.get(1).getPoint().set(data[4],data[5]);
        pointWappers.get(3).getPoint().set(data[6],data[7]);
        mMiArrayPair.refreshClip();
        getFreedomRender().requestRender();
    }
    /**
     * Takes pixel coordinates in an image of originWidth x originHeigth with y pointing down,
     * normalizes them to 0..1 with y flipped, and maps them to layout space. Example: (200, 150)
     * on 400x600 gives (0.5, 1 - 0.25 = 0.75) before mapPosition. No undo snapshot is pushed.
     */
    public synchronized void update(float[] data,float originWidth,float originHeigth){

        List<PointWapper> pointWappers = mMiArrayPair.getPoints();
        float[] pos = getFreedomRender().getLayoutHelper().mapPosition(new float[]{
                data[0]/originWidth, 1.0f - data[1]/originHeigth});
        pointWappers.get(0).getPoint().set(pos[0],pos[1]);
        pos = getFreedomRender().getLayoutHelper().mapPosition(new float[]{
                data[2]/originWidth, 1.0f - data[3]/originHeigth});
        pointWappers.get(2).getPoint().set(pos[0],pos[1]);

        pos = getFreedomRender().getLayoutHelper().mapPosition(new float[]{data[4]/originWidth,
                1.0f - data[5]/originHeigth});
        pointWappers.get(1).getPoint().set(pos[0],pos[1]);
        pos = getFreedomRender().getLayoutHelper().mapPosition(new float[]{data[6]/originWidth,
                1.0f - data[7]/originHeigth});
        pointWappers.get(3).getPoint().set(pos[0],pos[1]);

        mMiArrayPair.refreshClip();
        getFreedomRender().requestRender();
    }
    private MiArrayPair mMiArrayPair;

    private int mBmpId;




    /**
     * Fields must be read in the exact order writeToParcel writes them. mFreedomRender and the
     * textures stay null here.
     */
    protected StickerEvent(Parcel in) {
        mBmpId = in.readInt();
        mGuideId = in.readInt();
        mMiArrayPair = in.readParcelable(MiArrayPair.class.getClassLoader());
        mMaskColor = in.createFloatArray();
        mHasColorOrAlphaMask = in.readByte() != 0;
        mType = in.readInt();
    }

    /**
     * position holds 8 floats for points 0, 1, 2, 3 in index order, unlike the 0, 2, 1, 3 layout
     * of cache.
     */
    public StickerEvent(FreedomRender freedomRender, int type, int bmpId, float[] position) {
        mFreedomRender = freedomRender;
        mType = type;
        List<PointWapper> points = new ArrayList<>();
        points.add(new PointWapper(new PointF(position[0], position[1])));
        points.add(new PointWapper(new PointF(position[2], position[3])));
        points.add(new PointWapper(new PointF(position[4], position[5])));
        points.add(new PointWapper(new PointF(position[6], position[7])));
        List<PointWapper> texturePoints = new ArrayList<>();
        // Texture corners pair point 0 with (0,1), point 1 with (0,0), point 2 with (1,1) and
        // point 3 with (1,0).
        texturePoints.add(new PointWapper(new PointF(0f, 1f)));
        texturePoints.add(new PointWapper(new PointF(0f, 0f)));
        texturePoints.add(new PointWapper(new PointF(1f, 1f)));
        texturePoints.add(new PointWapper(new PointF(1f, 0f)));
        mBmpId = bmpId;
        mMiArrayPair = new MiArrayPair(points, texturePoints);
        // Pushes the starting corners so the first undo has a state to return to.
        save();
    }

    public static final Creator<StickerEvent> CREATOR = new Creator<StickerEvent>() {
        @Override
        public StickerEvent createFromParcel(Parcel in) {
            return new StickerEvent(in);
        }

        @Override
        public StickerEvent[] newArray(int size) {
            return new StickerEvent[size];
        }
    };
    public void glLoadTexture(){
        // A texture is built only when it is missing or its id is -1, so calling this on every
        // frame is cheap. If the bitmap source returns null, the texture stays unset and glDuel
        // skips the draw.
        if (isGuide()){
            if (mGuideTexture == null || mGuideTexture.getTextureId() == -1){
                // A preset mGuideBmp is preferred; otherwise the bitmap is looked up by mGuideId.
                // The reference is dropped after upload.
                Bitmap bmp = mGuideBmp;
                if (bmp == null){
                    bmp = getFreedomRender().getBitmapSource().getBitmap(mGuideId);
                }
                if (bmp != null){
                    mGuideTexture = BitmapFrameTexture.newInstance(bmp,getFreedomRender().getCopyPass(),
                            false,false);
                    mGuideTexture.glInit();
                    mGuideBmp = null;
                }
            }
        }else {
            // Leaving guide mode frees the guide texture before the sticker texture is loaded.
            if (mGuideTexture != null && mGuideTexture.getTextureId() != -1){
                mGuideBmp = null;
                mGuideTexture.glRelease();
            }
            if (mTexture == null || mTexture.getTextureId() == -1){
                Bitmap bmp = getFreedomRender().getBitmapSource().getBitmap(mBmpId);
                if (bmp != null){
                    mTexture = BitmapFrameTexture.newInstance(bmp,getFreedomRender().getCopyPass(),
                            false,false);
                    mTexture.glInit();
                }
            }
        }
    }
    /**
     * Swaps target points 0 with 1 and 2 with 3, which exchanges the texture corners each screen
     * corner shows. No render is requested and no undo snapshot is saved here.
     */
    public void flip(){
        List<PointWapper> p = mMiArrayPair.getTargetPoints();
        PointF p0 = p .get(0).getPoint();
        float p0x = p0.x;
        float p0y = p0.y;
        PointF p1 = p.get(1).getPoint();
        p0.set(p1.x,p1.y);
        p1.set(p0x,p0y);


        PointF p2 = p.get(2).getPoint();
        PointF p3 = p.get(3).getPoint();
        float p2x = p2.x;
        float p2y = p2.y;
        p2.set(p3.x,p3.y);
        p3.set(p2x,p2y);


        // Rebuilds the position data from the swapped target points.
        mMiArrayPair.refreshPositions();
    }
    private DebugLog tracer = new DebugLog("frameh st");

    @Override
    public void glDuel(DoubleFrameBuffer global) {
        tracer.log("sticker start");
        // Loading here covers textures released or replaced since the last frame.
        glLoadTexture();
        tracer.log("sticker load texture");
        if (isGuide()){
            tracer.log("sticker guide start");
            if (mGuideTexture != null && mGuideTexture.getTextureId() != -1){
                // The global buffer is copied to its back before drawing into it, and recycled only
                // after a draw has happened.
                global.draw(getFreedomRender().getCopyPass());
                tracer.log("sticker prepare preview");
                // Blends the filter frame source into the global framebuffer at 0.5 opacity as the
                // backdrop for the guide.
                getFreedomRender().getCopyPass()
                        .draw(global.getRenderTexture().getFrameBufferId(),
                        getFreedomRender().getFilterFrameSource().getTextureId(),
                        0.5f,global.getRenderTexture().getViewPort(),
                        MyGl.createFloatBuffer(MyGl.fullScreenVertices),
                        MyGl.createFloatBuffer(MyGl.standardTexCoords)
                );
                // Draws the guide texture over the quad at 0.5 opacity, using the clip coords and
                // positions from the point pair. The vertex count is half the clip-coord array
                // length, one x,y pair per vertex.
                getFreedomRender().getGuideRenderer()
                        .drawFrame(global.getRenderTexture().getFrameBufferId(),
                                global.getTextureId(),
                                mGuideTexture.getTextureId(),
                                0.5f,global.getRenderTexture().getViewPort(),
                                mMiArrayPair.getClipCoords(),
                                mMiArrayPair.getPositions(),
                                mMiArrayPair.getClipCoords().length/2
                        );
                global.recycle();
                // The filter frame source is recycled only in the guide path, after it has been
                // drawn.
                getFreedomRender().getFilterFrameSource().recycle();
                tracer.log("sticker guide end");
            }
        }else {
            tracer.log("sticker start");
            global.draw(getFreedomRender().getCopyPass());
            tracer.log("sticker prepare previewframe");
            if (mTexture != null && mTexture.getTextureId() != -1){
                BaseFilter2 filter;
                // Example: mType 3 selects the muscle filter, while an unknown value such as 7
                // selects the normal filter.
                if (mType == TATTOO_BLACK){
                    filter = getFreedomRender().getTattooBlackFilter();
                }else if (mType == TATTOO_COLOUR){
                    filter = getFreedomRender().getTattooColourFilter();
                }else if (mType == MUSCLE){
                    filter = getFreedomRender().getMuscleFilter();
                }else if (mType == TATTOO_3){
                    filter = getFreedomRender().getTattoo3Filter();
                }else if (mType == SCREEN){
                    filter = getFreedomRender().getScreenFilter();
                } else if (mType == HAIR ){
                    filter = getFreedomRender().getHairFilter();
                } else {
                    filter = getFreedomRender().getNormalFilter();
                }
                if (filter instanceof MaskEffectRenderer) {
                    // Mask filters also need a blurred copy of the frame. The global render
                    // texture is blurred with a 0.01 parameter, and the blur pyramid's texture is
                    // passed on.
                    getFreedomRender().applyBlur(0.01f, global.getRenderTexture().getTextureId());
                    // The corners go in 0, 2, 1, 3 order, the same layout cache uses.
                    List<float[]> points = new ArrayList<>();
                    List<PointWapper> pointWappers = mMiArrayPair.getPoints();
                    float[] corner
                            = new float[]{pointWappers.get(0).getPoint().x, pointWappers.get(0).getPoint().y};
                    points.add(corner);
                    corner
                            = new float[]{pointWappers.get(2).getPoint().x, pointWappers.get(2).getPoint().y};
                    points.add(corner);
                    corner
                            = new float[]{pointWappers.get(1).getPoint().x, pointWappers.get(1).getPoint().y};
                    points.add(corner);
                    corner
                            = new float[]{pointWappers.get(3).getPoint().x, pointWappers.get(3).getPoint().y};
                    points.add(corner);
                    ((MaskEffectRenderer) filter)
                            .draw(global.getRenderTexture().getFrameBufferId(),
                                    global.getTextureId(),
                                    getFreedomRender().getBlurPyramid().getTextureId(),
                                    mTexture.getTextureId(),
                                    this,
                                    getFreedomRender().getSourceFrame().getRenderTexture().getViewPort(),
                                    mMiArrayPair.getClipCoords(),
                                    mMiArrayPair.getPositions(),
                                    mMiArrayPair.getClipCoords().length / 2,
                                    points);

                } else {

                    // Non-mask filters get the frame, the sticker texture and this event, and draw
                    // into the global framebuffer.
                    filter.draw(global.getRenderTexture().getFrameBufferId(),
                            global.getTextureId(),
                            mTexture.getTextureId(),
                            this,
                            getFreedomRender().getSourceFrame().getRenderTexture().getViewPort(),
                            mMiArrayPair.getClipCoords(),
                            mMiArrayPair.getPositions(),
                            mMiArrayPair.getClipCoords().length / 2);

                }
                tracer.log("sticker draw");
                // The recycle happens only when the sticker texture exists and was drawn.
                global.recycle();
            }

        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must stay in step with the Parcel constructor: bmp id, guide id, point
        // pair, mask color, flag byte, type.
        dest.writeInt(mBmpId);
        dest.writeInt(mGuideId);
        dest.writeParcelable(mMiArrayPair, flags);
        dest.writeFloatArray(mMaskColor);
        dest.writeByte(mHasColorOrAlphaMask ? (byte) 1 : (byte) 0);
        dest.writeInt(mType);
    }
}
