/*
 * Warps faces by drawing, for each face index, a face mesh with drawArrays and a smile mesh with
 * indexed drawElements, ping-ponging between two private frame textures, then copying the final
 * result into the caller's buffer. The set methods upsert per-index positions (converted to clip
 * space) and texture coordinates (flipped vertically), and the position setters request a redraw.
 * setIndexData supplies per-face triangle indices, which become direct IntBuffers. glDuel runs on
 * the GL thread and loops over the face indices 0 up to setFaceCount's value. Vertex lists, index
 * arrays and the face count go into a Parcel; the renderer, textures, buffers and undo stack do
 * not.
 */
package cn.beltevo.slamtexture.waaaaahhh.event;

import android.os.Parcel;
import android.os.Parcelable;

import cn.beltevo.slamtexture.render.DoubleFrameBuffer;
import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.render.gl.FreedomRender;
import cn.beltevo.slamtexture.waaaaahhh.entity.FrameTexture;
import cn.beltevo.slamtexture.waaaaahhh.event.model.FaceLiteVertexProxy;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoRedoBase;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoStack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

public class FaceLiteEvent implements Parcelable, GlQueneEvent {
    /**
     * Undo/redo history of FaceLiteLevel values; it is transient and not parceled, so an instance
     * rebuilt from a Parcel starts with an empty history.
     */
    private final transient UndoStack<FaceLiteLevel> mRedoUndoProxy = new UndoStack<>(false, null);
    /**
     * Set by the constructor or setFreedomRender; an instance created from a Parcel has none until
     * setFreedomRender is called, yet glDuel and the PV setters dereference it.
     */
    private transient FreedomRender mFreedomRender;
    /**
     * glDuel draws face indices 0 to mFaceCount-1 only; vertex entries whose index lies outside
     * that range are kept but never drawn.
     */
    private int mFaceCount;

    public static final Creator<FaceLiteEvent> CREATOR = new Creator<FaceLiteEvent>() {
        @Override
        public FaceLiteEvent createFromParcel(Parcel in) {
            return new FaceLiteEvent(in);
        }

        @Override
        public FaceLiteEvent[] newArray(int size) {
            return new FaceLiteEvent[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes: smile list, face list, index arrays, face
     * count. The index buffers stay empty here and are rebuilt by glDuel on first use.
     */
    protected FaceLiteEvent(Parcel in) {
        in.readList(mSmileVertexList, FaceLiteVertexProxy.class.getClassLoader());
        in.readList(mFaceVertexList, FaceLiteVertexProxy.class.getClassLoader());
        in.readList(mIndexDataList, int[].class.getClassLoader());
        this.mFaceCount = in.readInt();
    }

    public void setFaceCount(int count) {
        mFaceCount = count;
    }

    public void setIndexData(List<int[]> indexData) {
        // Ignores null, and ignores every call once index data is present, so the first non-empty
        // list is kept; an empty list is stored, but a later call can still replace it.
        if (indexData == null || mIndexDataList.size()> 0) return;

        mIndexDataList = indexData;
        initIndexBufferData();
    }

    private void initIndexBufferData() {
        if (mIndexDataList != null) {
            mIndexBufferList.clear();
            for (int i = 0; i < mIndexDataList.size(); i++) {
                // Each int takes 4 bytes in a native-order direct buffer, e.g. 300 indices give a
                // 1200-byte buffer; buffer i lines up with array i, and drawElements later pairs
                // both with face i.
                mIndexBufferList.add(ByteBuffer.allocateDirect(mIndexDataList.get(i).length * 4).order(ByteOrder.nativeOrder()).asIntBuffer().put(mIndexDataList.get(i)));
                // put leaves the position at the end, so it is rewound for GL to read from the
                // start.
                mIndexBufferList.get(i).position(0);
            }
        }
    }

    @Override
    public GlQueneEvent newCopy() {
        // The copy shares only the renderer; its vertex data, index data, face count and undo
        // history start empty.
        return new FaceLiteEvent(mFreedomRender);
    }

    public FaceLiteEvent(FreedomRender freedomRender) {
        this.mFreedomRender = freedomRender;
    }

    @Override
    public void setFreedomRender(FreedomRender mFreedomRender) {
        this.mFreedomRender = mFreedomRender;
    }

    @Override
    public FreedomRender getFreedomRender() {
        return mFreedomRender;
    }

    public void glRelease() {
        // Releases both ping-pong textures; glDuel recreates any texture whose reference is null
        // or whose frame buffer id is -1.
        if (mFrameTextureOne != null) mFrameTextureOne.glRelease();
        if (mFrameTextureTwo != null) mFrameTextureTwo.glRelease();
    }

    // Identity mapping: the points are used as given.
    private float[] transTexturePoint(float[] points) {
        return points;
    }

    private int frameTextureIndex;
    private transient FrameTexture mFrameTextureOne, mFrameTextureTwo;

    @Override
    public void glDuel(DoubleFrameBuffer buffer) {
        // With no vertex data at all, the buffer is left untouched and no textures are allocated.
        if (mFaceVertexList.size() == 0 && mSmileVertexList.size() == 0) return;
        int[] inputAndOutputId;
        // Covers instances built from a Parcel, whose transient index buffers were never built.
        if (mIndexBufferList.size() == 0) {
            initIndexBufferData();
        }

        // Both textures take the renderer's render size when created and are reused afterwards
        // while their frame buffer id is valid.
        if (mFrameTextureOne == null || mFrameTextureOne.getFrameBufferId() == -1) {
            mFrameTextureOne = FrameTexture.newInstance(mFreedomRender.getRenderWidth(), mFreedomRender.getRenderHeight());
            mFrameTextureOne.glInit();
        }

        if (mFrameTextureTwo == null || mFrameTextureTwo.getFrameBufferId() == -1) {
            mFrameTextureTwo = FrameTexture.newInstance(mFreedomRender.getRenderWidth(), mFreedomRender.getRenderHeight());
            mFrameTextureTwo.glInit();
        }

        // Each face index gets its own lookup; when several entries share an index, the last one
        // in the list wins because the inner loops do not break.
        for (int j = 0; j < mFaceCount; j++) {

            FloatBuffer smileTexturePVBuffer = null, smileTextureUVBuffer = null;
            FloatBuffer faceTexturePVBuffer = null, faceTextureUVBuffer = null;
            float[] faceTexturePV = null;
            for (int i = 0; i < mFaceVertexList.size(); i++) {
                if (mFaceVertexList.get(i).vertexIndex == j) {
                    faceTexturePV = transTexturePoint(mFaceVertexList.get(i).vertices);
                    float[] faceTextureUV = transTexturePoint(mFaceVertexList.get(i).uvs);
                    faceTexturePVBuffer = MyGl.createFloatBuffer(faceTexturePV);
                    faceTextureUVBuffer = MyGl.createFloatBuffer(faceTextureUV);
                }
            }
            for (int i = 0; i < mSmileVertexList.size(); i++) {
                if (mSmileVertexList.get(i).vertexIndex == j) {
                    float[] smileTexturePV = transTexturePoint(mSmileVertexList.get(i).vertices);
                    float[] smileTextureUV = transTexturePoint(mSmileVertexList.get(i).uvs);
                    smileTexturePVBuffer = MyGl.createFloatBuffer(smileTexturePV);
                    smileTextureUVBuffer = MyGl.createFloatBuffer(smileTextureUV);
                }
            }
            // Face meshes are unindexed 2D points, so a 12-float array draws 6 vertices. Each draw
            // asks for a new input/output pair, reading the previous pass's output and writing the
            // other texture; when both meshes exist, the smile pass draws on top of the face pass.
            if (faceTexturePVBuffer != null && smileTexturePVBuffer == null) {
                inputAndOutputId = getInputOutputFrameId();
                getFreedomRender().getMeshRenderer().drawArrays(inputAndOutputId[1], inputAndOutputId[0], 1.0f, buffer.getRenderTexture().getViewPort(), faceTexturePVBuffer, faceTextureUVBuffer, faceTexturePV.length / 2);
            } else if (faceTexturePVBuffer == null && smileTexturePVBuffer != null) {
                inputAndOutputId = getInputOutputFrameId();
                // The count is the length of index array j and the indices come from buffer j, so
                // index data must exist for every face index that has a smile entry.
                getFreedomRender().getMeshRenderer().drawElements(inputAndOutputId[1], inputAndOutputId[0], 1.0f, buffer.getRenderTexture().getViewPort(), smileTexturePVBuffer, smileTextureUVBuffer, mIndexDataList.get(j).length, mIndexBufferList.get(j));
            } else if (faceTexturePVBuffer != null && smileTexturePVBuffer != null) {
                inputAndOutputId = getInputOutputFrameId();
                getFreedomRender().getMeshRenderer().drawArrays(inputAndOutputId[1], inputAndOutputId[0], 1.0f, buffer.getRenderTexture().getViewPort(), faceTexturePVBuffer, faceTextureUVBuffer, faceTexturePV.length / 2);
                inputAndOutputId = getInputOutputFrameId();
                getFreedomRender().getMeshRenderer().drawElements(inputAndOutputId[1], inputAndOutputId[0], 1.0f, buffer.getRenderTexture().getViewPort(), smileTexturePVBuffer, smileTextureUVBuffer, mIndexDataList.get(j).length, mIndexBufferList.get(j));
            }

        }
        // One more advance returns the texture written last as its input, e.g. after one draw the
        // index is 1, so texture one is copied; with no draws at all, the source frame's texture
        // is copied unchanged.
        inputAndOutputId = getInputOutputFrameId();
        getFreedomRender().getCopyPass().draw(buffer.getRenderTexture().getFrameBufferId(), inputAndOutputId[0], MyGl.standardTexCoords, MyGl.fullScreenVertices, buffer.getRenderTexture().getViewPort());
        // Resets the ping-pong so the next glDuel starts again from the source frame.
        frameTextureIndex = 0;
    }

    // Ping-pongs between the two frame textures; the first pass reads from the source frame.
    private int[] getInputOutputFrameId() {
        int[] inputAndOutputId;
        // Trace: 0 gives source to one and moves to 1, 1 gives one to two and moves to 2, 2 gives
        // two to one and moves back to 1; element 0 is the input texture id, element 1 the output
        // frame buffer id.
        if (frameTextureIndex == 0) {
            frameTextureIndex = 1;
            inputAndOutputId = new int[]{getFreedomRender().getSourceFrame().getRenderTexture().getTextureId(), mFrameTextureOne.getFrameBufferId()};
        } else if (frameTextureIndex == 1) {
            frameTextureIndex = 2;
            inputAndOutputId = new int[]{mFrameTextureOne.getTextureId(), mFrameTextureTwo.getFrameBufferId()};
        } else {
            frameTextureIndex = 1;
            inputAndOutputId = new int[]{mFrameTextureTwo.getTextureId(), mFrameTextureOne.getFrameBufferId()};
        }
        return inputAndOutputId;
    }

    @Override
    public void restore() {

    }

    public void undoRedoRestore(FaceLiteLevel.MODE mode) {

    }

    @Override
    public UndoRedoBase getRedoUndoAnnouncer() {
        return mRedoUndoProxy;
    }

    public UndoStack<FaceLiteLevel> getRedoUndoProxy() {
        return mRedoUndoProxy;
    }

    /**
     * Returns whatever the stack yields; none of this event's vertex data is changed here.
     */
    public FaceLiteLevel redo() {
        return mRedoUndoProxy.redo();
    }

    public FaceLiteLevel undo() {
        return mRedoUndoProxy.undo();
    }

    /**
     * Records a level set by the face tool, so undo and redo have a step to return.
     */
    public void save(FaceLiteLevel level) {
        mRedoUndoProxy.push(level);
    }

    /**
     * Updates the first entry with this index, or appends a new one. The point is cloned so
     * flipVertical works on a copy of the caller's array, and unlike setFacePV no redraw is
     * requested.
     */
    public void setFaceTV(int indexId, float[] point) {
        boolean findOut = false;
        for (int i = 0; i < mFaceVertexList.size(); i++) {
            if (mFaceVertexList.get(i).vertexIndex == indexId) {
                FaceLiteVertexProxy vertexProxy = mFaceVertexList.get(i);
                vertexProxy.uvs = FreedomRender.flipVertical(point.clone());
                mFaceVertexList.set(i, vertexProxy);
                findOut = true;
                break;
            }
        }
        if (!findOut) {
            FaceLiteVertexProxy vertexProxy = new FaceLiteVertexProxy();
            vertexProxy.vertexIndex = indexId;
            vertexProxy.uvs = FreedomRender.flipVertical(point.clone());
            mFaceVertexList.add(vertexProxy);
        }
    }

    /**
     * Same upsert as setFaceTV, but for positions converted to clip space, followed by a redraw
     * request.
     */
    public void setFacePV(int indexId, float[] point) {
        boolean findOut = false;
        for (int i = 0; i < mFaceVertexList.size(); i++) {
            if (mFaceVertexList.get(i).vertexIndex == indexId) {
                FaceLiteVertexProxy vertexProxy = mFaceVertexList.get(i);
                vertexProxy.vertices = FreedomRender.toClipSpace(point.clone());
                mFaceVertexList.set(i, vertexProxy);
                findOut = true;
                break;
            }
        }
        if (!findOut) {
            FaceLiteVertexProxy vertexProxy = new FaceLiteVertexProxy();
            vertexProxy.vertexIndex = indexId;
            vertexProxy.vertices = FreedomRender.toClipSpace(point.clone());
            mFaceVertexList.add(vertexProxy);
        }
        getFreedomRender().requestRender();
    }

    /**
     * Same upsert for the smile mesh; a new entry also takes the triangle array for indexId from
     * the index data, which throws if setIndexData has not supplied an array at that index.
     */
    public void setSmileTV(int indexId, float[] point) {
        boolean findOut = false;
        for (int i = 0; i < mSmileVertexList.size(); i++) {
            if (mSmileVertexList.get(i).vertexIndex == indexId) {
                FaceLiteVertexProxy vertexProxy = mSmileVertexList.get(i);
                vertexProxy.uvs = FreedomRender.flipVertical(point.clone());
                mSmileVertexList.set(i, vertexProxy);
                findOut = true;
                break;
            }
        }
        if (!findOut) {
            FaceLiteVertexProxy vertexProxy = new FaceLiteVertexProxy();
            vertexProxy.vertexIndex = indexId;
            vertexProxy.triangles = mIndexDataList.get(indexId);
            vertexProxy.uvs = FreedomRender.flipVertical(point.clone());
            mSmileVertexList.add(vertexProxy);
        }
    }


    /**
     * Positions for the smile mesh, upserted like setSmileTV, with the same index-data
     * precondition for new entries, followed by a redraw request.
     */
    public void setSmilePV(int indexId, float[] point) {
        boolean findOut = false;
        for (int i = 0; i < mSmileVertexList.size(); i++) {
            if (mSmileVertexList.get(i).vertexIndex == indexId) {
                FaceLiteVertexProxy vertexProxy = mSmileVertexList.get(i);
                vertexProxy.vertices = FreedomRender.toClipSpace(point.clone());
                mSmileVertexList.set(i, vertexProxy);
                findOut = true;
                break;
            }
        }
        if (!findOut) {
            FaceLiteVertexProxy vertexProxy = new FaceLiteVertexProxy();
            vertexProxy.vertexIndex = indexId;
            vertexProxy.triangles = mIndexDataList.get(indexId);
            vertexProxy.vertices = FreedomRender.toClipSpace(point.clone());
            mSmileVertexList.add(vertexProxy);
        }
        getFreedomRender().requestRender();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor, which reads these four values back in
        // sequence.
        dest.writeList(mSmileVertexList);
        dest.writeList(mFaceVertexList);
        dest.writeList(mIndexDataList);
        dest.writeInt(mFaceCount);
    }

    private final List<FaceLiteVertexProxy> mSmileVertexList = new ArrayList<>();
    private final List<FaceLiteVertexProxy> mFaceVertexList = new ArrayList<>();
    private transient List<IntBuffer> mIndexBufferList = new ArrayList<>();
    private List<int[]> mIndexDataList = new ArrayList<>();
}
