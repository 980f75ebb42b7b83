/*
 * Places a beard bitmap on a face through a BeardArrayPair of control points and draws it in
 * glDuel with the beard pass over a blurred copy of the frame. Point edits change the pair; save
 * snapshots all points onto an undo stack that undo and redo walk. The texture is loaded lazily on
 * the render thread by bitmap id, and replace swaps it there. Only the id, points, mask color and
 * flag cross a Parcel.
 */
package cn.beltevo.slamtexture.waaaaahhh.event;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import cn.beltevo.slamtexture.render.DoubleFrameBuffer;
import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.waaaaahhh.entity.BitmapFrameTexture;
import cn.beltevo.slamtexture.waaaaahhh.entity.Texture;
import cn.beltevo.slamtexture.render.gl.FreedomRender;
import cn.beltevo.slamtexture.waaaaahhh.event.model.BeardArrayPair;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoRedoBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class BeardEvent  implements Parcelable, GlQueneEvent {
    //定位胡子Bitmap的id
    private int mBmpId;

    /**
     * Keeps the given pair object itself; no renderer is set and no baseline is saved, so undoSize
     * returns -1 until save is called.
     */
    public BeardEvent(int bmpId, BeardArrayPair beardArrayPair) {
        mBmpId=bmpId;
        this.mBeardArrayPair=beardArrayPair;
    }

    private BeardArrayPair mBeardArrayPair;

    private transient Bitmap mBitmap;

    public void setHasColorOrAlphaMask(boolean hasColorOrAlphaMask) {
        mHasColorOrAlphaMask = hasColorOrAlphaMask;
    }

    private boolean mHasColorOrAlphaMask;

    public boolean isHasColorOrAlphaMask() {
        return mHasColorOrAlphaMask;
    }

    /**
     * Changes only alpha and leaves the mask flag untouched, unlike setMaskColor.
     */
    public void setAlpha(float alpha) {
        mMaskColor[3]=alpha;
    }

    private float[] mMaskColor=new float[]{1,1,1,1};

    public float[] getMaskColor() {
        return mMaskColor;
    }

    private transient Texture mTexture;
    /**
     * The bottom entry is the baseline from construction, not an undoable step; after the
     * constructor and two saves the size is 3 and undoSize is 2.
     */
    private final transient Stack<float[]> mStack = new Stack<>();
    private final transient Stack<float[]> mRedos = new Stack<>();

    public BeardEvent(FreedomRender freedomRender, int bmpId,int screenWidth ,int screenHeight, float[] beardArrayPairs) {
        this.mFreedomRender=freedomRender;
        this.mBmpId = bmpId;
        mBeardArrayPair = new BeardArrayPair(beardArrayPairs, screenWidth, screenHeight);
        save();
    }
    @Override
    public UndoRedoBase getRedoUndoAnnouncer() {
        return null;
    }
    private BeardArrayPair getBeardArrayPair() {
        return mBeardArrayPair;
    }

    public void updateVertex(){
        getBeardArrayPair().updateGlCoords();
    }
    /**
     * Corner coordinates pass through flipYCoords on both sides of the layout helper's transform.
     */
    public float[] getLTRBArray() {
        return MyGl.flipYCoords(getFreedomRender().getLayoutHelper().transform(MyGl.flipYCoords(getBeardArrayPair().getCornerCoords())));
    }
    /**
     * Stores Y as 1 - pointY (0.25 becomes 0.75); nothing is rebuilt or rendered here.
     */
    public void set(int i,float pointX,float pointY) {
        List<BeardArrayPair.BeardPointWapper> points = mBeardArrayPair.getPoints();
        PointF pointF = points.get(i).getPoint();
        pointF.set(pointX,1f-pointY);
    }

    public void update(int... index) {
        this.mBeardArrayPair.movePoints(index);
        getFreedomRender().requestRender();
    }

    public void flip() {
        mBeardArrayPair.toggleMirror();
    }

    private transient FreedomRender mFreedomRender;

    @Override
    public void restore() {
    }

    @Override
    public void setFreedomRender(FreedomRender freedomRender) {
        mFreedomRender = freedomRender;
    }


    public void updateBeardArrayPair(float screenWidth, float sceenHeight, float[] faces) {
        //获取新的人脸数据
        if(mBeardArrayPair !=null && screenWidth >0 && sceenHeight>0) {
            mBeardArrayPair = new BeardArrayPair(faces, screenWidth, sceenHeight);
        }
    }
    public synchronized void updatePoint(int i, float pointX, float pointY) {
        List<BeardArrayPair.BeardPointWapper> points = getBeardArrayPair().getPoints();
        // Index i addresses point i + 3, so i = 0 edits the fourth point and the first three are
        // out of reach; no render is requested.
        BeardArrayPair.BeardPointWapper pointWapper = points.get(i + 3);
        pointWapper.getPoint().set(pointX, pointY);
        pointWapper.mapToLocal(MyGl.flipYCoords(getBeardArrayPair().getCornerCoords()));
    }


    public synchronized void warpToCorners(float[] corners) {
        mBeardArrayPair.warpByCorners(getFreedomRender().getLayoutHelper().transform(corners));
        getFreedomRender().requestRender();
    }

    /**
     * Clears mTexture at once so later loads see it missing, and posts the old texture's release
     * and the reload so both GL calls run on the renderer; the points are kept and only resized.
     */
    public synchronized void replace(int bmpRes, int screenWidth, int screenHeight) {
        Texture temp = mTexture;
        this.mTexture = null;
        this.mBmpId = bmpRes;
        this.mBeardArrayPair.resize(screenWidth, screenHeight);
        getFreedomRender().postRunnable(new Runnable() {
            @Override
            public void run() {
                if (temp != null) {
                    temp.glRelease();
                }
                glLoadTexture();
            }
        });
    }

    public void setMaskColorWithoutAlpha( int maskColor) {
        // Each channel is scaled from 0-255, e.g. green 128 becomes about 0.502.
        mMaskColor[0] = Color.red(maskColor) / 255f;
        mMaskColor[1] = Color.green(maskColor) / 255f;
        mMaskColor[2] = Color.blue(maskColor) / 255f;
        setHasColorOrAlphaMask(true);
    }
    public void setMaskColor(int maskColor) {
        setMaskColorWithoutAlpha(maskColor);
        setAlpha(Color.alpha(maskColor) / 255f);
        setHasColorOrAlphaMask(true);
    }


    /**
     * The baseline entry is excluded, so undo is possible only while this is above 0.
     */
    public int undoSize() {
        return mStack.size() - 1;
    }

    public int redoSize() {
        return mRedos.size();
    }

    public void redo() {
        // Needs redoSize() above 0, since popping an empty Stack throws EmptyStackException.
        float[] state = mRedos.pop();
        restore(state);
        mStack.push(state);
    }

    public void undo() {
        // With only the baseline left, the peek below runs on an emptied stack and throws
        // EmptyStackException, so check undoSize first.
        float[] state = mStack.pop();
        float[] restore = mStack.peek();
        //先恢复上一个状态的坐标,然后记录当前状态的坐标位置
        restore(restore);
        mRedos.push(state);
    }

    public void save() {
        // Any new edit drops all redo entries before the current points become the newest
        // snapshot.
        mRedos.clear();
        mStack.push(cache());
    }

    //记录当前状态
    private synchronized float[] cache() {
        // Sized by the GL coordinate count; point i fills slots 2i and 2i + 1, e.g. point 3 uses
        // slots 6 and 7.
        float[] coords = new float[mBeardArrayPair.getGlCoords().length];
        List<BeardArrayPair.BeardPointWapper> points = mBeardArrayPair.getPoints();
        for (int i = 0; i < points.size(); i++) {
            coords[i * 2] = points.get(i).getPoint().x;
            coords[i * 2 + 1] = points.get(i).getPoint().y;
        }
        return coords;
    }

    //恢复上一步坐标
    private synchronized void restore(float[] state) {
        List<BeardArrayPair.BeardPointWapper> points = mBeardArrayPair.getPoints();
        for (int i = 0; i < points.size(); i++) {
            points.get(i).getPoint().set(state[i * 2], state[i * 2 + 1]);
        }
        // GL coordinates are rebuilt from the restored points before the render request.
        mBeardArrayPair.updateGlCoords();
        getFreedomRender().requestRender();
    }

    @Override
    public GlQueneEvent newCopy() {
        // The copy shares the pair object but gets the default white mask color, a cleared flag,
        // no texture, no renderer and no undo baseline.
        return new BeardEvent(mBmpId, mBeardArrayPair);
    }

    @Override
    public FreedomRender getFreedomRender() {
        return mFreedomRender;
    }

    public void glLoadTexture() {
        // Loads when no texture exists or its id is -1; if no bitmap is found mTexture stays null
        // and glDuel draws nothing.
        if (mTexture == null || mTexture.getTextureId() == -1) {
            Bitmap bitmap = mBitmap;
            if (bitmap == null) {
                bitmap = getFreedomRender().getBitmapSource().getBitmap(mBmpId);
            }
            if(bitmap!=null){
                BitmapFrameTexture bitmapFrameTexture = BitmapFrameTexture.newInstance(bitmap, getFreedomRender().getCopyPass(), false, false);
                mTexture = bitmapFrameTexture;
                bitmapFrameTexture.glInit();
                mBitmap=null;
            }
        }
    }
    @Override
    public void glDuel(DoubleFrameBuffer doubleFrameBuffer) {
        glLoadTexture();
        if (mTexture == null) {
            return;
        }
        doubleFrameBuffer.draw(getFreedomRender().getCopyPass());
        // The blur is built from the render texture after the copy to the back; drawBeard reads it
        // through getBlurPyramid.
        getFreedomRender().applyBlur(0.3f, doubleFrameBuffer.getRenderTexture().getTextureId());
        List<float[]> cornerPoints = new ArrayList<>();

        float[] pointArr=mBeardArrayPair.getCornerCoords();
        // Each corner's Y is flipped before drawing, e.g. y 0.2 is passed as 0.8.
        float[] tl={pointArr[0],1f-pointArr[1]};
        float[] tr={pointArr[2],1f-pointArr[3]};
        float[] br={pointArr[4],1f-pointArr[5]};
        float[] bl={pointArr[6],1f-pointArr[7]};
        cornerPoints.add(tl);
        cornerPoints.add(tr);
        cornerPoints.add(br);
        cornerPoints.add(bl);
        // The vertex count is half the GL coordinate array length, one x, y pair per vertex.
        getFreedomRender().getBeardPass().drawBeard(doubleFrameBuffer.getRenderTexture().getFrameBufferId(),doubleFrameBuffer.getTextureId(), getFreedomRender().getBlurPyramid().getTextureId(),mTexture.getTextureId(),this,getFreedomRender().getSourceFrame().getRenderTexture().getViewPort(),mBeardArrayPair.getGlCoords(),mBeardArrayPair.getUvCoords(),mBeardArrayPair.getGlCoords().length / 2,cornerPoints
        );
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is id, pair, mask color, flag; the Parcel constructor reads in the same order.
        dest.writeInt(this.mBmpId);
        dest.writeParcelable(this.mBeardArrayPair, flags);
        dest.writeFloatArray(this.mMaskColor);
        dest.writeByte(this.mHasColorOrAlphaMask ? (byte) 1 : (byte) 0);
    }

    protected BeardEvent(Parcel in) {
        // Texture, bitmap, renderer and both undo stacks are not restored, so setFreedomRender is
        // needed and undoSize starts at -1.
        this.mBmpId = in.readInt();
        this.mBeardArrayPair = in.readParcelable(BeardArrayPair.class.getClassLoader());
        this.mMaskColor = in.createFloatArray();
        this.mHasColorOrAlphaMask = in.readByte() != 0;
    }

    public static final Creator<BeardEvent> CREATOR = new Creator<BeardEvent>() {
        @Override
        public BeardEvent createFromParcel(Parcel source) {
            return new BeardEvent(source);
        }

        @Override
        public BeardEvent[] newArray(int size) {
            return new BeardEvent[size];
        }
    };
}
