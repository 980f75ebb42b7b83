/*
 * Warps an image through a grid of mesh points, with undo and redo done by storing snapshots of
 * the points' coordinates. mash moves the points near a target using a cosine falloff and then
 * requests a render. glDuel draws the copy pass and then draws the mesh. mash and glDuel lock the
 * same clip-coordinate array, so a draw never sees a half-finished update. save pushes the
 * interior points onto the stack, and restore writes the top snapshot back and refreshes every
 * pair's clip. Only the render-and-ratio constructor sets mRatio and pushes a first snapshot; the
 * other constructors leave the render null until setFreedomRender is called.
 */
package cn.beltevo.slamtexture.waaaaahhh.event;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import cn.beltevo.slamtexture.render.DebugLog;
import cn.beltevo.slamtexture.render.DoubleFrameBuffer;
import cn.beltevo.slamtexture.waaaaahhh.event.model.LinkedArrayPointWapper;
import cn.beltevo.slamtexture.waaaaahhh.event.model.MiArrayPair;
import cn.beltevo.slamtexture.waaaaahhh.event.model.OffscreenArrayPair;
import cn.beltevo.slamtexture.waaaaahhh.event.model.PointWapper;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoRedoBase;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoStack;
import cn.beltevo.slamtexture.render.gl.FreedomRender;

import java.nio.FloatBuffer;
import java.util.HashSet;
import java.util.Set;

public class ReshapeEvent implements Parcelable, GlQueneEvent {

    /**
     * Only the offscreen pair comes back from the parcel; the render, ratio, undo history and
     * updated-point set are transient and start fresh.
     */
    protected ReshapeEvent(Parcel in) {
        mOffscreenArrayPair = in.readParcelable(OffscreenArrayPair.class.getClassLoader());
    }

    public static final Parcelable.Creator<ReshapeEvent> CREATOR = new Parcelable.Creator<ReshapeEvent>() {
        @Override
        public ReshapeEvent createFromParcel(Parcel in) {
            return new ReshapeEvent(in);
        }

        @Override
        public ReshapeEvent[] newArray(int size) {
            return new ReshapeEvent[size];
        }
    };

    /**
     * Each entry is a [cols-1][rows-1][2] array of x,y values for the interior points, and restore
     * reads whichever entry peek returns.
     */
    private final transient UndoStack<float[][][]> mRedoUndoProxy = new UndoStack<>(false, null);

    private OffscreenArrayPair mOffscreenArrayPair;
    private transient FreedomRender mFreedomRender;
    private transient float mRatio;
    /**
     * Reused by every mash call: it is cleared at the start, filled with the points that moved,
     * and handed to updatePairs.
     */
    private transient final Set<PointWapper> mUpdatedPoints = new HashSet<>();

    private transient DebugLog tag = new DebugLog("me");
    /**
     * 构造方法
     *
     * @param freedomRender 提供Utils方法
     * @param ratio         x比y
     */
    public ReshapeEvent(FreedomRender freedomRender, float ratio) {
        int[] size = caculateSize(ratio);
        mFreedomRender = freedomRender;
        mRatio = ratio;
        mOffscreenArrayPair = new OffscreenArrayPair(size[0], size[1], OffscreenArrayPair.TEX_COORDS);
        // Pushes the grid as first built, so the history starts with an unmoved state.
        save();
    }

    public ReshapeEvent(OffscreenArrayPair pair) {
        mOffscreenArrayPair = pair;
    }

    /**
     * restore runs after the stack moves, so the grid shows the snapshot now on top.
     */
    public void redo() {
        mRedoUndoProxy.redo();
        restore();
    }

    public void undo() {
        mRedoUndoProxy.undo();
        restore();
    }

    @Override
    public UndoRedoBase getRedoUndoAnnouncer() {
        return mRedoUndoProxy;
    }

    @Override
    public void restore() {
        int cols = mOffscreenArrayPair.getCols();
        int rows = mOffscreenArrayPair.getRows();
        // With an empty stack no coordinates change, but the pairs' clips are still refreshed
        // below.
        if (mRedoUndoProxy.peek() != null) {
            float[][][] snapshot = mRedoUndoProxy.peek();
            // Grid index 0 on each axis is skipped, so snapshot index i maps to grid index i+1,
            // the same mapping save uses.
            for (int i = 0; i < cols - 1; i++) {
                for (int j = 0; j < rows - 1; j++) {
                    mOffscreenArrayPair.getPoint(i + 1, j + 1).getPoint().set(snapshot[i][j][0], snapshot[i][j][1]);
                }
            }
        }
        for (MiArrayPair pair : mOffscreenArrayPair.getPairs()) {
            pair.refreshClip();
        }
    }

    /**
     * 保存当前网格点坐标
     */
    public void save() {
        int cols = mOffscreenArrayPair.getCols();
        int rows = mOffscreenArrayPair.getRows();

        // A 40x20 grid gives a 39x19x2 snapshot.
        float[][][] snapshot = new float[cols - 1][rows - 1][2];
        for (int i = 0; i < cols - 1; i++) {
            for (int j = 0; j < rows - 1; j++) {
                PointF point = mOffscreenArrayPair.getPoint(i + 1, j + 1).getPoint();
                snapshot[i][j][0] = point.x;
                snapshot[i][j][1] = point.y;
            }
        }

        mRedoUndoProxy.push(snapshot);

    }

    @Override
    public void setFreedomRender(FreedomRender freedomRender) {
        mFreedomRender = freedomRender;
    }

    @Override
    public GlQueneEvent newCopy() {
        // The copy shares no render, ratio or undo history with this event; it holds only the
        // current clip coordinates and positions.
        return new ReshapeEvent(
                new OffscreenArrayPair(
                        mOffscreenArrayPair.getClipCoords(),
                        mOffscreenArrayPair.getPositions()
                ));
    }

    @Override
    public FreedomRender getFreedomRender() {
        return mFreedomRender;
    }

    public OffscreenArrayPair getOffscreenArrayPair() {
        return mOffscreenArrayPair;
    }

    @Override
    public void glDuel(DoubleFrameBuffer frameBuffer) {
        frameBuffer.draw(getFreedomRender().getCopyPass());
        // Locks the same monitor as mash, so the mesh is never drawn while points are being moved.
        synchronized (mOffscreenArrayPair.getClipCoords()) {
            FloatBuffer bufferClip = mOffscreenArrayPair.getClipBuffer();
            // Both buffers are rewound to 0 so drawMesh reads them from the start.
            bufferClip.position(0);
            FloatBuffer bufferPosition = mOffscreenArrayPair.getPositionBuffer();
            bufferPosition.position(0);
            // Each vertex has two clip floats, so 80 floats draw 40 vertices.
            int count = mOffscreenArrayPair.getClipCoords().length / 2;
            getFreedomRender().getCopyPass().drawMesh(
                    frameBuffer.getRenderTexture().getFrameBufferId(),
                    frameBuffer.getTextureId(),
                    frameBuffer.getRenderTexture().getViewPort(),
                    bufferClip,
                    bufferPosition,
                    count
            );
        }
        frameBuffer.recycle();
    }

    /**
     * 控制容器的大小
     */
    private int[] caculateSize(float ratio) {
        // The grid is about 800 cells, with its columns-to-rows ratio close to the given ratio:
        // ratio 2 gives round(sqrt(1600))=40 columns and round(sqrt(400))=20 rows.
        int area = 800;
        return new int[]{(int) Math.round(Math.pow(area * ratio, 0.5)), (int) Math.round(Math.pow(area / ratio, 0.5))};
    }

    /**
     * @param start  一个起始点
     * @param target 一个目标点
     * @param r      半径
     * @param style  大于0时推移，否则向原点恢复
     */
    public void mash(PointF start, PointF target, float r, float style) {
        synchronized (mOffscreenArrayPair.getClipCoords()) {
            // The caller's start and target are overwritten with the transformed coordinates.
            float[] fs = getFreedomRender().getLayoutHelper().transform(new float[]{start.x, start.y});
            start.set(fs[0], fs[1]);
            float[] fs2 = getFreedomRender().getLayoutHelper().transform(new float[]{target.x, target.y});
            target.set(fs2[0], fs2[1]);


            //限制单次位移
            float allmovedx = target.x - start.x;
            float allmovedy = target.y - start.y;

            // Each axis is clamped to a magnitude of 15 with its sign kept, so dx=-40 becomes -15
            // and dx=7 stays 7.
            if (Math.abs(allmovedx) > 15) {
                allmovedx = allmovedx * (15 / Math.abs(allmovedx));
            }
            if (Math.abs(allmovedy) > 15) {
                allmovedy = allmovedy * (15 / Math.abs(allmovedy));
            }

            mUpdatedPoints.clear();
            for (int x = 1; x < mOffscreenArrayPair.getCols(); x++) {
                for (int y = 1; y < mOffscreenArrayPair.getRows(); y++) {
                    LinkedArrayPointWapper pointWapper = mOffscreenArrayPair.getPoint(x, y);
                    PointF point = pointWapper.getPoint();
                    // Dividing the y gap by mRatio stretches the reach along y: with ratio 2, a
                    // point 0.4 away in y counts as 0.2 away.
                    float distance = (float) Math.hypot(point.x - target.x, (point.y - target.y) / mRatio);
                    //判断是否在范围内 不然就跳过这个点
                    if (distance > r) {
                        continue;
                    }
                    float uscale = influence(distance / r);
                    // A positive style pushes points along the drag, scaled by style; the y move
                    // is also multiplied by mRatio.
                    if (style > 0) {
                        float x1 = allmovedx * uscale * style;
                        float y1 = allmovedy * uscale * mRatio * style;
                        point.offset(x1, y1);
                    } else {
                        //原点
                        PointF original = pointWapper.getOriginalPoint();
                        float x1 = (original.x - point.x) * uscale;
                        float y1 = uscale * ((original.y - point.y) * mRatio);
                        point.offset(x1, y1);
                    }
                    //边界收拢
                    if (point.x > 1.0f) {
                        point.x = 1.0f;
                    } else if (point.x < -1.0f) {
                        point.x = -1.0f;
                    }
                    if (point.y > 1.0f) {
                        point.y = 1.0f;
                    } else if (point.y < -1.0f) {
                        point.y = -1.0f;
                    }

                    mUpdatedPoints.add(pointWapper);
                }
            }

        /*
        split clip coords into pairs
         */
            mOffscreenArrayPair.updatePairs(mUpdatedPoints);
        }
        // The render is requested after the lock is released.
        getFreedomRender().requestRender();

    }


    /**
     * 影响因子
     */
    private float influence(float o) {
        // The factor falls smoothly from 0.6 at o=0 to 0.3 at o=0.5 and to 0 at o=1, so points at
        // the edge of the radius barely move.
        return 0.30f * (float) (Math.cos(Math.PI * o) + 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the pair is written, matching what the Parcel constructor reads.
        dest.writeParcelable(mOffscreenArrayPair, flags);
    }

}
