/*
 * Applies a stretch to the photo on the render thread. Position vertices (view coordinates moved
 * to clip space by toClipSpace) and texture vertices (flipped vertically) decide how glDuel copies
 * the current input texture into the output frame buffer. Each committed stretch is drawn into one
 * of two off-screen frames, which take turns as source and target, and saveUndoRedoStatus pushes a
 * Stretch record onto an undo stack. restore and undo release both frames and replay the stack
 * from the render's source frame, while redo applies only the top record. GL work is posted
 * through postRunnable, and only the view size and the undo stack go into a Parcel.
 */
package cn.beltevo.slamtexture.waaaaahhh.event;

import android.os.Parcel;
import android.os.Parcelable;

import cn.beltevo.slamtexture.render.DoubleFrameBuffer;
import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.waaaaahhh.entity.FrameTexture;
import cn.beltevo.slamtexture.render.gl.FreedomRender;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoRedoBase;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoStack;

import java.nio.FloatBuffer;

public class StretchEvent implements Parcelable, GlQueneEvent {
    private String TAG = "Str";
    private transient FreedomRender mFreedomRender;
    // 贴图顶点
    private float[] mTextureVertex;
    // 菱形顶点
    private float[] mPosVertex;
    private int mViewWidth;
    private int mViewHeight;
    // 前一帧
    private FrameTexture mFrameOne;
    // 后一帧
    private FrameTexture mFrameTwo;
    // 当前位置是否变化
    private boolean hasPosChanged;
    // 是否需要保存当前设置的贴图顶点和位置顶点在undo-redo栈
    private boolean needSaveStatus;
    // 是否需要释放帧
    private boolean shouldRelease;

    // 撤销和回撤
    private final UndoStack<Stretch> mRedoUndoProxy = new UndoStack<>(true, null);

    /**
     * Reads the view size and then the undo history, in the order writeToParcel writes them. The
     * render, the vertices and the frames stay null until setFreedomRender is called and restore()
     * runs with a non-empty stack; until then glDuel draws nothing.
     */
    protected StretchEvent(Parcel in) {
        mViewWidth = in.readInt();
        mViewHeight = in.readInt();
        mRedoUndoProxy.getUndoStack().clear();
        mRedoUndoProxy.getUndoStack().addAll(in.createTypedArrayList(Stretch.CREATOR));
    }

    public static final Creator<StretchEvent> CREATOR = new Creator<StretchEvent>() {
        @Override
        public StretchEvent createFromParcel(Parcel in) {
            return new StretchEvent(in);
        }

        @Override
        public StretchEvent[] newArray(int size) {
            return new StretchEvent[size];
        }
    };

    public FrameTexture getFrameOne() {
        return mFrameOne;
    }

    public FrameTexture getFrameTwo() {
        return mFrameTwo;
    }

    /**
     * Both arrays are stored without copying and converted right away, so the caller should not
     * reuse them as view coordinates afterwards.
     */
    public StretchEvent(FreedomRender freedomRender, float[] posVertex, float[] textureVertex) {
        mFreedomRender = freedomRender;
        mPosVertex = posVertex;
        FreedomRender.toClipSpace(mPosVertex);
        mTextureVertex = textureVertex;
        FreedomRender.flipVertical(mTextureVertex);
    }


    @Override
    public GlQueneEvent newCopy() {
        // The copy gets its own arrays, converted back so the constructor restores the same values.
        return new StretchEvent(mFreedomRender, transPvToView(mPosVertex), transViewToTv(mTextureVertex));
    }

    @Override
    public void setFreedomRender(FreedomRender freedomRender) {
        mFreedomRender = freedomRender;
    }

    @Override
    public FreedomRender getFreedomRender() {
        return mFreedomRender;
    }


    @Override
    public void glDuel(DoubleFrameBuffer frameBuffer) {
        // Nothing is drawn until both vertex arrays exist. The vertex count comes from the texture
        // array at two floats per vertex, so the position array must hold the same number of
        // vertices.
        if (null != mTextureVertex && null != mPosVertex) {
            FloatBuffer textureFloatBuffer;
            // Only the render's source texture has its coordinates flipped vertically;
            // stretched frames use them as given.
            if (getInputTexture() == getFreedomRender().getSourceFrame().getRenderTexture().getTextureId()) {
                textureFloatBuffer = MyGl.createFloatBuffer(FreedomRender.flipVertical(mTextureVertex.clone()));
            } else {
                textureFloatBuffer = MyGl.createFloatBuffer(mTextureVertex);
            }
            getFreedomRender().getCopyPass().drawArrays(frameBuffer.getRenderTexture().getFrameBufferId(),
                    getInputTexture(), 1.0f, frameBuffer.getRenderTexture().getViewPort(),
                    MyGl.createFloatBuffer(mPosVertex), textureFloatBuffer, mTextureVertex.length / 2);
        }
    }

    @Override
    public void restore() {
        // Posted to the render thread. Both frames are released so the replay starts again from
        // the render's source frame, and DoubleFrameBuffer.drawTexture copies between the source
        // frame and the filter frame source before every saved stretch is applied again in the
        // stack's iteration order.
        getFreedomRender().postRunnable(new Runnable() {
            @Override
            public void run() {
                if (mFrameOne != null) {
                    mFrameOne.glRelease();
                }
                if (mFrameTwo != null) {
                    mFrameTwo.glRelease();
                }
                DoubleFrameBuffer.drawTexture(getFreedomRender().getCopyPass(), getFreedomRender().getSourceFrame().getRenderTexture(), getFreedomRender().getFilterFrameSource().getRenderTexture());
                for (Stretch everyStretch : mRedoUndoProxy.getUndoStack()) {
                    // Each record is fitted into the current render size with one uniform scale
                    // that keeps its aspect ratio. For example, a record of 540x1000 on a
                    // 1080x1920 render gives min(1.92, 2.0) = 1.92, so the frame becomes
                    // 1036.8x1920.
                    float scale = Math.min(getFreedomRender().getHeight() / everyStretch.height, getFreedomRender().getWidth() / everyStretch.width);
                    glUpdateTextureFrame(everyStretch.width * scale, everyStretch.height * scale, everyStretch.textureVertex, everyStretch.frameVertices);
                }
                if (!mRedoUndoProxy.getUndoStack().empty()) {
                    Stretch peekStretch = mRedoUndoProxy.getUndoStack().peek();
                    // The top record becomes the live state: its texture vertices are normalized
                    // from a copy, and its posVertex, saved as content coordinates, is used as it
                    // is.
                    mTextureVertex = FreedomRender.toNormalized(peekStretch.textureVertex.clone());
                    mPosVertex = peekStretch.posVertex;
                }
            }
        });
    }

    @Override
    public UndoRedoBase getRedoUndoAnnouncer() {
        return mRedoUndoProxy;
    }

    /**
     * Rebuilds the texture vertices from the position vertices expressed inside the content area.
     * No flip is applied here.
     */
    public void restoreVertex() {
        mTextureVertex = FreedomRender.toNormalized(getPosVertexInContent());
    }

    // 在图片载体里面的坐标
    public float[] getPosVertexInContent() {
        if (null == mPosVertex) {
            return null;
        }
        float[] posVertexInContent;
        // If the last y is above 1, the stretch reaches past the content, so only the x values are
        // pinned to -1 and 1. Otherwise the content height is taken from the first and last y
        // values and the four middle y values are divided by it, while the top and bottom edges
        // are pinned to -1 and 1. For example, with y1 = -0.5 and y15 = 0.5 the ratio is 0.5, so a
        // middle y of -0.2 becomes -0.4.
        if (mPosVertex[15] > 1) {
            posVertexInContent = new float[]{-1, mPosVertex[1], 1, mPosVertex[3], -1, mPosVertex[5], 1, mPosVertex[7], -1, mPosVertex[9], 1, mPosVertex[11], -1, mPosVertex[13], 1, mPosVertex[15]};
        } else {
            float contentScaleRatio = Math.abs(mPosVertex[15] - mPosVertex[1]) / 2;
            posVertexInContent = new float[]{-1, -1, 1, -1,
                    -1, mPosVertex[5] / contentScaleRatio, 1, mPosVertex[7] / contentScaleRatio,
                    -1, mPosVertex[9] / contentScaleRatio, 1, mPosVertex[11] / contentScaleRatio, -1,
                    1, 1, 1};
        }
        return posVertexInContent;
    }

    public void setTextureVertex(float[] textureVertex) {
        // A new texture setting clears hasPosChanged, so the next undo pops a record again.
        hasPosChanged = false;
        mTextureVertex = textureVertex;
        FreedomRender.flipVertical(mTextureVertex);
    }

    // 传进来的坐标是view的坐标
    public void setPosVertex(float[] posVertex) {
        // hasPosChanged marks a move that has not been saved yet; undo then only returns to the
        // last saved record instead of popping one.
        needSaveStatus = true;
        hasPosChanged = true;
        mPosVertex = posVertex;
        FreedomRender.toClipSpace(mPosVertex);
        getFreedomRender().requestRender();
    }

    public float[] getPosVertex() {
        // Returns a copy so callers cannot change the stored vertices.
        return mPosVertex.clone();
    }

    // view coordinates to position vertices, as setPosVertex converts them; on a copy
    public static float[] transViewToPv(float[] viewVertex) {
        return FreedomRender.toClipSpace(viewVertex.clone());
    }

    // view coordinates to texture vertices, as setTextureVertex converts them; on a copy
    public static float[] transViewToTv(float[] viewVertex) {
        return FreedomRender.flipVertical(viewVertex.clone());
    }

    // position vertices back to view coordinates (StretchView.setViewPosVertex); on a copy
    public static float[] transPvToView(float[] posVertex) {
        return FreedomRender.toNormalized(posVertex.clone());
    }

    public float[] getTextureVertex() {
        return mTextureVertex.clone();
    }

    /**
     * Clears needSaveStatus and pushes one record. The Stretch keeps the given arrays by
     * reference.
     */
    public void saveUndoRedoStatus(float width, float height, float[] textureVertices, float[] frameVertices, float[] posVertexInContent) {
        needSaveStatus = false;
        mRedoUndoProxy.push(new Stretch(width, height, frameVertices, textureVertices, posVertexInContent));
    }

    /**
     * 绑定texture
     */
    public void glUpdateTextureFrame(float frameWidth, float frameHeight, float[] textureVertex, float[] frameVertices) {
        // Ping-pong between the two frames: the one holding a live framebuffer is the source, and
        // a new frame of the given size is the target. With neither live, the render's source
        // frame is read instead. That frame must not be released, so shouldRelease is cleared, and
        // this first pass flips frameVertices vertically.
        shouldRelease = true;
        if (mFrameOne != null && mFrameOne.getFrameBufferId() != -1) {
            mFrameTwo = FrameTexture.newInstance(frameWidth, frameHeight);
            glWriteFrame(mFrameOne, mFrameTwo, textureVertex, frameVertices);
        } else if (mFrameTwo != null && mFrameTwo.getFrameBufferId() != -1) {
            mFrameOne = FrameTexture.newInstance(frameWidth, frameHeight);
            glWriteFrame(mFrameTwo, mFrameOne, textureVertex, frameVertices);
        } else {
            shouldRelease = false;
            mFrameOne = FrameTexture.newInstance(frameWidth, frameHeight);
            glWriteFrame(getFreedomRender().getSourceFrame().getRenderTexture(), mFrameOne, textureVertex, FreedomRender.flipVertical(frameVertices.clone()));
        }
    }

    /**
     * Initialises the target's framebuffer and draws the source texture into it. textureVertex
     * fills the argument slot that glDuel uses for positions, and frameVertices the slot it uses
     * for texture coordinates, with frameVertices.length / 2 vertices. The source is released
     * afterwards only when shouldRelease is set, which keeps the render's source frame alive.
     */
    private void glWriteFrame(FrameTexture frameSource, FrameTexture frameTarget, float[] textureVertex, float[] frameVertices) {
        frameTarget.glInit();
        getFreedomRender().getCopyPass().drawArrays(frameTarget.getFrameBufferId(), frameSource.getTextureId(), 1.0f, frameTarget.getViewPort(), MyGl.createFloatBuffer(textureVertex), MyGl.createFloatBuffer(frameVertices), frameVertices.length / 2);
        if (shouldRelease) {
            frameSource.glRelease();
        }

    }

    /**
     * Picks the frame that holds the latest stretch result. Frame one wins when its texture is
     * live, frame two when its framebuffer is live, and otherwise the render's unstretched source
     * texture is used.
     */
    public int getInputTexture() {
        //如果undoRedoQuene里面，返回帧
        if (mFrameOne != null && mFrameOne.getTextureId() != -1) {
            return mFrameOne.getTextureId();
        } else if (mFrameTwo != null && mFrameTwo.getFrameBufferId() != -1) {
            return mFrameTwo.getTextureId();
        } else {
            return getFreedomRender().getSourceFrame().getRenderTexture().getTextureId();
        }
    }

    /**
     * Does the same replay as restore() but draws each record at its saved width and height,
     * without fitting it to the render size.
     */
    private void restoreStatus() {
        getFreedomRender().postRunnable(new Runnable() {
            @Override
            public void run() {
                if (mFrameOne != null) {
                    mFrameOne.glRelease();
                }
                if (mFrameTwo != null) {
                    mFrameTwo.glRelease();
                }
                DoubleFrameBuffer.drawTexture(getFreedomRender().getCopyPass(), getFreedomRender().getSourceFrame().getRenderTexture(), getFreedomRender().getFilterFrameSource().getRenderTexture());
                for (Stretch everyStretch : mRedoUndoProxy.getUndoStack()) {
                    glUpdateTextureFrame(everyStretch.width, everyStretch.height, everyStretch.textureVertex, everyStretch.frameVertices);
                }
                if (!mRedoUndoProxy.getUndoStack().empty()) {
                    Stretch peekStretch = mRedoUndoProxy.getUndoStack().peek();
                    mTextureVertex = FreedomRender.toNormalized(peekStretch.textureVertex.clone());
                    mPosVertex = peekStretch.posVertex;
                }
            }
        });
    }

    public void undo() {
        // With an unsaved move pending, nothing is popped; the replay below just discards the move
        // and returns to the last saved record.
        if (!hasPosChanged) {
            mRedoUndoProxy.undo();
        }
        hasPosChanged = false;
        restoreStatus();
    }

    public void redo() {
        hasPosChanged = false;
        // Only the top record after redo is drawn, onto the frames as they already are, instead of
        // replaying the whole stack.
        mRedoUndoProxy.redo();
        getFreedomRender().postRunnable(new Runnable() {
            @Override
            public void run() {
                Stretch peekStretch = mRedoUndoProxy.peek();
                glUpdateTextureFrame(peekStretch.width, peekStretch.height, peekStretch.textureVertex, peekStretch.frameVertices);
                mTextureVertex = FreedomRender.toNormalized(peekStretch.textureVertex.clone());
                mPosVertex = peekStretch.posVertex;
            }
        });
    }

    /**
     * Frees both stretch frames. The undo stack is kept, so restore() can rebuild them.
     */
    public void glRelease() {
        if (mFrameOne != null) {
            mFrameOne.glRelease();
        }
        if (mFrameTwo != null) {
            mFrameTwo.glRelease();
        }
    }

    public int getViewWidth() {
        return mViewWidth;
    }

    public void setViewWidth(int viewWidth) {
        mViewWidth = viewWidth;
    }

    public int getViewHeight() {
        return mViewHeight;
    }

    public void setViewHeight(int viewHeight) {
        mViewHeight = viewHeight;
    }

    public UndoStack<Stretch> getRedoUndoProxy() {
        return mRedoUndoProxy;
    }

    /**
     * One saved stretch step: the frame size it was drawn at, the two vertex arrays passed to
     * glUpdateTextureFrame, and the position vertices in content coordinates that become
     * mPosVertex again on restore.
     */
    public static class Stretch implements Parcelable {
        // 这个是外部container的宽度和高度
        float width;
        float height;
        float[] frameVertices;
        float[] textureVertex;
        // 这个是相对container 的容易的坐标
        float[] posVertex;

        public Stretch(float frameWidth, float frameHeight, float[] frameVertices, float[] textureVertices, float[] posVertexInContent) {
            width = frameWidth;
            height = frameHeight;
            this.frameVertices = frameVertices;
            textureVertex = textureVertices;
            posVertex = posVertexInContent;
        }

        public float getWidth() {
            return width;
        }

        public float getHeight() {
            return height;
        }

        public float[] getPosVertex() {
            return posVertex;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order here must match the read order in Stretch(Parcel): width, height,
            // frameVertices, textureVertex, posVertex.
            dest.writeFloat(this.width);
            dest.writeFloat(this.height);
            dest.writeFloatArray(this.frameVertices);
            dest.writeFloatArray(this.textureVertex);
            dest.writeFloatArray(this.posVertex);
        }

        protected Stretch(Parcel in) {
            this.width = in.readFloat();
            this.height = in.readFloat();
            this.frameVertices = in.createFloatArray();
            this.textureVertex = in.createFloatArray();
            this.posVertex = in.createFloatArray();
        }

        public static final Creator<Stretch> CREATOR = new Creator<Stretch>() {
            @Override
            public Stretch createFromParcel(Parcel source) {
                return new Stretch(source);
            }

            @Override
            public Stretch[] newArray(int size) {
                return new Stretch[size];
            }
        };
    }

    /**
     * Crops the filtered image to the stretch bounds and makes that crop the new image size. The
     * crop is drawn into a temporary frame first, so it is already copied out when the source and
     * filter frames are resized, and it is then copied back full-screen and freed.
     */
    public void save(final int frameWidth, final int frameHeight) {
        getFreedomRender().postRunnable(new Runnable() {
            @Override
            public void run() {
                // Takes the first two and last two of the eight position vertices and maps them
                // from clip space [-1, 1] to texture space [0, 1] using (v + 1) / 2. For example,
                // -1 becomes 0 and 0.5 becomes 0.75, so only that region of the filter frame is
                // sampled.
                float[] posVertex2 = new float[]{(mPosVertex[0] + 1) / 2, (mPosVertex[1] + 1) / 2, (mPosVertex[2] + 1) / 2, (mPosVertex[3] + 1) / 2, (mPosVertex[12] + 1) / 2, (mPosVertex[13] + 1) / 2, (mPosVertex[14] + 1) / 2, (mPosVertex[15] + 1) / 2};
                FrameTexture tmp = FrameTexture.newInstance(frameWidth, frameHeight);
                tmp.glInit();
                getFreedomRender().getCopyPass().drawArrays(tmp.getFrameBufferId(), getFreedomRender().getFilterFrameSource().getRenderTexture().getTextureId(), 1.0f, tmp.getViewPort(), MyGl.createFloatBuffer(MyGl.fullScreenVertices), MyGl.createFloatBuffer(posVertex2), posVertex2.length / 2);
                getFreedomRender().getSourceFrame().resize(frameWidth, frameHeight);
                getFreedomRender().getFilterFrameSource().resize(frameWidth, frameHeight);
                getFreedomRender().getCopyPass().drawArrays(getFreedomRender().getFilterFrameSource().getRenderTexture().getFrameBufferId(), tmp.getTextureId(), 1.0f, getFreedomRender().getFilterFrameSource().getRenderTexture().getViewPort(), MyGl.createFloatBuffer(MyGl.fullScreenVertices), MyGl.createFloatBuffer(MyGl.standardTexCoords), MyGl.standardTexCoords.length / 2);
                tmp.glRelease();
            }
        });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the view size and the undo stack, in the order the Parcel constructor reads
        // them.
        dest.writeInt(this.mViewWidth);
        dest.writeInt(this.mViewHeight);
        dest.writeTypedList(mRedoUndoProxy.getUndoStack());
    }
}
