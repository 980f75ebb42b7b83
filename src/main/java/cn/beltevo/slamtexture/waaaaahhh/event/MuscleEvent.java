/*
 * Keeps an undoable stack of warp "muscles" and renders them by displacing the points of a small
 * local mesh over the image. pin converts a touch point to normalized coordinates, pushes a muscle
 * of strength 0 and builds a fresh OffscreenArrayPair. setStrength then displaces the grid points
 * of the top muscle with a cosine falloff, and glDuel draws the full texture through that mesh.
 * restore replays every stacked muscle from the source frame, which undo relies on, while redo
 * rebuilds the grid for one muscle. GL work is posted to the render thread through FreedomRender,
 * and the grid, the point set and the busy flag are shared by those posted runnables.
 */
package cn.beltevo.slamtexture.waaaaahhh.event;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.FloatRange;
import android.util.Log;

import cn.beltevo.slamtexture.render.DebugLog;
import cn.beltevo.slamtexture.render.DoubleFrameBuffer;
import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.waaaaahhh.event.model.LinkedArrayPointWapper;
import cn.beltevo.slamtexture.waaaaahhh.event.model.OffscreenArrayPair;
import cn.beltevo.slamtexture.waaaaahhh.event.model.PointWapper;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoRedoBase;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoStack;
import cn.beltevo.slamtexture.render.gl.FreedomRender;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

public class MuscleEvent implements Parcelable, GlQueneEvent {
    // debug
    private transient DebugLog debugLog = new DebugLog("me");

    /**
     * Not written to the parcel, so instances made by newCopy or CREATOR have no renderer until
     * setFreedomRender is called; restore, pin, setStrength and a glDuel with a grid all need it.
     */
    private transient FreedomRender mFreedomRender;


    /**
     * Live constructor: the stack starts empty, and mRatio scales a muscle's radius vertically, so
     * the affected box is 2*radius wide and 2*radius*mRatio high.
     */
    public MuscleEvent(FreedomRender freedomRender, float ratio) {
        mFreedomRender = freedomRender;
        mRatio = ratio;
    }

    /**
     * Used by newCopy: refills the stack with the given muscles in the same order but leaves the
     * renderer and the grid null, so glDuel draws nothing until pin or restore runs after
     * setFreedomRender.
     */
    public MuscleEvent(Stack<Muscle> muscles, float ratio) {
        // 克隆
        mMuscleRedoUndoProxy.getUndoStack().clear();
        // addAll copies references, so the copy and the source hold the same Muscle objects, and a
        // setStrength on one changes the stored strength the other would replay.
        mMuscleRedoUndoProxy.getUndoStack().addAll(muscles);
        mRatio = ratio;

    }

    @Override
    public GlQueneEvent newCopy() {
        return new MuscleEvent(mMuscleRedoUndoProxy.getUndoStack(), mRatio);
    }

    @Override
    public void setFreedomRender(FreedomRender freedomRender) {
        mFreedomRender = freedomRender;
    }

    @Override
    public FreedomRender getFreedomRender() {
        return mFreedomRender;
    }

    /**
     * One stacked warp: a center in the normalized flipped-Y space produced by pin, a horizontal
     * radius in that space, and a strength that setStrength annotates as -1 to 1; restore rebuilds
     * the deformation from these three values alone.
     */
    public static class Muscle implements Parcelable {
        float radius;
        PointF center;
        float strength;

        Muscle(float radius, PointF center, float strength) {
            this.radius = radius;
            this.center = center;
            this.strength = strength;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The field order radius, center, strength must match the Parcel constructor below.
            dest.writeFloat(this.radius);
            dest.writeParcelable(this.center, flags);
            dest.writeFloat(this.strength);
        }

        protected Muscle(Parcel in) {
            this.radius = in.readFloat();
            this.center = in.readParcelable(PointF.class.getClassLoader());
            this.strength = in.readFloat();
        }

        public static final Creator<Muscle> CREATOR = new Creator<Muscle>() {
            @Override
            public Muscle createFromParcel(Parcel source) {
                return new Muscle(source);
            }

            @Override
            public Muscle[] newArray(int size) {
                return new Muscle[size];
            }
        };
    }

    /**
     * Scratch set of the grid points moved in one pass; it is cleared before and after each pass
     * so updatePairs receives only the points displaced by the current muscle.
     */
    private final transient Set<PointWapper> mUpdatedPoints = new HashSet<>();

    public OffscreenArrayPair getOffscreenArrayPair() {
        return mOffscreenArrayPair;
    }

    /**
     * Mesh of the top muscle; replaced only inside render-thread runnables, and set to null by
     * restore when the stack is empty, which makes glDuel a no-op.
     */
    private transient OffscreenArrayPair mOffscreenArrayPair;// 网格点

    private final UndoStack<Muscle> mMuscleRedoUndoProxy = new UndoStack<>(false, null);
    private float mRatio;
    /**
     * Cleared while a posted restore runnable is replaying and set again at its end; undo and redo
     * return null during that window. Posting restore does not clear it, so it only blocks calls
     * made while the replay is actually running.
     */
    private volatile boolean mMuscleRedoUndoProxyComplete = true;// restore 是否处理完毕

    /**
     * drawMesh renders the full texture through the displaced mesh into the render texture of the
     * given buffer; the vertex count is the clip-coordinate array length halved because each
     * vertex is an x,y pair.
     */
    @Override
    public void glDuel(DoubleFrameBuffer doubleFrameBuffer) {
        // Without a grid there is nothing to warp, which is the state after an empty restore or in
        // a fresh copy.
        if (getOffscreenArrayPair() == null) return;
        // 拷贝该帧
        DoubleFrameBuffer.drawTexture(getFreedomRender().getWarpFilter()
                , getFreedomRender().getFullTexture(), getFreedomRender().getFilterFrameSource().getRenderTexture());

        // 下一帧
        getFreedomRender().getWarpFilter().drawMesh(doubleFrameBuffer.getRenderTexture().getFrameBufferId()
                , getFreedomRender().getFullTexture().getTextureId(),
                doubleFrameBuffer.getRenderTexture().getViewPort(),
                MyGl.createFloatBuffer(getOffscreenArrayPair().getClipCoords()),
                MyGl.createFloatBuffer(getOffscreenArrayPair().getPositions()),
                getOffscreenArrayPair().getClipCoords().length / 2
        );
    }


    /**
     * Reads mRatio, then the muscle list, matching writeToParcel; the renderer and grid stay null
     * until setFreedomRender and restore.
     */
    protected MuscleEvent(Parcel in) {
        this.mRatio = in.readFloat();
        mMuscleRedoUndoProxy.getUndoStack().clear();
        mMuscleRedoUndoProxy.getUndoStack().addAll(in.createTypedArrayList(Muscle.CREATOR));
    }

    @Override
    public void restore() {
        // Runs on the render thread, so it cannot overlap setStrength's grid updates. It replays the
        // stack as it is now; a later pin, undo or redo doesn't change it mid-loop.
        final Muscle[] muscles = mMuscleRedoUndoProxy.getUndoStack().toArray(new Muscle[0]);
        // The replay starts from the source frame and applies each muscle to the previous result,
        // oldest first, since Stack.toArray lists the bottom of the stack at index 0.
        getFreedomRender().postRunnable(new Runnable() {
            @Override
            public void run() {
                // 当前没有处理完
                mMuscleRedoUndoProxyComplete = false;

                // 拷贝原纹理
                DoubleFrameBuffer.drawTexture(getFreedomRender().getWarpFilter(),
                        getFreedomRender().getSourceFrame().getRenderTexture(),
                        getFreedomRender().getFilterFrameSource().getRenderTexture()
                );

                // 如果没有修改过
                if (muscles.length == 0) {
                    // With no muscles, the filter source, just reset to the source frame, also
                    // goes into the full texture, and the grid is dropped so glDuel draws nothing.
                    DoubleFrameBuffer.drawTexture(getFreedomRender().getWarpFilter(),
                            getFreedomRender().getFilterFrameSource().getRenderTexture(), getFreedomRender().getFullTexture());
                    mOffscreenArrayPair = null;
                } else {
                    // Each pass copies the current filter result into the full texture, rebuilds
                    // this muscle's grid with its stored strength and draws back into the filter
                    // source, so the effects accumulate; the grid left afterwards belongs to the
                    // top muscle, which setStrength then edits.
                    for (Muscle m : muscles) {
                        // save frame（a）
                        DoubleFrameBuffer.drawTexture(getFreedomRender().getWarpFilter(),
                                getFreedomRender().getFilterFrameSource().getRenderTexture(), getFreedomRender().getFullTexture());

                        {
                            mUpdatedPoints.clear();
                            float s = m.strength, radius = m.radius;
                            // The box reaches radius to each side horizontally and radius*mRatio
                            // vertically; the corner order is (left, +h), (left, -h), (right, +h),
                            // (right, -h).
                            float halfWHeight = radius * mRatio;
                            float[] offscreenVertex = new float[8];
                            offscreenVertex[0] = m.center.x - radius;
                            offscreenVertex[1] = m.center.y + halfWHeight;
                            offscreenVertex[2] = m.center.x - radius;
                            offscreenVertex[3] = m.center.y - halfWHeight;
                            offscreenVertex[4] = m.center.x + radius;
                            offscreenVertex[5] = m.center.y + halfWHeight;
                            offscreenVertex[6] = m.center.x + radius;
                            offscreenVertex[7] = m.center.y - halfWHeight;
                            // Grid density grows with the radius: radius 0.2 gives ceil(30*0.6) =
                            // 18 and radius 1 gives 30, with the same count in both directions.
                            int verticalNum = (int) Math.ceil(30 * (m.radius / 2f + .5f));
                            int horizontalNum = (int) Math.ceil(30 * (m.radius / 2f + .5f));
                            mOffscreenArrayPair = new OffscreenArrayPair(horizontalNum, verticalNum, offscreenVertex, offscreenVertex);

                            // Indices start at 1, so points in column 0 and row 0 are never moved.
                            for (int i = 1; i < mOffscreenArrayPair.getCols(); i++) {
                                for (int j = 1; j < mOffscreenArrayPair.getRows(); j++) {
                                    LinkedArrayPointWapper item = mOffscreenArrayPair.getPoint(i, j);
                                    PointF originPoint = item.getOriginalPoint();
                                    PointF newPoint = item.getPoint();
                                    float slopeX = originPoint.x - m.center.x;
                                    // Dividing dy by mRatio measures distance as if the box were
                                    // square, so the affected area is the ellipse inscribed in the
                                    // box.
                                    float slopeY = (originPoint.y - m.center.y) / mRatio;

                                    float hypot = (float) Math.hypot(slopeX, slopeY);
                                    // Points outside the ellipse keep their original position; the
                                    // center is skipped, though its displacement would be zero
                                    // anyway because both slopes are zero.
                                    if (hypot > m.radius || hypot == 0f) {
                                        //超出 范围
                                    } else {
                                        float weakness = .3f;
                                        // The falloff runs from 0.6 at the center to 0 at the
                                        // edge. At half the radius, cos(pi/2) = 0 gives 0.3, so
                                        // strength 1 moves the point away from the center by 30%
                                        // of its offset and -1 moves it toward the center;
                                        // multiplying slopeY back by mRatio makes the y shift the
                                        // same fraction of dy.
                                        float times = (float) (1 + Math.cos(hypot / m.radius * Math.PI)) * weakness;
                                        // strength 范围: -1～1
                                        newPoint.set(originPoint.x + slopeX * times * s,
                                                originPoint.y + slopeY * s * times * mRatio);
                                        mUpdatedPoints.add(item);
                                    }
                                }
                            }
                            // Only the moved points are handed to updatePairs.
                            mOffscreenArrayPair.updatePairs(mUpdatedPoints);
                            mUpdatedPoints.clear();
                        }
                        // a -》 b
                        glDuel(getFreedomRender().getFilterFrameSource());

                    }
                }
                // 处理完毕
                mMuscleRedoUndoProxyComplete = true;
            }
        });

    }

    @Override
    public UndoRedoBase getRedoUndoAnnouncer() {
        return mMuscleRedoUndoProxy;
    }

    /**
     * Returns null while a replay runs; otherwise it pops through the stack, and restore rebuilds
     * the image from the source frame with the muscles that remain.
     */
    public Muscle undo() {
        if (!mMuscleRedoUndoProxyComplete) return null;// 正在处理
        Muscle muscle = mMuscleRedoUndoProxy.undo();
        restore();
        return muscle;
    }

    /**
     * Unlike undo, this does not replay the stack: it copies the current filter result into the
     * full texture and applies only the redone muscle on top, using the same box and grid density
     * as pin.
     */
    public Muscle redo() {
        if (!mMuscleRedoUndoProxyComplete) return null;// 正在处理

        // The redone muscle is now on top, so setStrength below applies its stored strength to a
        // freshly built grid.
        Muscle muscle = mMuscleRedoUndoProxy.redo();
        float radius = muscle.radius;
        float halfWHeight = radius * mRatio;
        float[] offscreenVertex = new float[8];
        offscreenVertex[0] = muscle.center.x - radius;
        offscreenVertex[1] = muscle.center.y + halfWHeight;
        offscreenVertex[2] = muscle.center.x - radius;
        offscreenVertex[3] = muscle.center.y - halfWHeight;
        offscreenVertex[4] = muscle.center.x + radius;
        offscreenVertex[5] = muscle.center.y + halfWHeight;
        offscreenVertex[6] = muscle.center.x + radius;
        offscreenVertex[7] = muscle.center.y - halfWHeight;
        int verticalNum = (int) Math.ceil(30 * (radius / 2f + .5f));
        int horizontalNum = (int) Math.ceil(30 * (radius / 2f + .5f));

        // The grid is built on the calling thread but installed only inside the posted runnable,
        // so the render thread switches to it as a complete object.
        final OffscreenArrayPair grid = new OffscreenArrayPair(horizontalNum, verticalNum, offscreenVertex, offscreenVertex);
        getFreedomRender().postRunnable(new Runnable() {
            @Override
            public void run() {
                mOffscreenArrayPair = grid;
                // 拷贝原纹理
                DoubleFrameBuffer.drawTexture(getFreedomRender().getWarpFilter(),
                        getFreedomRender().getFilterFrameSource().getRenderTexture(), getFreedomRender().getFullTexture()
                );
            }
        });
        // A stored strength of 0 returns early in setStrength, leaving the grid undeformed.
        setStrength(muscle.strength);
        return muscle;
    }

    /**
     * Pushes a new muscle with strength 0, which does nothing until setStrength sets a strength.
     * Returns the undo count after the push.
     */
    public synchronized int pin(PointF center, float radius) {
        // Copies the center so the caller's PointF is not modified; the layout helper then turns
        // it into the normalized flipped-Y coordinates that the muscle stores.
        PointF point = new PointF(center.x, center.y);
        float[] po = getFreedomRender().getLayoutHelper().toNormalizedFlipY(new float[]{point.x, point.y});
        point.set(po[0], po[1]);

        // Strength 0 leaves the image unchanged until setStrength; the push happens before
        // anything is posted, so a setStrength posted after pin finds this muscle on top.
        mMuscleRedoUndoProxy.push(new Muscle(radius, point, 0F));
        Log.d("pinaa", center.toString() + "@" + radius);
        // 设置目标网格
        float halfWHeight = radius * mRatio;
        float[] offscreenVertex = new float[8];
        offscreenVertex[0] = point.x - radius;
        offscreenVertex[1] = point.y + halfWHeight;
        offscreenVertex[2] = point.x - radius;
        offscreenVertex[3] = point.y - halfWHeight;
        offscreenVertex[4] = point.x + radius;
        offscreenVertex[5] = point.y + halfWHeight;
        offscreenVertex[6] = point.x + radius;
        offscreenVertex[7] = point.y - halfWHeight;
        int verticalNum = (int) Math.ceil(30 * (radius / 2f + .5f));
        int horizontalNum = (int) Math.ceil(30 * (radius / 2f + .5f));

        final OffscreenArrayPair grid = new OffscreenArrayPair(horizontalNum, verticalNum, offscreenVertex, offscreenVertex);

        getFreedomRender().postRunnable(new Runnable() {
            @Override
            public void run() {
                mOffscreenArrayPair = grid;
                // 拷贝原纹理
                DoubleFrameBuffer.drawTexture(getFreedomRender().getWarpFilter(),
                        getFreedomRender().getFilterFrameSource().getRenderTexture(), getFreedomRender().getFullTexture()
                );
            }
        });

        return mMuscleRedoUndoProxy.getUndoCount();
    }

    /**
     * The new strength reaches the muscle and the mesh only on the render thread; each run
     * recomputes every point from its original position, so repeated calls replace the previous
     * deformation rather than compounding it.
     */
    public synchronized void setStrength(@FloatRange(from = -1, to = 1) final float strength) {
        // 0 posts nothing, so the top muscle keeps its previous strength, which is still 0 for a
        // fresh pin.
        if (strength == 0) return;
        getFreedomRender().postRunnable(new Runnable() {
            @Override
            public void run() {
                // Reads the top of the stack when the runnable runs, not when setStrength was
                // called.
                Muscle muscle = mMuscleRedoUndoProxy.peek();
                if (muscle == null) return;
                // Stored on the muscle so that restore can replay this exact deformation later.
                muscle.strength = strength;
                mUpdatedPoints.clear();

                for (int i = 1; i < mOffscreenArrayPair.getCols(); i++) {
                    for (int j = 1; j < mOffscreenArrayPair.getRows(); j++) {
                        LinkedArrayPointWapper item = mOffscreenArrayPair.getPoint(i, j);
                        PointF originPoint = item.getOriginalPoint();
                        PointF newPoint = item.getPoint();
                        float slopeX = originPoint.x - muscle.center.x;
                        float slopeY = (originPoint.y - muscle.center.y) / mRatio;

                        float hypot = (float) Math.hypot(slopeX, slopeY);
                        if (hypot > muscle.radius || hypot == 0f) {
                            //超出 范围
                        } else {
                            float weakness = .3f;
                            float times = (float) (1 + Math.cos(hypot / muscle.radius * Math.PI)) * weakness;
                            // strength 范围: -1～1
                            newPoint.set(originPoint.x + slopeX * times * strength,
                                    originPoint.y + slopeY * strength * times * mRatio);
                            mUpdatedPoints.add(item);
                        }
                    }
                }
                mOffscreenArrayPair.updatePairs(mUpdatedPoints);
                mUpdatedPoints.clear();
                // The mesh has changed, but nothing is drawn until a frame is requested.
                getFreedomRender().requestRender();
            }
        });
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ratio and the stack are written; the renderer, grid and busy flag start over on
        // the receiving side.
        dest.writeFloat(this.mRatio);
        dest.writeTypedList(this.mMuscleRedoUndoProxy.getUndoStack());
    }

    public static final Creator<MuscleEvent> CREATOR = new Creator<MuscleEvent>() {
        @Override
        public MuscleEvent createFromParcel(Parcel source) {
            return new MuscleEvent(source);
        }

        @Override
        public MuscleEvent[] newArray(int size) {
            return new MuscleEvent[size];
        }
    };
}
