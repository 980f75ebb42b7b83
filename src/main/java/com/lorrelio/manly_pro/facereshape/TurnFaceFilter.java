/*
 * Reshapes detected faces by warping a mesh built from each face's points. loadFaces stores the
 * faces, builds one unadjusted MeshTransform per face from the shared index table, and resets
 * per-face slider levels keyed by each face's position in the list. Each setter writes one level
 * for the face chosen by setIndex; most then call update. update rebuilds that face's mesh, runs
 * adjustShape (jaw, global pairs, eyes) and then adjustLandmarks (nose, mouth), stores the result
 * in shapes and hands it to the listener. loadFaces must run before any setter, and setListener
 * must run before any setter that calls update.
 */
package com.lorrelio.manly_pro.facereshape;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TurnFaceFilter {

    private final String filterName = "ESImageTurnFaceFilter";

    /**
     * Positions into the five-element nose level list, used by adjustLandmarks to read entries 0
     * to 2; entries 3 and 4 are read with literal indices.
     */
    private final int ZERO_INDEX = 0;
    private final int ONE_INDEX = 1;
    private final int TWO_INDEX = 2;

    /**
     * Receives every mesh rebuilt by update. update calls it without a null check, so it must be
     * set before the first setter that calls update.
     */
    private com.lorrelio.manly_pro.facereshape.FaceListener listener;

    /**
     * One mesh per loaded face, in the same order as faces. loadFaces fills it, update replaces
     * the entry at index, and getShape reads it.
     */
    private java.util.List<com.lorrelio.manly_pro.facereshape.MeshTransform> shapes;

    /**
     * The list passed to loadFaces, held by reference rather than copied. The index field selects
     * the current face in it.
     */
    private java.util.List<com.lorrelio.manly_pro.facereshape.FaceInfo> faces;

    /**
     * Static, so every instance shares it. applyMode dispatches on it, and the starting value
     * INVALID matches none of its cases.
     */
    public static cn.beltevo.slamtexture.waaaaahhh.event.FaceLiteLevel.MODE mode = cn.beltevo.slamtexture.waaaaahhh.event.FaceLiteLevel.MODE.INVALID;

    /**
     * Per-face levels keyed by the face's position in faces. SparseArray.get returns null for an
     * absent key, and adjustShape skips a feature whose entry is null.
     */
    private android.util.SparseArray<java.lang.Float> globalLevel, noseWidth, jawWidth, mouthWidth, mouthHeight, mouthPosition, eyeSize, eyeHeight, eyeSpread, eyeTilt;

    /**
     * noseLevels maps each face to a five-element list written by setNoseBridge, setNoseSize,
     * setNoseBottom, setNosePosition and setNoseTip, at positions 0 to 4 in that order.
     */
    private android.util.SparseArray<java.util.List<java.lang.Float>> chinLevels, noseLevels;

    /**
     * Filled once by initIndices and passed unchanged to every MeshTransform.fromPoints call, in
     * loadFaces and in update.
     */
    public java.util.ArrayList<java.lang.Integer> indices;

    /**
     * The face that setters, update and getCurrentFace act on. loadFaces resets it to 0, and it is
     * never range-checked against faces.
     */
    private int index;

    /**
     * Sends one progress value to the nose setter chosen by the static mode, and that setter then
     * calls update. Any mode without a case here, including the initial INVALID, does nothing.
     */
    public void applyMode(float prog) {
        switch (mode) {
            case NOSE_BRIDGE:
                setNoseBridge(prog);
                break;
            case NOSE_BOTTOM:
                setNoseBottom(prog);
                break;
            case NOSE_POSITION:
                setNosePosition(prog);
                break;
            case NOSE_SIZE:
                setNoseSize(prog);
                break;
            case NOSE_TIP:
                setNoseTip(prog);
                break;
        }
    }

    /**
     * initLists must run first, because initIndices clears and fills the indices list that it
     * creates.
     */
    public TurnFaceFilter() {
        initLists();
        initIndices();
    }

    /**
     * faces starts out empty rather than null. Calling update before loadFaces therefore fails in
     * faces.get(0) with an IndexOutOfBoundsException.
     */
    private void initLists() {
        faces = new java.util.ArrayList<>();
        shapes = new java.util.ArrayList<>();
        globalLevel = new android.util.SparseArray<>();
        noseWidth = new android.util.SparseArray<>();
        jawWidth = new android.util.SparseArray<>();
        mouthWidth = new android.util.SparseArray<>();
        mouthHeight = new android.util.SparseArray<>();
        mouthPosition = new android.util.SparseArray<>();
        eyeSize = new android.util.SparseArray<>();
        eyeHeight = new android.util.SparseArray<>();
        eyeSpread = new android.util.SparseArray<>();
        eyeTilt = new android.util.SparseArray<>();
        chinLevels = new android.util.SparseArray<>();
        noseLevels = new android.util.SparseArray<>();
        indices = new java.util.ArrayList<>();
    }

    /**
     * Copies the fixed table into indices so that every mesh is built from the same vertex index
     * order.
     */
    private void initIndices() {
        int tempIndices[] = {68, 75, 0, 17, 0, 68, 18, 17, 68, 18, 68, 19, 20, 19, 69, 68, 19, 69, 20, 21, 69, 21, 69, 22, 22,
                69, 23, 23, 69, 24, 70, 69, 24, 70, 25, 24, 26, 25, 70, 16, 26, 70, 16, 70, 71, 0, 1, 75, 2, 75, 1, 2,
                75, 91, 91, 75, 76, 2, 3, 91, 76, 92, 91, 92, 3, 91, 3, 4, 92, 81, 4, 80, 5, 4, 92, 5, 92, 93, 5, 4, 81,
                74, 92, 76, 74, 92, 93, 94, 74, 93, 5, 94, 93, 5, 6, 94, 6, 7, 94, 7, 95, 94, 74, 95, 94, 81, 82, 59, 5,
                82, 81, 5, 6, 82, 6, 83, 82, 6, 83, 7, 96, 95, 74, 74, 96, 73, 83, 7, 84, 7, 8, 84, 7, 8, 95, 95, 8, 96,
                97, 8, 96, 97, 73, 96, 9, 8, 97, 9, 8, 84, 83, 82, 59, 58, 83, 59, 57, 83, 58, 57, 83, 84, 85, 9, 84,
                57, 85, 84, 57, 56, 85, 85, 55, 56, 85, 55, 86, 55, 87, 86, 85, 9, 10, 85, 86, 10, 86, 11, 10, 86, 87,
                11, 12, 87, 11, 12, 87, 88, 9, 98, 97, 9, 10, 98, 98, 11, 10, 99, 98, 11, 100, 99, 11, 12, 100, 11, 100,
                12, 13, 16, 15, 71, 71, 15, 14, 14, 101, 13, 71, 101, 14, 77, 101, 71, 100, 101, 13, 100, 77, 101, 100,
                72, 77, 100, 99, 72, 99, 98, 72, 72, 98, 97, 72, 97, 73, 0, 17, 102, 18, 102, 17, 18, 102, 103, 18, 19,
                103, 103, 19, 104, 20, 104, 19, 20, 105, 104, 20, 105, 21, 21, 105, 106, 114, 23, 22, 114, 115, 23, 115,
                23, 24, 115, 116, 24, 24, 116, 25, 25, 116, 117, 26, 117, 25, 16, 26, 117, 16, 15, 117, 102, 0, 1, 15,
                117, 118, 102, 108, 1, 14, 15, 118, 2, 108, 1, 2, 108, 109, 119, 14, 118, 122, 108, 102, 122, 108, 128,
                108, 128, 129, 108, 109, 129, 109, 130, 129, 109, 130, 110, 131, 130, 110, 131, 111, 110, 131, 127, 111,
                106, 126, 125, 105, 125, 106, 124, 125, 105, 124, 104, 105, 124, 123, 104, 104, 123, 103, 122, 123, 103,
                122, 102, 103, 113, 133, 132, 121, 132, 141, 120, 140, 141, 121, 120, 141, 120, 140, 139, 120, 139, 119,
                119, 139, 138, 138, 119, 118, 118, 117, 137, 117, 116, 137, 136, 116, 137, 115, 135, 136, 115, 116, 136,
                114, 135, 134, 114, 115, 135, 114, 133, 113, 134, 133, 114, 138, 118, 137, 122, 124, 123, 122, 128, 129,
                122, 124, 129, 127, 126, 125, 131, 127, 130, 127, 130, 125, 124, 130, 129, 124, 125, 130, 134, 133, 132,
                140, 132, 141, 134, 140, 132, 135, 140, 139, 134, 135, 140, 137, 139, 138, 136, 135, 137, 135, 139, 137,
                142, 21, 22, 142, 22, 143, 126, 106, 144, 127, 126, 144, 111, 127, 144, 142, 21, 106, 113, 22, 143, 113,
                114, 22, 145, 113, 143, 145, 113, 132, 145, 121, 132, 142, 106, 144, 27, 142, 143, 142, 27, 146, 27,
                147, 143, 142, 146, 144, 145, 147, 143, 27, 29, 146, 27, 147, 29, 150, 29, 146, 163, 111, 144, 163, 144,
                146, 163, 150, 146, 151, 147, 29, 145, 164, 121, 145, 164, 147, 151, 164, 147, 163, 111, 110, 167, 163,
                110, 167, 109, 110, 2, 165, 109, 167, 165, 109, 167, 165, 171, 165, 78, 171, 2, 3, 165, 3, 78, 165, 78,
                3, 79, 80, 4, 79, 3, 4, 79, 12, 89, 88, 12, 89, 13, 89, 90, 13, 78, 171, 79, 167, 171, 154, 163, 167,
                154, 171, 154, 79, 156, 154, 79, 121, 120, 164, 168, 164, 120, 168, 120, 119, 168, 166, 119, 119, 166,
                14, 14, 166, 13, 166, 90, 13, 168, 164, 155, 168, 155, 172, 168, 166, 172, 166, 90, 172, 89, 90, 172,
                172, 89, 155, 162, 89, 155, 35, 162, 155, 35, 162, 161, 156, 154, 31, 157, 156, 31, 158, 33, 159, 160,
                33, 159, 156, 49, 157, 162, 53, 161, 158, 49, 157, 158, 50, 49, 158, 50, 159, 51, 50, 159, 51, 52, 159,
                160, 52, 159, 160, 53, 161, 160, 53, 52, 163, 173, 154, 174, 164, 155, 163, 177, 150, 150, 177, 29, 177,
                29, 178, 179, 178, 29, 151, 179, 29, 179, 164, 151, 163, 173, 177, 179, 164, 174, 173, 175, 177, 152,
                177, 175, 152, 30, 177, 30, 177, 178, 30, 179, 178, 30, 179, 153, 179, 176, 153, 179, 176, 174, 35, 174,
                155, 173, 154, 31, 32, 158, 31, 158, 157, 31, 32, 158, 33, 32, 33, 180, 182, 33, 180, 182, 33, 181, 34,
                181, 33, 160, 33, 34, 160, 35, 161, 35, 160, 34, 176, 181, 34, 174, 176, 34, 35, 174, 34, 32, 173, 31,
                32, 173, 175, 32, 175, 180, 152, 175, 180, 152, 182, 180, 152, 30, 182, 182, 30, 153, 182, 181, 153,
                176, 181, 153, 156, 49, 79, 162, 53, 89, 88, 89, 54, 88, 87, 54, 63, 51, 52, 51, 62, 63, 51, 62, 61, 51,
                50, 61, 50, 49, 61, 49, 61, 60, 48, 49, 60, 48, 49, 79, 48, 79, 80, 81, 48, 80, 48, 60, 59, 59, 60, 67,
                58, 67, 59, 58, 67, 66, 57, 58, 66, 57, 56, 66, 65, 56, 66, 65, 55, 56, 64, 53, 54, 89, 53, 54, 64, 55,
                54, 87, 55, 54, 63, 53, 52, 64, 53, 63, 64, 65, 55, 60, 61, 67, 63, 65, 64, 63, 65, 62, 62, 67, 61, 62,
                67, 66, 62, 65, 66, 48, 81, 59};
        // Clearing first means a repeated call replaces the contents instead of appending a second
        // copy.
        indices.clear();
        for (int i : tempIndices) {
            indices.add(i);
        }
    }

    /**
     * Zeroes these seven maps and clears eye height, spread, tilt and the nose levels. Eye height,
     * spread and tilt stay absent and are skipped by adjustShape until set. adjustLandmarks unboxes
     * the mouth values without a null check, so they must be stored here.
     */
    private void resetLevels() {
        // Only keys 0 to faces.size()-1 are written. Entries left from an earlier, longer face
        // list stay in the maps.
        if (faces != null) {
            for (int i = 0; i < faces.size(); i++) {
                globalLevel.put(i, 0.0f);
                noseWidth.put(i, 0.0f);
                jawWidth.put(i, 0.0f);
                mouthWidth.put(i, 0.0f);
                mouthHeight.put(i, 0.0f);
                mouthPosition.put(i, 0.0f);
                eyeSize.put(i, 0.0f);
                eyeHeight.remove(i);
                eyeSpread.remove(i);
                eyeTilt.remove(i);
                noseLevels.remove(i);
            }
        }
    }

    /**
     * Replaces the face set and discards every previous mesh and level. The steps run in order:
     * the faces are stored, the shared image size is set, the levels are reset over the new face
     * count, and then one fresh mesh is built per face.
     */
    public void loadFaces(java.util.ArrayList<com.lorrelio.manly_pro.facereshape.FaceInfo> features, com.lorrelio.manly_pro.facereshape.ImageSize textureSize) {
        // resetLevels loops over faces.size(), so this assignment must come before it.
        faces = features;
        index = 0;
        // The static size is shared by all instances. Eye tilt, transformVertex, the warps and the
        // mouth projection use it to turn mesh coordinates into pixels.
        com.lorrelio.manly_pro.facereshape.FilterConfig.imageSize = textureSize;
        resetLevels();
        shapes.clear();
        // These meshes are unadjusted. getShape returns them as built until update runs for that
        // face.
        for (int i = 0; i < features.size(); i++) {
            com.lorrelio.manly_pro.facereshape.FaceInfo point3D = features.get(i);
            com.lorrelio.manly_pro.facereshape.MeshTransform shape = com.lorrelio.manly_pro.facereshape.MeshTransform
                    .fromPoints(point3D.getSize(), point3D.getSize(), indices);
            shapes.add(shape);
        }
    }

    /**
     * There is no bounds check. An index outside faces makes the next update or getCurrentFace
     * throw from List.get.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Stores the value without calling update.
     */
    public void setNoseWidth(float val) {
        noseWidth.put(index, val);
    }

    /**
     * SparseArray.get returns null for a key never stored, and unboxing that null throws a
     * NullPointerException.
     */
    public float getNoseWidth(int index) {
        return noseWidth.get(index);
    }

    /**
     * The parameter is boxed, so passing null stores null, and adjustShape then skips the jaw step
     * for this face. setGlobalLevel and setEyeSize behave the same way.
     */
    public void setJawWidth(java.lang.Float val) {
        jawWidth.put(index, val);
        update();
    }

    public void setGlobalLevel(java.lang.Float val) {
        globalLevel.put(index, val);
        update();
    }

    public void setEyeSize(java.lang.Float eyeSize) {
        this.eyeSize.put(index, eyeSize);
        update();
    }

    /**
     * The listener is stored and never replaced by this class. Only update calls it.
     */
    public void setListener(com.lorrelio.manly_pro.facereshape.FaceListener listener) {
        this.listener = listener;
    }

    public void update() { // rebuilds the current face's mesh and runs both mesh filters on it
        // Each update starts from a mesh rebuilt from the face's points, so the levels act as
        // absolute settings. Setting the jaw width to .5 twice gives the same mesh as setting it
        // once.
        com.lorrelio.manly_pro.facereshape.FaceInfo point3D = faces.get(index);
        com.lorrelio.manly_pro.facereshape.MeshTransform shape = com.lorrelio.manly_pro.facereshape.MeshTransform
                .fromPoints(point3D.getSize(), point3D.getSize(), indices);
        // adjustLandmarks measures from vertices such as 27, 29, 39 and 42 after adjustShape may
        // have moved them, so swapping these two calls changes the result.
        shape = adjustShape(shape); // run filter 1
        shape = adjustLandmarks(shape); // run filter 2
        // shapes.set needs index to be below the number of meshes built by loadFaces.
        shapes.set(index, shape);
        listener.onMeshUpdated(false, shape, null); // notify the listener that the shape changed
    }

    /**
     * Builds the vertex pairs that pullPointPair draws together. Ranges pair their elements in
     * step, so addPairRanges(17, 21, 26, 22) yields (17,26), (18,25), (19,24), (20,23) and
     * (21,22). Some pairs appear twice, such as (48,54): once on its own and once as the first
     * pair of addPairRanges(48, 50, 54, 52). Such pairs are pulled twice in each pass.
     */
    public java.util.List<com.lorrelio.manly_pro.facereshape.IndexPair> buildPointPairs() {
        java.util.List<com.lorrelio.manly_pro.facereshape.IndexPair> points;
        points = new java.util.ArrayList<>();
        addPairRanges(17, 21, 26, 22, points);
        addPairRanges(0, 7, 16, 9, points);
        addPairRanges(102, 106, 117, 113, points);
        addPairRanges(122, 127, 137, 132, points);
        addPairRanges(128, 131, 138, 141, points);
        points.add(new com.lorrelio.manly_pro.facereshape.IndexPair(36, 45));
        points.add(new com.lorrelio.manly_pro.facereshape.IndexPair(41, 46));
        points.add(new com.lorrelio.manly_pro.facereshape.IndexPair(40, 47));
        points.add(new com.lorrelio.manly_pro.facereshape.IndexPair(39, 42));
        points.add(new com.lorrelio.manly_pro.facereshape.IndexPair(37, 44));
        points.add(new com.lorrelio.manly_pro.facereshape.IndexPair(38, 43));
        points.add(new com.lorrelio.manly_pro.facereshape.IndexPair(142, 143));
        points.add(new com.lorrelio.manly_pro.facereshape.IndexPair(144, 145));
        addPairRanges(108, 111, 118, 121, points);
        points.add(new com.lorrelio.manly_pro.facereshape.IndexPair(165, 166));
        points.add(new com.lorrelio.manly_pro.facereshape.IndexPair(167, 168));
        points.add(new com.lorrelio.manly_pro.facereshape.IndexPair(171, 172));
        points.add(new com.lorrelio.manly_pro.facereshape.IndexPair(154, 155));
        points.add(new com.lorrelio.manly_pro.facereshape.IndexPair(48, 54));
        points.add(new com.lorrelio.manly_pro.facereshape.IndexPair(60, 64));
        addPairRanges(156, 158, 162, 160, points);
        addPairRanges(48, 50, 54, 52, points);
        addPairRanges(60, 58, 64, 56, points);
        addPairRanges(78, 83, 90, 85, points);
        return points;
    }

    /**
     * Each range is walked upward when start is below stop and downward otherwise, and equal
     * bounds give a single element. Elements are paired by position, so the second range must be
     * at least as long as the first or get throws. Extra elements in the second range are ignored.
     * Example: (60, 58, 64, 56) gives 60,59,58 and 64 down to 56, so only (60,64), (59,63) and
     * (58,62) are added.
     */
    public void addPairRanges(int start1, int stop1, int start2, int stop2, java.util.List<com.lorrelio.manly_pro.facereshape.IndexPair> points) {
        java.util.List<java.lang.Integer> pointsFirst = new java.util.ArrayList<>();
        java.util.List<java.lang.Integer> pointsSecond = new java.util.ArrayList<>();
        if (start1 < stop1) {
            for (int i = start1; i <= stop1; i++) {
                pointsFirst.add(i);
            }
        } else {
            for (int i = start1; i >= stop1; i--) {
                pointsFirst.add(i);
            }
        }
        if (start2 < stop2) {
            for (int i = start2; i <= stop2; i++) {
                pointsSecond.add(i);
            }
        } else {
            for (int i = start2; i >= stop2; i--) {
                pointsSecond.add(i);
            }
        }
        for (int i = 0; i < pointsFirst.size(); i++) {
            points.add(new com.lorrelio.manly_pro.facereshape.IndexPair(pointsFirst.get(i), pointsSecond.get(i)));
        }
    }

    /**
     * Runs the jaw, global pair, eye size, eye height, eye spread and eye tilt steps in that
     * order, each only when its map holds an entry for index. It mutates the given shape and
     * returns it.
     */
    public com.lorrelio.manly_pro.facereshape.MeshTransform adjustShape(com.lorrelio.manly_pro.facereshape.MeshTransform shape) {
        float globalLevelValue, jawWidthValue;
        float eyeSizeValue, eyeHeightValue, eyeSpreadValue;

        // The jaw weights run .25, .5, .8 and 1.0 from vertex 2 to vertex 5, dip to .5 at vertex
        // 8, and mirror back to .25 at vertex 14. adjustPoint scales each move by that weight.
        if (jawWidth.get(index) != null) {
            jawWidthValue = jawWidth.get(index);
            adjustPoint(jawWidthValue, shape, 2, 0.25f);
            adjustPoint(jawWidthValue, shape, 3, 0.5f);
            adjustPoint(jawWidthValue, shape, 4, 0.8f);
            adjustPoint(jawWidthValue, shape, 5, 1.0f);
            adjustPoint(jawWidthValue, shape, 6, 0.8f);
            adjustPoint(jawWidthValue, shape, 7, 0.65f);
            adjustPoint(jawWidthValue, shape, 8, 0.5f);
            adjustPoint(jawWidthValue, shape, 9, 0.65f);
            adjustPoint(jawWidthValue, shape, 10, 0.8f);
            adjustPoint(jawWidthValue, shape, 11, 1.0f);
            adjustPoint(jawWidthValue, shape, 12, 0.8f);
            adjustPoint(jawWidthValue, shape, 13, 0.5f);
            adjustPoint(jawWidthValue, shape, 14, 0.25f);
        }

        // The pair list is applied twice. The second pass reads the positions left by the first,
        // so its weights come from the already shortened distances.
        if (globalLevel.get(index) != null) {
            globalLevelValue = globalLevel.get(index);
            java.util.List<com.lorrelio.manly_pro.facereshape.IndexPair> pointPairs = buildPointPairs();
            for (com.lorrelio.manly_pro.facereshape.IndexPair iPoint : pointPairs) {
                pullPointPair(globalLevelValue, shape, iPoint.first, iPoint.second);
            }
            for (com.lorrelio.manly_pro.facereshape.IndexPair iPoint : pointPairs) {
                pullPointPair(globalLevelValue, shape, iPoint.first, iPoint.second);
            }
        }
        // eyeRatio stays 0 when no eye size is stored, so eye height then works alone. Example:
        // eye size .6 gives eyeRatio .198.
        float eyeRatio = 0.0f;
        // Each pushPoint call rebuilds the vertex from its point field, which no code here writes,
        // and then assigns vertexPoint. Earlier moves of vertices 122 to 141, such as the global
        // pulls, are replaced here. The 1.1 factor gives vertices 122, 127, 132 and 137 ten
        // percent more movement than the others.
        if (eyeSize.get(index) != null) {
            eyeSizeValue = eyeSize.get(index);
            eyeRatio = 0.33f * eyeSizeValue;
            pushPoint(1.1f * eyeSizeValue, shape, 122, 102, 36);
            pushPoint(1.0f * eyeSizeValue, shape, 123, 103, 36);
            pushPoint(1.0f * eyeSizeValue, shape, 124, 104, 37);
            pushPoint(1.0f * eyeSizeValue, shape, 125, 105, 38);
            pushPoint(1.0f * eyeSizeValue, shape, 126, 106, 39);
            pushPoint(1.1f * eyeSizeValue, shape, 127, 107, 39);
            pushPoint(1.0f * eyeSizeValue, shape, 131, 111, 39);
            pushPoint(1.0f * eyeSizeValue, shape, 130, 110, 40);
            pushPoint(1.0f * eyeSizeValue, shape, 129, 109, 41);
            pushPoint(1.0f * eyeSizeValue, shape, 128, 108, 36);
            pushPoint(1.1f * eyeSizeValue, shape, 132, 112, 42);
            pushPoint(1.0f * eyeSizeValue, shape, 133, 113, 42);
            pushPoint(1.0f * eyeSizeValue, shape, 134, 114, 43);
            pushPoint(1.0f * eyeSizeValue, shape, 135, 115, 44);
            pushPoint(1.0f * eyeSizeValue, shape, 136, 116, 45);
            pushPoint(1.1f * eyeSizeValue, shape, 137, 117, 45);
            pushPoint(1.0f * eyeSizeValue, shape, 138, 118, 45);
            pushPoint(1.0f * eyeSizeValue, shape, 139, 119, 46);
            pushPoint(1.0f * eyeSizeValue, shape, 140, 120, 47);
            pushPoint(1.0f * eyeSizeValue, shape, 141, 121, 42);
        }
        Log.e("msc", "eyeSize = "+eyeRatio);
        // These pushes also start from the point field, so they replace the eye size result for
        // the eight vertices they touch. Adding eyeRatio keeps part of the eye size in them.
        // Example: eye size .6 and eye height .4 give eyeHeightValue .2, so vertex 124 gets .198 +
        // .2 = .398 instead of .6.
        if (eyeHeight.get(index) != null) {
            eyeHeightValue = .5f * eyeHeight.get(index);
            pushPoint(eyeRatio + .6f * eyeHeightValue, shape, 123, 103, 36);
            pushPoint(eyeRatio + 1.0f * eyeHeightValue, shape, 124, 104, 37);
            pushPoint(eyeRatio + .8f * eyeHeightValue, shape, 125, 105, 38);
            pushPoint(eyeRatio + .5f * eyeHeightValue, shape, 126, 106, 39);
            pushPoint(eyeRatio + .5f * eyeHeightValue, shape, 133, 113, 42);
            pushPoint(eyeRatio + .8f * eyeHeightValue, shape, 134, 114, 43);
            pushPoint(eyeRatio + 1.0f * eyeHeightValue, shape, 135, 115, 44);
            pushPoint(eyeRatio + .6f * eyeHeightValue, shape, 136, 116, 45);
        }

        // Shifts the whole ring 122 to 131 along the vector from 127 to 144, and the ring 132 to
        // 141 along the vector from 132 to 145. Each shift is .3 times the spread level, so a
        // level of 1 moves the ring 30 percent of that vector, and a negative level moves it the
        // other way.
        if (eyeSpread.get(index) != null) {
            eyeSpreadValue = .3f * eyeSpread.get(index);
            com.lorrelio.manly_pro.facereshape.MeshPoint3 d = shape.getVertex(144).vertexPoint;
            com.lorrelio.manly_pro.facereshape.MeshPoint3 dl = shape.getVertex(127).vertexPoint;
            com.lorrelio.manly_pro.facereshape.MeshPoint3 dp = shape.getVertex(145).vertexPoint;
            com.lorrelio.manly_pro.facereshape.MeshPoint3 dpl = shape.getVertex(132).vertexPoint;
            // The offsets are copied into floats before the loops because vertices 127 and 132 are
            // themselves translated inside those loops.
            float dx = d.x - dl.x;
            float dy = d.y - dl.y;
            float dbx = dp.x - dpl.x;
            float dby = dp.y - dpl.y;
            for (int i = 122; i <= 131; i++) {
                translatePoint(shape, i, dx * eyeSpreadValue, dy * eyeSpreadValue);
            }
            for (int i = 132; i <= 141; i++) {
                translatePoint(shape, i, dbx * eyeSpreadValue, dby * eyeSpreadValue);
            }
        }

        // Rotates each ring about the midpoint of its corner vertices by 8 degrees per tilt unit,
        // with the left ring using +8*tilt and the right ring -8*tilt. Example: tilt .5 turns the
        // rings 4 degrees in opposite directions. The work is done in pixels, so unequal image
        // width and height don't skew the rotation.
        if (eyeTilt.get(index) != null) {
            float tilt = eyeTilt.get(index);
            com.lorrelio.manly_pro.facereshape.MeshPoint3 leftOuter = shape.getVertex(122).vertexPoint;
            com.lorrelio.manly_pro.facereshape.MeshPoint3 leftInner = shape.getVertex(127).vertexPoint;
            com.lorrelio.manly_pro.facereshape.MeshPoint3 rightInner = shape.getVertex(132).vertexPoint;
            com.lorrelio.manly_pro.facereshape.MeshPoint3 rightOuter = shape.getVertex(137).vertexPoint;
            // lerp returns new points, so the two centers stay fixed while the loops move 122,
            // 127, 132 and 137.
            com.lorrelio.manly_pro.facereshape.MeshPoint3 leftMid = lerp(leftOuter, leftInner, 0.5f);
            com.lorrelio.manly_pro.facereshape.MeshPoint3 rightMid = lerp(rightInner, rightOuter, 0.5f);
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            // The order translate to the origin, rotate about (0,0), then translate back turns the
            // ring about the midpoint instead of the image corner.
            matrix.setTranslate(-leftMid.x * com.lorrelio.manly_pro.facereshape.FilterConfig.imageSize.width,
                    -leftMid.y * com.lorrelio.manly_pro.facereshape.FilterConfig.imageSize.height);
            matrix.postRotate(8 * tilt, 0.0f, 0.0f);
            matrix.postTranslate(leftMid.x * com.lorrelio.manly_pro.facereshape.FilterConfig.imageSize.width,
                    leftMid.y * com.lorrelio.manly_pro.facereshape.FilterConfig.imageSize.height);
            for (int i = 122; i <= 131; i++) {
                transformVertex(shape, matrix, i);
            }

            matrix = new android.graphics.Matrix();
            matrix.setTranslate(-rightMid.x * com.lorrelio.manly_pro.facereshape.FilterConfig.imageSize.width,
                    -rightMid.y * com.lorrelio.manly_pro.facereshape.FilterConfig.imageSize.height);
            matrix.postRotate(-8 * tilt, 0.0f, 0.0f);
            matrix.postTranslate(rightMid.x * com.lorrelio.manly_pro.facereshape.FilterConfig.imageSize.width,
                    rightMid.y * com.lorrelio.manly_pro.facereshape.FilterConfig.imageSize.height);
            for (int i = 132; i <= 141; i++) {
                transformVertex(shape, matrix, i);
            }
        }
        return shape;
    }

    /**
     * Scales a copy of the vertex to pixels, maps it through the matrix and divides back into mesh
     * units. The copy comes from getPoint, so the scaling doesn't touch the mesh before the result
     * is written. z is reset to 0.
     */
    private void transformVertex(com.lorrelio.manly_pro.facereshape.MeshTransform shape, Matrix matrix, int index) {
        com.lorrelio.manly_pro.facereshape.MeshVertex vertex = shape.getVertex(index);
        MeshPoint3 point = getPoint(shape, index);
        point.x *= com.lorrelio.manly_pro.facereshape.FilterConfig.imageSize.width;
        point.y *= com.lorrelio.manly_pro.facereshape.FilterConfig.imageSize.height;
        float[] pnts = {point.x, point.y};
        matrix.mapPoints(pnts);
        vertex.vertexPoint.x = pnts[0] / com.lorrelio.manly_pro.facereshape.FilterConfig.imageSize.width;
        vertex.vertexPoint.y = pnts[1] / com.lorrelio.manly_pro.facereshape.FilterConfig.imageSize.height;
        vertex.vertexPoint.z = 0.0f;
        shape.setVertex(index, vertex);
    }

    /**
     * Moves a jaw point toward point 29, scaled by the jaw proportions of its side.
     */
    public void adjustPoint(float level, com.lorrelio.manly_pro.facereshape.MeshTransform meshTransform, int index, final float ratio) {
        // The reference vertices are read on every call. Calls made after vertex 4 or 12 has been
        // moved therefore measure from the moved position, so the order of the calls in
        // adjustShape affects the result.
        com.lorrelio.manly_pro.facereshape.MeshVertex vertex4 = meshTransform.getVertex(4);
        com.lorrelio.manly_pro.facereshape.MeshVertex vertex80 = meshTransform.getVertex(80);
        com.lorrelio.manly_pro.facereshape.MeshVertex vertex12 = meshTransform.getVertex(12);
        com.lorrelio.manly_pro.facereshape.MeshVertex vertex88 = meshTransform.getVertex(88);
        com.lorrelio.manly_pro.facereshape.MeshVertex vertex29 = meshTransform.getVertex(29);
        com.lorrelio.manly_pro.facereshape.MeshVertex vertexFirst;
        vertexFirst = meshTransform.getVertex(index);
        // ratio1 compares the distance from 4 to 80 with the distance from 4 to 29, and ratio2
        // does the same for 12, 88 and 29, each scaled by .2. Example: distances .05 and .25 give
        // .04, and level 1 with ratio .5 then moves the point 2 percent of the way to vertex 29.
        float dx1 = this.distance(vertex4.vertexPoint.x, vertex4.vertexPoint.y, vertex80.vertexPoint.x, vertex80.vertexPoint.y);
        float dx2 = this.distance(vertex4.vertexPoint.x, vertex4.vertexPoint.y, vertex29.vertexPoint.x, vertex29.vertexPoint.y);
        float dx3 = this.distance(vertex12.vertexPoint.x, vertex12.vertexPoint.y, vertex88.vertexPoint.x, vertex88.vertexPoint.y);
        float dx4 = this.distance(vertex12.vertexPoint.x, vertex12.vertexPoint.y, vertex29.vertexPoint.x, vertex29.vertexPoint.y);
        float ratio1 = dx1 * 0.2f / dx2;
        float ratio2 = dx3 * 0.2f / dx4;

        // points after 8 use the ratio measured from point 12
        if (index > 8) {
            ratio1 = ratio2;
        }
        vertexFirst.vertexPoint.x += (vertex29.vertexPoint.x - vertexFirst.vertexPoint.x) * level * ratio1 * ratio;
        vertexFirst.vertexPoint.y += (vertex29.vertexPoint.y - vertexFirst.vertexPoint.y) * level * ratio1 * ratio;
        meshTransform.setVertex(index, vertexFirst);
    }

    public float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    /**
     * Sets the vertex from its original position, moved toward the first given point for
     * non-negative levels and toward the second one for negative levels.
     */
    public void pushPoint(float f, com.lorrelio.manly_pro.facereshape.MeshTransform meshTransform, final int index, final int positiveIndex, final int negativeIndex) {
        com.lorrelio.manly_pro.facereshape.MeshVertex vertex = meshTransform.getVertex(index);
        com.lorrelio.manly_pro.facereshape.MeshVertex positivePartner = meshTransform.getVertex(positiveIndex);
        com.lorrelio.manly_pro.facereshape.MeshVertex negativePartner = meshTransform.getVertex(negativeIndex);
        float tx = 0.0f;
        float ty = 0.0f;
        // A level of 1 moves the vertex a quarter of the way to the partner. Example: level .6,
        // point (.40, .50) and partner (.40, .30) give ty = .6 * .25 * -.2 + .5 = .47. The
        // negative branch uses the magnitude of the level.
        float ratio = 0.25f;
        if (f >= 0) {
            tx = f * ratio * (positivePartner.point.x - vertex.point.x) + vertex.point.x;
            ty = f * ratio * (positivePartner.point.y - vertex.point.y) + vertex.point.y;
        } else {
            tx = -ratio * f * (negativePartner.point.x - vertex.point.x) + vertex.point.x;
            ty = -ratio * f * (negativePartner.point.y - vertex.point.y) + vertex.point.y;
        }
        vertex.vertexPoint.x = tx;
        vertex.vertexPoint.y = ty;
        meshTransform.setVertex(index, vertex);
    }

    /**
     * Pulls two vertices toward each other, weighted by their distance relative to the jaw width.
     */
    public void pullPointPair(float level, final com.lorrelio.manly_pro.facereshape.MeshTransform meshTransform, final int index, final int index1) {
        com.lorrelio.manly_pro.facereshape.MeshVertex vertex = meshTransform.getVertex(index);
        com.lorrelio.manly_pro.facereshape.MeshVertex vertex2 = meshTransform.getVertex(index1);
        com.lorrelio.manly_pro.facereshape.MeshVertex vertex4 = meshTransform.getVertex(4);
        com.lorrelio.manly_pro.facereshape.MeshVertex vertex12 = meshTransform.getVertex(12);
        // Dividing by the distance from 4 to 12 makes the weight independent of face size. A ratio
        // above 1 is inverted, so the weight stays in the range 0 to 1, and coincident points get
        // weight 0 and don't move.
        final float jawSpan = this.distance(vertex4.vertexPoint.x, vertex4.vertexPoint.y, vertex12.vertexPoint.x, vertex12.vertexPoint.y);
        float weight = this.distance(vertex.vertexPoint.x, vertex.vertexPoint.y, vertex2.vertexPoint.x, vertex2.vertexPoint.y);
        weight /= jawSpan;
        if (weight > 1.0f) {
            weight = 1.0f / weight;
        }
        // Example: a pair half the jaw span apart gives (1 - .25) / 60 = .0125. With level 1, each
        // vertex moves 1.25 percent of the gap toward the other, so the gap shrinks by 2.5
        // percent.
        weight = (float) ((1.0 / 60.0) * (1.0f - (1.0f - weight) * (1.0f - weight)));
        final float shiftX = (vertex2.vertexPoint.x - vertex.vertexPoint.x) * level * weight;
        final float shiftY = (vertex2.vertexPoint.y - vertex.vertexPoint.y) * level * weight;
        float liftFirst = 0.0f;
        float liftSecond = 0.0f;
        // Only the first index of the pair is checked. When it is listed, both vertices also get a
        // vertical lift toward vertex 29 at twice the pair weight, measured before either vertex
        // moves.
        if (index == 3 || index == 4 || index == 5 || index == 6 || index == 7 || index == 165 || index == 78 || index == 79 || index == 80 || index == 81 || index == 82 || index == 83) {
            com.lorrelio.manly_pro.facereshape.MeshVertex vertex29 = meshTransform.getVertex(29);
            liftFirst = (vertex29.vertexPoint.y - vertex.vertexPoint.y) * level * weight * 2.0f;
            liftSecond = weight * ((vertex29.vertexPoint.y - vertex2.vertexPoint.y) * level) * 2.0f;
        }
        vertex.vertexPoint.x += shiftX;
        vertex.vertexPoint.y = liftFirst + (vertex.vertexPoint.y + shiftY);
        meshTransform.setVertex(index, vertex);
        vertex2.vertexPoint.x -= shiftX;
        vertex2.vertexPoint.y = liftSecond + (vertex2.vertexPoint.y - shiftY);
        meshTransform.setVertex(index1, vertex2);
    }

    /**
     * Returns the face selected by index, and throws if the list doesn't reach that position.
     */
    public com.lorrelio.manly_pro.facereshape.FaceInfo getCurrentFace() {
        return faces.get(index);
    }

    public int getIndex() {
        return index;
    }

    /**
     * Creates a list of five zeros and stores it on first use, so callers, including
     * adjustLandmarks, always get five entries. The stored list itself is returned, so changing it
     * changes the levels without triggering update.
     */
    public java.util.List<java.lang.Float> getNoseLevels() {
        java.util.List<java.lang.Float> levels = noseLevels.get(index);
        if (levels == null) {
            levels = new java.util.ArrayList<>();
            levels.add(0.0f);
            levels.add(0.0f);
            levels.add(0.0f);
            levels.add(0.0f);
            levels.add(0.0f);
            noseLevels.put(index, levels);
        }
        return levels;
    }

    /**
     * A new point t of the way from p1 to p2. t of 0 returns p1's coordinates and .5 the midpoint,
     * and values outside 0 to 1 extrapolate.
     */
    public static MeshPoint3 interpolate(MeshPoint3 p1, MeshPoint3 p2, float t) {
        return new MeshPoint3(p1.x + (p2.x - p1.x) * t,
                p1.y + (p2.y - p1.y) * t,
                p1.z + (p2.z - p1.z) * t);
    }

    /**
     * Returns the vector from p1 to p2 scaled by k, as a new point. Example: p1 (.2, .4), p2 (.3,
     * .2) and k .5 give (.05, -.1).
     */
    public static MeshPoint3 scaledDifference(MeshPoint3 p1, MeshPoint3 p2, float k) {
        return new MeshPoint3((p2.x - p1.x) * k,
                (p2.y - p1.y) * k,
                (p2.z - p1.z) * k);
    }

    /**
     * Returns the point at ratio t on the straight line from p1 to p2; p1 is not modified.
     */
    public MeshPoint3 lerp(MeshPoint3 p1, MeshPoint3 p2, float t) {
        return new MeshPoint3(p1.x + (p2.x - p1.x) * t,
                p1.y + (p2.y - p1.y) * t,
                p1.z + (p2.z - p1.z) * t);
    }

    /**
     * Applies the nose and mouth levels of the current face to the given shape and returns it.
     */
    public com.lorrelio.manly_pro.facereshape.MeshTransform adjustLandmarks(com.lorrelio.manly_pro.facereshape.MeshTransform oldShape) {
        float noseSizeLevel = 0.0f;
        float noseSize = 0.0f;
        float noseBottom = 0.0f;
        float nosePosition = 0.0f;
        float noseTip = 0.0f;
        float mouthWidthValue = 0.0f;
        float mouthPositionValue = 0.0f;
        float mouthHeightValue = 0.0f;
        // getNoseLevels supplies zeros for a face with no nose entry yet. The mouth values come
        // from maps that resetLevels fills for every loaded face.
        List<Float> noseLevels = getNoseLevels();
        noseSizeLevel = noseLevels.get(ZERO_INDEX);
        noseSize = noseLevels.get(ONE_INDEX);
        noseBottom = noseLevels.get(TWO_INDEX);
        nosePosition = noseLevels.get(3);
        noseTip = noseLevels.get(4);
        mouthWidthValue = mouthWidth.get(index);
        mouthPositionValue = mouthPosition.get(index);
        mouthHeightValue = mouthHeight.get(index);
        com.lorrelio.manly_pro.facereshape.MeshVertex vertex146 = oldShape.getVertex(146);
        com.lorrelio.manly_pro.facereshape.MeshVertex vertex147 = oldShape.getVertex(147);
        com.lorrelio.manly_pro.facereshape.MeshVertex vertex148 = oldShape.getVertex(148);
        com.lorrelio.manly_pro.facereshape.MeshVertex vertex149 = oldShape.getVertex(149);
        com.lorrelio.manly_pro.facereshape.MeshVertex vertex150 = oldShape.getVertex(150);
        com.lorrelio.manly_pro.facereshape.MeshVertex vertex151 = oldShape.getVertex(151);
        com.lorrelio.manly_pro.facereshape.MeshVertex vertex152 = oldShape.getVertex(152);
        com.lorrelio.manly_pro.facereshape.MeshVertex vertex153 = oldShape.getVertex(153);
        com.lorrelio.manly_pro.facereshape.MeshVertex vertex27 = oldShape.getVertex(27);
        com.lorrelio.manly_pro.facereshape.MeshVertex vertex177 = oldShape.getVertex(177);

        com.lorrelio.manly_pro.facereshape.MeshVertex vertex179 = oldShape.getVertex(179);

        // The level stored by setNoseBridge sets tx. A positive level moves 146 toward 27 by tx of
        // the gap, and a zero or negative level moves it toward 144 by the level's magnitude.
        // Example: .4 gives .14 of the gap, and -.4 gives .14 toward 144. Vertex 147 uses 27 or
        // 145 in the same way, and a level of 0 makes both offsets zero.
        float tx = 0.35f * noseSizeLevel;
        com.lorrelio.manly_pro.facereshape.MeshPoint3 dx;
        com.lorrelio.manly_pro.facereshape.MeshPoint3 dbx;

        if (noseSizeLevel > 0) {
            dx = scaledDifference(vertex146.vertexPoint, vertex27.vertexPoint, tx);
            dbx = scaledDifference(vertex147.vertexPoint, vertex27.vertexPoint, tx);
        } else {
            com.lorrelio.manly_pro.facereshape.MeshVertex vertex144 = oldShape.getVertex(144);
            com.lorrelio.manly_pro.facereshape.MeshVertex vertex145 = oldShape.getVertex(145);
            dx = scaledDifference(vertex146.vertexPoint, vertex144.vertexPoint, -tx);
            dbx = scaledDifference(vertex147.vertexPoint, vertex145.vertexPoint, -tx);
        }

        // Vertices 146, 148, 150, 152 and 177 all receive the offset dx, and 147, 149, 151, 153
        // and 179 all receive dbx, so each group shifts rigidly.
        vertex146.vertexPoint.x += dx.x;
        vertex146.vertexPoint.y += dx.y;
        oldShape.setVertex(146, vertex146);
        vertex147.vertexPoint.x += dbx.x;
        vertex147.vertexPoint.y += dbx.y;
        oldShape.setVertex(147, vertex147);
        vertex148.vertexPoint.x += dx.x;
        vertex148.vertexPoint.y += dx.y;
        vertex149.vertexPoint.x += dbx.x;
        vertex149.vertexPoint.y += dbx.y;
        oldShape.setVertex(148, vertex148);
        oldShape.setVertex(149, vertex149);
        vertex150.vertexPoint.x += dx.x;
        vertex150.vertexPoint.y += dx.y;
        vertex151.vertexPoint.x += dbx.x;
        vertex151.vertexPoint.y += dbx.y;
        oldShape.setVertex(150, vertex150);
        oldShape.setVertex(151, vertex151);
        vertex152.vertexPoint.x += dx.x;
        vertex152.vertexPoint.y += dx.y;
        vertex153.vertexPoint.x += dbx.x;
        vertex153.vertexPoint.y += dbx.y;
        oldShape.setVertex(152, vertex152);
        oldShape.setVertex(153, vertex153);
        vertex177.vertexPoint.x += dx.x;
        vertex177.vertexPoint.y += dx.y;
        vertex179.vertexPoint.x += dbx.x;
        vertex179.vertexPoint.y += dbx.y;
        oldShape.setVertex(177, vertex177);
        oldShape.setVertex(179, vertex179);

        com.lorrelio.manly_pro.facereshape.MeshVertex vertex39 = oldShape.getVertex(39);
        com.lorrelio.manly_pro.facereshape.MeshVertex vertex42 = oldShape.getVertex(42);

        // These measure the distances from vertex 27 to 39 and to 42, and the two ratios multiply
        // to 1. Example: .12 and .08 give firstRatio = sqrt(1.5) ≈ 1.22 for the first point of each
        // pair and secondRatio ≈ .82 for the second.
        float dist27To39 = (float) Math.hypot(vertex27.vertexPoint.x - vertex39.vertexPoint.x, vertex27.vertexPoint.y - vertex39.vertexPoint.y);
        float dist27To42 = (float) Math.hypot(vertex27.vertexPoint.x - vertex42.vertexPoint.x, vertex27.vertexPoint.y - vertex42.vertexPoint.y);
        float firstRatio = (float) Math.sqrt(dist27To39 / dist27To42);
        float secondRatio = (float) Math.sqrt(dist27To42 / dist27To39);


        // Each pair is drawn toward its own midpoint by the nose bottom level. The .6 and .3
        // factors lessen the move for pairs 157/161, 173/174 and 32/34.
        blendPair(oldShape, 154, 155, firstRatio, secondRatio, noseBottom);
        blendPair(oldShape, 157, 161, firstRatio, secondRatio, noseBottom * .6f);
        blendPair(oldShape, 31, 35, firstRatio, secondRatio, noseBottom);
        blendPair(oldShape, 163, 164, firstRatio, secondRatio, noseBottom);
        blendPair(oldShape, 167, 168, firstRatio, secondRatio, noseBottom);
        blendPair(oldShape, 173, 174, firstRatio, secondRatio, noseBottom * .6f);
        blendPair(oldShape, 32, 34, firstRatio, secondRatio, noseBottom * .3f);

        // 156, 162, 171 and 172 are recomputed as fixed blends between vertices that may just have
        // moved, so they follow them instead of keeping their old positions.
        blendPoint(oldShape, 156, 48, 154, .75f);
        blendPoint(oldShape, 162, 54, 155, .75f);

        blendPoint(oldShape, 171, 165, 154, .6f);
        blendPoint(oldShape, 172, 166, 155, .6f);

        // A new midpoint of 142 and 143, used as the direction target for a positive nose
        // position.
        com.lorrelio.manly_pro.facereshape.MeshPoint3 collinearPoint = interpolate(oldShape.getVertex(142).vertexPoint, oldShape.getVertex(143).vertexPoint, .5f);
        com.lorrelio.manly_pro.facereshape.MeshVertex vertex33 = oldShape.getVertex(33);
        com.lorrelio.manly_pro.facereshape.MeshVertex vertex159 = oldShape.getVertex(159);
        com.lorrelio.manly_pro.facereshape.MeshPoint3 noseShift;
        // A positive level shifts along the vector from 27 to that midpoint by .8 times the level.
        // Zero or negative levels multiply the vector from 159 to 33 by the level, giving a shift
        // opposite to that vector, and zero gives no shift.
        if (nosePosition > 0) {
            noseShift = scaledDifference(vertex27.vertexPoint, collinearPoint, 0.8f * nosePosition);
        } else {
            noseShift = scaledDifference(vertex159.vertexPoint, vertex33.vertexPoint, nosePosition);
        }
        float shiftX = noseShift.x;
        float shiftY = noseShift.y;

        // The factors fade the shift across the group: 1 for the core vertices, .8 and .5 for
        // others, and down to .2 for 158 to 160.
        translatePoint(oldShape, 146, .5f * shiftX, .5f * shiftY);
        translatePoint(oldShape, 27, .5f * shiftX, .5f * shiftY);
        translatePoint(oldShape, 147, .5f * shiftX, .5f * shiftY);
        translatePoint(oldShape, 148, shiftX, shiftY);
        translatePoint(oldShape, 28, shiftX, shiftY);
        translatePoint(oldShape, 149, shiftX, shiftY);
        translatePoint(oldShape, 163, shiftX, shiftY);
        translatePoint(oldShape, 150, shiftX, shiftY);
        translatePoint(oldShape, 29, shiftX, shiftY);
        translatePoint(oldShape, 151, shiftX, shiftY);
        translatePoint(oldShape, 164, shiftX, shiftY);
        translatePoint(oldShape, 152, shiftX, shiftY);
        translatePoint(oldShape, 30, shiftX, shiftY);
        translatePoint(oldShape, 153, shiftX, shiftY);
        translatePoint(oldShape, 177, shiftX, shiftY);
        translatePoint(oldShape, 178, shiftX, shiftY);
        translatePoint(oldShape, 179, shiftX, shiftY);
        translatePoint(oldShape, 173, shiftX, shiftY);
        translatePoint(oldShape, 174, shiftX, shiftY);
        translatePoint(oldShape, 167, .8f * shiftX, .8f * shiftY);
        translatePoint(oldShape, 168, .8f * shiftX, .8f * shiftY);
        translatePoint(oldShape, 171, .3f * shiftX, .3f * shiftY);
        translatePoint(oldShape, 172, .3f * shiftX, .3f * shiftY);
        translatePoint(oldShape, 154, .8f * shiftX, .8f * shiftY);
        translatePoint(oldShape, 155, .8f * shiftX, .8f * shiftY);
        translatePoint(oldShape, 31, .8f * shiftX, .8f * shiftY);
        translatePoint(oldShape, 32, .8f * shiftX, .8f * shiftY);
        translatePoint(oldShape, 33, .8f * shiftX, .8f * shiftY);
        translatePoint(oldShape, 34, .8f * shiftX, .8f * shiftY);
        translatePoint(oldShape, 35, .8f * shiftX, .8f * shiftY);
        translatePoint(oldShape, 156, .4f * shiftX, .4f * shiftY);
        translatePoint(oldShape, 157, .3f * shiftX, .3f * shiftY);
        translatePoint(oldShape, 158, .2f * shiftX, .2f * shiftY);
        translatePoint(oldShape, 159, .2f * shiftX, .2f * shiftY);
        translatePoint(oldShape, 160, .2f * shiftX, .2f * shiftY);
        translatePoint(oldShape, 161, .3f * shiftX, .3f * shiftY);
        translatePoint(oldShape, 162, .4f * shiftX, .4f * shiftY);

        // 175, 176, 180, 181 and 182 aren't translated directly. They are rebuilt as midpoints of
        // neighbours that have already moved.
        blendPoint(oldShape, 175, 152, 173, .5f);
        blendPoint(oldShape, 176, 153, 174, .5f);

        blendPoint(oldShape, 180, 152, 32, .5f);
        blendPoint(oldShape, 181, 153, 34, .5f);
        blendPoint(oldShape, 182, 180, 181, .5f);


        // With offset 64, warpRegion reads its left, right and lower bounds from vertices 171, 172
        // and 159 (64 + 107, 64 + 108 and 64 + 95).
        List<Integer> noseVertices = new ArrayList<>();
        noseVertices.add(146);
        noseVertices.add(27);
        noseVertices.add(147);
        noseVertices.add(148);
        noseVertices.add(28);
        noseVertices.add(149);
        noseVertices.add(163);
        noseVertices.add(164);
        noseVertices.add(150);
        noseVertices.add(29);
        noseVertices.add(151);
        noseVertices.add(152);
        noseVertices.add(30);
        noseVertices.add(153);
        noseVertices.add(167);
        noseVertices.add(168);
        noseVertices.add(154);
        noseVertices.add(155);
        noseVertices.add(156);
        noseVertices.add(157);
        noseVertices.add(158);
        noseVertices.add(159);
        noseVertices.add(160);
        noseVertices.add(161);
        noseVertices.add(162);

        noseVertices.add(171);
        noseVertices.add(172);
        noseVertices.add(31);
        noseVertices.add(32);
        noseVertices.add(33);
        noseVertices.add(34);
        noseVertices.add(35);
        noseVertices.add(173);
        noseVertices.add(174);
        noseVertices.add(175);
        noseVertices.add(176);
        noseVertices.add(177);
        noseVertices.add(178);
        noseVertices.add(179);
        noseVertices.add(180);
        noseVertices.add(181);
        noseVertices.add(182);
        // The level from setNoseSize pulls the listed vertices toward vertex 29.
        warpRegion(oldShape, 64, noseVertices, noseSize);
        List<Integer> noseTipVertices = new ArrayList<>();
        noseTipVertices.add(175);
        noseTipVertices.add(152);
        noseTipVertices.add(30);
        noseTipVertices.add(153);
        noseTipVertices.add(176);
        noseTipVertices.add(180);
        noseTipVertices.add(181);
        noseTipVertices.add(182);
        noseTipVertices.add(177);
        noseTipVertices.add(178);
        noseTipVertices.add(179);
        noseTipVertices.add(173);
        noseTipVertices.add(174);
        noseTipVertices.add(32);
        noseTipVertices.add(33);
        noseTipVertices.add(34);

        // The level from setNoseTip pulls these vertices toward vertex 30. With offset 64, the
        // side bounds come from vertices 173 and 174.
        warpRegionLower(oldShape, 64, noseTipVertices, noseTip);

        // warpRegionLower may have moved 180 and 181, so 182 is placed midway between them again.
        blendPoint(oldShape, 182, 180, 181, .5f);

        // The first call scales moves along the axis from 8 to 27 by the mouth height and along
        // the corner axis by the mouth width. The second call uses the mouth position value for
        // both axes.
        adjustMouth(oldShape, mouthHeightValue, mouthWidthValue);
        adjustMouth(oldShape, mouthPositionValue, mouthPositionValue);

        return oldShape;
    }

    /**
     * Returns a new point holding the vertex's coordinates, so callers can scale or change it
     * without altering the mesh.
     */
    public com.lorrelio.manly_pro.facereshape.MeshPoint3 getPoint(com.lorrelio.manly_pro.facereshape.MeshTransform meshTransform, final int index) {
        com.lorrelio.manly_pro.facereshape.MeshVertex vertex = meshTransform.getVertex(index);
        return new com.lorrelio.manly_pro.facereshape.MeshPoint3(vertex.vertexPoint.x, vertex.vertexPoint.y, vertex.vertexPoint.z);
    }

    /**
     * Runs two passes. The first moves the lip vertices along the axis from 8 to 27 by r1; the
     * second moves them along the axis between the corners 48 and 54 by r0. Each move is the
     * vertex's offset from the mouth center, projected onto the axis, times a ratio and the level.
     * The ratios depend on how far vertices 159, 83, 80 and 88 project beyond the lip.
     */
    public void adjustMouth(com.lorrelio.manly_pro.facereshape.MeshTransform shape, float r1, float r0) {
        new Matrix();
        com.lorrelio.manly_pro.facereshape.MeshPoint3 leftMost = getPoint(shape, 48);
        com.lorrelio.manly_pro.facereshape.MeshPoint3 top_left = getPoint(shape, 49);
        com.lorrelio.manly_pro.facereshape.MeshPoint3 midpoint = getPoint(shape, 50);
        com.lorrelio.manly_pro.facereshape.MeshPoint3 top_right = getPoint(shape, 51);
        com.lorrelio.manly_pro.facereshape.MeshPoint3 rightmostDown = getPoint(shape, 52);
        com.lorrelio.manly_pro.facereshape.MeshPoint3 rightmostUp = getPoint(shape, 53);
        final com.lorrelio.manly_pro.facereshape.MeshPoint3 rightMost = getPoint(shape, 54);
        com.lorrelio.manly_pro.facereshape.MeshPoint3 bottom_right = getPoint(shape, 55);
        com.lorrelio.manly_pro.facereshape.MeshPoint3 bottom_left_right = getPoint(shape, 56);
        com.lorrelio.manly_pro.facereshape.MeshPoint3 bottom_left_left = getPoint(shape, 57);
        com.lorrelio.manly_pro.facereshape.MeshPoint3 bottom_left = getPoint(shape, 58);
        com.lorrelio.manly_pro.facereshape.MeshPoint3 bottomMost = getPoint(shape, 59);
        com.lorrelio.manly_pro.facereshape.MeshPoint3 top_left_left = getPoint(shape, 60);
        com.lorrelio.manly_pro.facereshape.MeshPoint3 bottomleft = getPoint(shape, 61);
        com.lorrelio.manly_pro.facereshape.MeshPoint3 middle = getPoint(shape, 62);
        com.lorrelio.manly_pro.facereshape.MeshPoint3 another = getPoint(shape, 63);
        com.lorrelio.manly_pro.facereshape.MeshPoint3 bottomright = getPoint(shape, 64);
        com.lorrelio.manly_pro.facereshape.MeshPoint3 top_right_left = getPoint(shape, 65);
        com.lorrelio.manly_pro.facereshape.MeshPoint3 bottomrightleft = getPoint(shape, 66);
        com.lorrelio.manly_pro.facereshape.MeshPoint3 what = getPoint(shape, 67);
        final com.lorrelio.manly_pro.facereshape.MeshPoint3 p80 = getPoint(shape, 80);
        final com.lorrelio.manly_pro.facereshape.MeshPoint3 p83 = getPoint(shape, 83);
        final com.lorrelio.manly_pro.facereshape.MeshPoint3 p159 = getPoint(shape, 159);
        final com.lorrelio.manly_pro.facereshape.MeshPoint3 p88 = getPoint(shape, 88);
        final com.lorrelio.manly_pro.facereshape.MeshPoint3 p27 = getPoint(shape, 27);
        final com.lorrelio.manly_pro.facereshape.MeshPoint3 p8 = getPoint(shape, 8);

        // center lies between points 62 and 66; the axis runs from point 8 to point 27
        PointF center = new PointF((middle.x + bottomrightleft.x) / 2.0f, (middle.y + bottomrightleft.y) / 2.0f);
        PointF axis = new PointF(p27.x - p8.x, p27.y - p8.y);

        PointF p50v = new PointF(midpoint.x - center.x, midpoint.y - center.y);
        PointF p52v = new PointF(rightmostDown.x - center.x, rightmostDown.y - center.y);
        PointF p159v = new PointF(p159.x - center.x, p159.y - center.y);
        PointF p83v = new PointF(p83.x - center.x, p83.y - center.y);
        PointF topLip50 = project(axis, p50v);
        PointF topLip = project(axis, p52v);
        // the upper lip uses the shorter projection of 50/52
        if (!(Math.hypot(topLip50.x * FilterConfig.imageSize.width, topLip50.y * FilterConfig.imageSize.height) > Math
                .hypot(topLip.x * FilterConfig.imageSize.width, topLip.y * FilterConfig.imageSize.height))) {
            topLip = topLip50;
        }
        // the lower lip uses the longest projection of 56/57/58
        PointF p56v = new PointF(bottom_left_right.x - center.x, bottom_left_right.y - center.y);
        PointF p57v = new PointF(bottom_left_left.x - center.x, bottom_left_left.y - center.y);
        PointF p58v = new PointF(bottom_left.x - center.x, bottom_left.y - center.y);
        PointF bottomLip = project(axis, p56v);
        PointF bottomLip57 = project(axis, p57v);
        PointF bottomLip58 = project(axis, p58v);
        float len56 = (float) Math.hypot(bottomLip.x * FilterConfig.imageSize.width, bottomLip.y * FilterConfig.imageSize.height);
        float len57 = (float) Math.hypot(bottomLip57.x * FilterConfig.imageSize.width, bottomLip57.y * FilterConfig.imageSize.height);
        float maxLen = Math.max((float) Math.hypot(bottomLip58.x * FilterConfig.imageSize.width, bottomLip58.y * FilterConfig.imageSize.height), Math.max(len56, len57));
        if (maxLen != len56) {
            if (maxLen == len57) {
                bottomLip = bottomLip57;
            } else {
                bottomLip = bottomLip58;
            }
        }
        PointF p159p = project(axis, p159v);
        PointF p83p = project(axis, p83v);

        // Example: if vertex 159 projects twice as far as the chosen upper lip point, ratio1 is (2
        // - 1) / 2 = .5. The smaller of the two ratios is used for both lips.
        float ratio1 = (float) ((Math.hypot(p159p.x, p159p.y) / Math.hypot(topLip.x, topLip.y) - 1.0) / 2.0);
        float ratio2 = (float) ((Math.hypot(p83p.x, p83p.y) / Math.hypot(bottomLip.x, bottomLip.y) - 1.0) / 2.0);
        float ratio3 = Math.min(ratio1, ratio2);
        // The corners 48 and 54 are left in place in this pass. With ratio3 .5 and r1 .4, each
        // listed vertex's offset along the axis grows by 20 percent.
        movePoint(shape, 49, axis, center, ratio3, r1);
        movePoint(shape, 50, axis, center, ratio3, r1);
        movePoint(shape, 51, axis, center, ratio3, r1);
        movePoint(shape, 52, axis, center, ratio3, r1);
        movePoint(shape, 53, axis, center, ratio3, r1);
        movePoint(shape, 55, axis, center, ratio3, r1);
        movePoint(shape, 56, axis, center, ratio3, r1);
        movePoint(shape, 57, axis, center, ratio3, r1);
        movePoint(shape, 58, axis, center, ratio3, r1);
        movePoint(shape, 59, axis, center, ratio3, r1);

        // second pass along the mouth's corner-to-corner axis (48 -> 54)
        axis = new PointF(leftMost.x - rightMost.x, leftMost.y - rightMost.y);
        PointF p80v = new PointF(p80.x - center.x, p80.y - center.y);
        PointF p88v = new PointF(p88.x - center.x, p88.y - center.y);
        PointF p48v = new PointF(leftMost.x - center.x, leftMost.y - center.y);
        PointF p54v = new PointF(rightMost.x - center.x, rightMost.y - center.y);
        PointF p80p = project(axis, p80v);
        PointF p88p = project(axis, p88v);
        PointF p48p = project(axis, p48v);
        PointF p54p = project(axis, p54v);

        // Here the excess is divided by 3. Vertices near 48 use ratio1 from 80, vertices near 54
        // use ratio2 from 88, and 51, 57, 62 and 66 are not moved in this pass.
        ratio1 = (float) ((Math.hypot(p80p.x, p80p.y) / Math.hypot(p48p.x, p48p.y) - 1.0) / 3.0);
        ratio2 = (float) ((Math.hypot(p88p.x, p88p.y) / Math.hypot(p54p.x, p54p.y) - 1.0) / 3.0);
        movePoint(shape, 48, axis, center, ratio1, r0);
        movePoint(shape, 49, axis, center, ratio1, r0);
        movePoint(shape, 50, axis, center, ratio1, r0);
        movePoint(shape, 52, axis, center, ratio2, r0);
        movePoint(shape, 53, axis, center, ratio2, r0);
        movePoint(shape, 54, axis, center, ratio2, r0);
        movePoint(shape, 55, axis, center, ratio2, r0);
        movePoint(shape, 56, axis, center, ratio2, r0);
        movePoint(shape, 58, axis, center, ratio1, r0);
        movePoint(shape, 59, axis, center, ratio1, r0);
        movePoint(shape, 60, axis, center, ratio1, r0);
        movePoint(shape, 61, axis, center, ratio1, r0);
        movePoint(shape, 63, axis, center, ratio2, r0);
        movePoint(shape, 64, axis, center, ratio2, r0);
        movePoint(shape, 65, axis, center, ratio2, r0);
        movePoint(shape, 67, axis, center, ratio1, r0);

    }

    /**
     * Moves a vertex along the projection of its offset from mid onto the given axis.
     */
    public void movePoint(final com.lorrelio.manly_pro.facereshape.MeshTransform oldShape, final int i, final PointF axis, final PointF mid, final float ratio, final float adjustment) {
        final com.lorrelio.manly_pro.facereshape.MeshVertex vertex = oldShape.getVertex(i);
        PointF rot = new PointF((vertex.vertexPoint.x - mid.x), vertex.vertexPoint.y - mid.y);
        rot = project(axis, rot);
        // Example: a projected offset of (.02, 0), ratio .3 and adjustment .5 add .003 to x. An
        // adjustment of 0 leaves the vertex where it was.
        vertex.vertexPoint.x = vertex.vertexPoint.x + rot.x * ratio * adjustment;
        vertex.vertexPoint.y = vertex.vertexPoint.y + rot.y * ratio * adjustment;

        oldShape.setVertex(i, vertex);
    }

    /**
     * Vector projection of pt onto axis: (a·p / a·a) * a. Example: a (0,2), p (1,3) give 6 / 4 =
     * 1.5, so the result is (0,3).
     */
    public PointF project(final PointF axis, final PointF pt) {
        final float dot = (axis.x * pt.x) + (axis.y * pt.y);
        final float denom = (axis.x * axis.x) + (axis.y * axis.y);
        final float scale = dot / denom;
        return new PointF(axis.x * scale, scale * axis.y);
    }

    /**
     * Pulls the listed vertices toward point 29 with a cosine falloff inside an ellipse
     * aligned with the line from point 27 to point 30.
     */
    public void warpRegion(com.lorrelio.manly_pro.facereshape.MeshTransform oldShape, int indexOffset, List<Integer> vertices, float level) {

        Matrix rotation = new Matrix();
        com.lorrelio.manly_pro.facereshape.MeshPoint3 p27 = getPoint(oldShape, 27);
        com.lorrelio.manly_pro.facereshape.MeshPoint3 rp29 = getPoint(oldShape, 29);
        com.lorrelio.manly_pro.facereshape.MeshPoint3 rp30 = getPoint(oldShape, 30);
        com.lorrelio.manly_pro.facereshape.MeshPoint3 leftEdge = getPoint(oldShape, indexOffset + 107);
        com.lorrelio.manly_pro.facereshape.MeshPoint3 rightEdge = getPoint(oldShape, indexOffset + 108);
        com.lorrelio.manly_pro.facereshape.MeshPoint3 bottomEdge = getPoint(oldShape, indexOffset + 95);
        // rotate so that the line from 27 to 30 becomes vertical
        rotation.setRotate((float) Math.toDegrees((float) (Math.PI / 2
                - (float) Math.atan2((rp30.y - p27.y) * FilterConfig.imageSize.height, (rp30.x - p27.x) * FilterConfig.imageSize.width))));
        // preScale applies first, so points are converted to pixels before rotating, and the
        // ellipse test below works in pixel units.
        rotation.preScale(FilterConfig.imageSize.width, FilterConfig.imageSize.height);
        MeshPoint3 top = transformPoint(rotation, p27);
        MeshPoint3 bottom = transformPoint(rotation, bottomEdge);
        MeshPoint3 left = transformPoint(rotation, leftEdge);
        MeshPoint3 right = transformPoint(rotation, rightEdge);
        MeshPoint3 center = transformPoint(rotation, rp29);
        MeshPoint3 target = oldShape.getVertex(29).vertexPoint;
        // The half-axes are measured from rotated vertex 29: upward to 27, downward to the lower
        // bound, and sideways to the left and right bounds. Each listed vertex is tested against
        // the half-axes on its own side.
        float upper = Math.abs(top.y - center.y);
        float lower = Math.abs(bottom.y - center.y);
        float leftWidth = Math.abs(left.x - center.x);
        float rightWidth = Math.abs(right.x - center.x);

        for (int i = 0; i < vertices.size(); i++) {
            int pi = vertices.get(i);
            com.lorrelio.manly_pro.facereshape.MeshVertex vertex = oldShape.getVertex(pi);
            com.lorrelio.manly_pro.facereshape.MeshPoint3 rPoint = transformPoint(rotation, getPoint(oldShape, pi));
            float dy = rPoint.y > center.y ? lower : upper;
            float dx = rPoint.x > center.x ? rightWidth : leftWidth;
            double pow = Math.pow((rPoint.x - center.x) / dx, 2.0);
            // With s = min(1, (y/dy)^2 + (x/dx)^2), the weight is .25 * (1 + cos(s * pi)). That
            // gives .5 at the center, .25 at s = .5, and 0 on or outside the ellipse. With level
            // 1, a vertex at the center moves halfway to vertex 29.
            float weight = (float) (0.5 * (1.0 + Math.cos((1.0f
                    - (float) (1.0 - Math.min(1.0, Math.pow((rPoint.y - center.y) / dy, 2.0) + pow))) * Math.PI))
                    / 2.0);
            com.lorrelio.manly_pro.facereshape.MeshPoint3 re = interpolate(vertex.vertexPoint, target, weight * level);
            vertex.vertexPoint.x = re.x;
            vertex.vertexPoint.y = re.y;
            oldShape.setVertex(pi, vertex);
        }
    }

    /**
     * Maps only x and y through the matrix and returns a new point with z set to 0.
     */
    public static MeshPoint3 transformPoint(Matrix M, MeshPoint3 pt) {
        final float[] pnts = {pt.x, pt.y};
        M.mapPoints(pnts);
        return new MeshPoint3(pnts[0], pnts[1], 0);
    }

    /**
     * Pulls the listed vertices toward point 30 with a cosine falloff inside an ellipse
     * aligned with the line from point 27 to point 30.
     */
    public void warpRegionLower(com.lorrelio.manly_pro.facereshape.MeshTransform oldShape, int indexOffset, List<Integer> vertices, float level) {

        Matrix rotation = new Matrix();
        com.lorrelio.manly_pro.facereshape.MeshPoint3 p27 = getPoint(oldShape, 27);
        com.lorrelio.manly_pro.facereshape.MeshPoint3 rp29 = getPoint(oldShape, 29);
        com.lorrelio.manly_pro.facereshape.MeshPoint3 rp30 = getPoint(oldShape, 30);
        com.lorrelio.manly_pro.facereshape.MeshPoint3 leftEdge = getPoint(oldShape, indexOffset + 109);
        com.lorrelio.manly_pro.facereshape.MeshPoint3 rightEdge = getPoint(oldShape, indexOffset + 110);
        com.lorrelio.manly_pro.facereshape.MeshPoint3 rp33 = getPoint(oldShape, 33);
        // rotate so that the line from 27 to 30 becomes vertical
        rotation.setRotate((float) Math.toDegrees((float) (Math.PI / 2
                - (float) java.lang.Math.atan2((rp30.y - p27.y) * com.lorrelio.manly_pro.facereshape.FilterConfig.imageSize.height, (rp30.x - p27.x) * com.lorrelio.manly_pro.facereshape.FilterConfig.imageSize.width))));
        rotation.preScale(FilterConfig.imageSize.width, FilterConfig.imageSize.height);
        // The ellipse is centered on vertex 30, reaching up to 29, down to 33, and sideways to the
        // two bound vertices.
        MeshPoint3 center = transformPoint(rotation, rp30);
        MeshPoint3 t33 = transformPoint(rotation, rp33);
        MeshPoint3 t5 = transformPoint(rotation, leftEdge);
        MeshPoint3 t6 = transformPoint(rotation, rightEdge);
        MeshPoint3 t29 = transformPoint(rotation, rp29);
        MeshPoint3 target = oldShape.getVertex(30).vertexPoint;

        float upper = Math.abs(t29.y - center.y);
        float lower = Math.abs(t33.y - center.y);
        float leftWidth = Math.abs(t5.x - center.x);
        float rightWidth = Math.abs(t6.x - center.x);
        float dy;

        for (int i = 0; i < vertices.size(); i++) {
            int pi = vertices.get(i);
            com.lorrelio.manly_pro.facereshape.MeshVertex vertex = oldShape.getVertex(pi);
            com.lorrelio.manly_pro.facereshape.MeshPoint3 rPoint = transformPoint(rotation, getPoint(oldShape, pi));
            dy = upper;
            if (rPoint.y > center.y) {
                dy = lower;
            }
            float dy1 = leftWidth;
            if (rPoint.x > center.x) {
                dy1 = rightWidth;
            }
            double pow = Math.pow((rPoint.x - center.x) / dy1, 2.0);
            // This has the same shape as in warpRegion but peaks at .4: the weight is .2 * (1 +
            // cos(s * pi)), so the center gets .4 and s = .5 gets .2.
            float t = (float) (0.4 * (1.0 + java.lang.Math.cos((1.0f
                    - (float) (1.0 - java.lang.Math.min(1.0, java.lang.Math.pow((rPoint.y - center.y) / dy, 2.0) + pow))) * Math.PI))
                    / 2.0);
            com.lorrelio.manly_pro.facereshape.MeshPoint3 re = interpolate(vertex.vertexPoint, target, t * level);
            vertex.vertexPoint.x = re.x;
            vertex.vertexPoint.y = re.y;
            oldShape.setVertex(pi, vertex);
        }
    }

    /**
     * Returns the mesh stored for face i. It stays as loadFaces built it until update runs for
     * that face.
     */
    public com.lorrelio.manly_pro.facereshape.MeshTransform getShape(int i) {
        return shapes.get(i);
    }

    /**
     * Adds the offset in mesh coordinates, which the callers here derive from vertex differences,
     * not pixels.
     */
    public void translatePoint(com.lorrelio.manly_pro.facereshape.MeshTransform oldShape, int vertexIndex, float dbx, float dby) {
        com.lorrelio.manly_pro.facereshape.MeshVertex vertex = oldShape.getVertex(vertexIndex);
        vertex.vertexPoint.x += dbx;
        vertex.vertexPoint.y += dby;
        oldShape.setVertex(vertexIndex, vertex);
    }

    /**
     * Overwrites x and y of the target with the point t of the way from one vertex to another and
     * leaves z unchanged. Example: t .5 places it at their midpoint.
     */
    public void blendPoint(com.lorrelio.manly_pro.facereshape.MeshTransform oldShape, int target, int from, int to, float t) {
        com.lorrelio.manly_pro.facereshape.MeshVertex vertex = oldShape.getVertex(target);
        com.lorrelio.manly_pro.facereshape.MeshVertex first = oldShape.getVertex(from);
        com.lorrelio.manly_pro.facereshape.MeshVertex second = oldShape.getVertex(to);
        com.lorrelio.manly_pro.facereshape.MeshPoint3 point3 = interpolate(first.vertexPoint, second.vertexPoint, t);
        vertex.vertexPoint.x = point3.x;
        vertex.vertexPoint.y = point3.y;
        oldShape.setVertex(target, vertex);
    }

    /**
     * Moves each vertex toward the pair's midpoint by .3 * value * its ratio of its distance to
     * that midpoint. Example: value 1 with ratios 1.22 and .82 moves the first vertex 36.6 percent
     * of the way and the second 24.6 percent. A value of 0 leaves both vertices unchanged.
     */
    public void blendPair(com.lorrelio.manly_pro.facereshape.MeshTransform oldShape, int firstIndex, int secondIndex, float firstRatio, float secondRatio, float value) {
        com.lorrelio.manly_pro.facereshape.MeshVertex first = oldShape.getVertex(firstIndex);
        com.lorrelio.manly_pro.facereshape.MeshVertex second = oldShape.getVertex(secondIndex);
        com.lorrelio.manly_pro.facereshape.MeshPoint3 midVertex = interpolate(first.vertexPoint, second.vertexPoint, .5f);
        com.lorrelio.manly_pro.facereshape.MeshPoint3 p1 = interpolate(first.vertexPoint, midVertex, 0.3f * value * firstRatio);
        com.lorrelio.manly_pro.facereshape.MeshPoint3 p2 = interpolate(second.vertexPoint, midVertex, 0.3f * value * secondRatio);
        first.vertexPoint.x = p1.x;
        first.vertexPoint.y = p1.y;
        second.vertexPoint.x = p2.x;
        second.vertexPoint.y = p2.y;
        oldShape.setVertex(firstIndex, first);
        oldShape.setVertex(secondIndex, second);
    }


    /**
     * Writes entry 0, which adjustLandmarks reads as the level that moves 146, 147 and the
     * vertices sharing their offsets.
     */
    public void setNoseBridge(float value) {
        List<java.lang.Float> levels = getNoseLevels();
        levels.set(0, value);
        noseLevels.put(index, levels);
        update();
    }

    /**
     * Writes entry 1, the level warpRegion uses to pull the nose group toward vertex 29.
     */
    public void setNoseSize(float value) {
        java.util.List<java.lang.Float> levels = getNoseLevels();
        levels.set(1, value);
        noseLevels.put(index, levels);
        update();
    }

    /**
     * Writes entry 2, the level that blendPair uses to draw the seven listed pairs toward their
     * midpoints.
     */
    public void setNoseBottom(float value) {
        java.util.List<java.lang.Float> levels = getNoseLevels();
        levels.set(2, value);
        noseLevels.put(index, levels);
        update();
    }

    /**
     * Writes entry 3, which chooses the direction and size of the shared nose shift.
     */
    public void setNosePosition(float val) {
        java.util.List<java.lang.Float> levels = getNoseLevels();
        levels.set(3, val);
        noseLevels.put(index, levels);
        update();
    }

    /**
     * Writes entry 4, the level warpRegionLower uses to pull the tip vertices toward vertex 30.
     */
    public void setNoseTip(float value) {
        java.util.List<java.lang.Float> levels = getNoseLevels();
        levels.set(4, value);
        noseLevels.put(index, levels);
        update();
    }

    /**
     * Once stored, the eye height entry stays present until loadFaces resets the levels, and
     * adjustShape applies it on every update.
     */
    public void setEyeHeight(float value) {
        eyeHeight.put(index, value);
        update();
    }

    /**
     * adjustShape multiplies the stored value by .3 before shifting the two eye rings.
     */
    public void setEyeSpread(float value) {
        eyeSpread.put(index, value);
        update();
    }

    /**
     * Each unit of tilt rotates the rings by 8 degrees, in opposite directions.
     */
    public void setEyeTilt(float value) {
        eyeTilt.put(index, value);
        update();
    }

    /**
     * Read as the corner-axis level in the first adjustMouth call.
     */
    public void setMouthWidth(float value) {
        mouthWidth.put(index, value);
        update();
    }

    /**
     * Read as the level along the axis from 8 to 27 in the first adjustMouth call.
     */
    public void setMouthHeight(float value) {
        mouthHeight.put(index, value);
        update();
    }

    /**
     * Used for both axes in the second adjustMouth call, which runs on the result of the first.
     */
    public void setMouthPosition(float value) {
        mouthPosition.put(index, value);
        update();
    }



}
