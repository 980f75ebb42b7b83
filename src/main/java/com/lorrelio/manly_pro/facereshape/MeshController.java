/*
 * Couples a TurnFaceFilter that holds per-face shape settings with a MeshDeformer that turns them
 * into vertex offsets. init must run before any other call, since it creates both objects, and
 * setListener passes one listener to both. Each setter clamps its level to -1..1 before handing it
 * to the filter. Only setNoseWidth also asks the deformer to recompute the mesh; setIndex only
 * marks the deformer for a fresh region setup.
 */
package com.lorrelio.manly_pro.facereshape;

import java.util.ArrayList;

public class MeshController {
    TurnFaceFilter filter;
    MeshDeformer deformer;

    private boolean touched;

    public void init(ArrayList<FaceInfo> faceInfoList, ImageSize imageSize) {
        filter = new TurnFaceFilter();
        filter.loadFaces(faceInfoList, imageSize);
        deformer = new MeshDeformer();
        deformer.init(faceInfoList, imageSize);
    }

    public void setListener(FaceListener listener) {
        filter.setListener(listener);
        deformer.setListener(listener);
    }

    public void update() {
        deformer.onFaceChanged(filter.getCurrentFace(), filter.getIndex());
    }

    public void setIndex(int index) {
        // Switching to the same index does nothing; a new index makes the deformer rebuild its
        // regions on its next update.
        if (index != filter.getIndex()) {
            filter.setIndex(index);
            update();
        }
    }

    public int getIndex() {
        return filter.getIndex();
    }

    public void setGlobalLevel(float level) {
        touched = true;
        // Clamping example: 1.7 becomes 1, -3 becomes -1, and 0.4 passes through unchanged.
        level = Math.min(Math.max(-1, level), 1f);
        filter.setGlobalLevel(level);
    }

    public void setJawWidth(float level) {
        touched = true;
        level = Math.min(Math.max(-1, level), 1f);
        filter.setJawWidth(level);
    }

    public void setEyeSize(float level) {
        touched = true;
        level = Math.min(Math.max(-1, level), 1f);
        filter.setEyeSize(level);
    }

    public void setEyeHeight(float level) {
        level = (float) Math.min(Math.max(-1.0, level), 1.0);
        filter.setEyeHeight(level);
    }

    public void setEyeSpread(float level) {
        level = (float) Math.min(Math.max(-1.0, level), 1.0);
        filter.setEyeSpread(level);
    }

    public void setEyeTilt(float level) {
        level = (float) Math.min(Math.max(-1.0, level), 1.0);
        filter.setEyeTilt(level);
    }

    public void setNoseWidth(float level) {
        touched = true;
        level = Math.min(Math.max(-1, level), 1f);
        filter.setNoseWidth(level);
        // Nose width is the only setting here that reaches the deformer: the deformer resets the
        // current face's mesh and reapplies every region offset, scaled by the filter's nose
        // width.
        deformer.update(filter.getIndex(), filter);
    }

    public void applyMode(float level) {
        touched = true;
        level = Math.min(Math.max(-1, level), 1f);
        filter.applyMode(level);
    }

    public void setMouthWidth(float level) {
        touched = true;
        level = Math.min(Math.max(-1, level), 1f);
        filter.setMouthWidth(level);
    }

    public void setMouthHeight(float level) {
        touched = true;
        level = Math.min(Math.max(-1, level), 1f);
        filter.setMouthHeight(level);
    }

    public void setMouthPosition(float level) {
        touched = true;
        level = Math.min(Math.max(-1, level), 1f);
        // The clamped level is halved, so the filter receives values in -0.5..0.5; an input of 3
        // becomes 1 and then 0.5.
        filter.setMouthPosition(level / 2);
    }
}
