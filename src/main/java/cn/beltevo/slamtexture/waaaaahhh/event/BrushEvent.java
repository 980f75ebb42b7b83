/*
 * Keeps a stack of brush paths over an image and renders them with the GL passes of a
 * FreedomRender. Each path's type picks an effect texture, built by calls such as applyBlur or
 * applyBeauty, and the path's strokes are drawn as a mask into the render's half texture. Only the
 * top path stays live: glDuel mixes its effect through the mask on every frame. Starting a new
 * path bakes the previous one into the preview frame and clears the mask. Undo rebuilds the
 * remaining stack from the source frame in restore, and redo bakes the current top before
 * redrawing the redone path's strokes. Drawing is posted with postRunnable, while the stack itself
 * changes on the calling thread.
 */
package cn.beltevo.slamtexture.waaaaahhh.event;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import cn.beltevo.slamtexture.render.DoubleFrameBuffer;
import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.render.ViewTransform;
import cn.beltevo.slamtexture.render.gl.FreedomRender;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoRedoBase;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoStack;
import cn.beltevo.slamtexture.waaaaahhh.filter.StrokeRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BrushEvent implements GlQueneEvent{

    /**
     * Strength passed to applyBeauty for type 5 paths. One value is shared by all paths, so
     * restore replays every type 5 path with the current value, not the value in force when that
     * path was drawn.
     */
    private float mCurrentFilterProgress = 0.5F;
    private final UndoStack<PathProxy> mRedoUndoProxy = new UndoStack<>(false,null);

    /**
     * Not parcelled; events built from a collection or a Parcel need setFreedomRender before any
     * drawing method or addPoint is called.
     */
    private transient FreedomRender mFreedomRender;

    public BrushEvent(FreedomRender freedomRender) {
        mFreedomRender = freedomRender;
    }

    /**
     * The paths go straight into the undo stack in the collection's iteration order, which is also
     * the order restore replays them.
     */
    public BrushEvent(Collection<PathProxy> collection) {
        if (collection != null) {
            mRedoUndoProxy.getUndoStack().addAll(collection);
        }
    }



    /**
     * Redo has to bake the path that is on top now before the redone path becomes the live one, so
     * the current top is read before redo changes the stack.
     */
    public synchronized void redo() {
        PathProxy currentProxy = mRedoUndoProxy.peek();
        final PathProxy newProxy = mRedoUndoProxy.redo();
        // A null top means the stack was empty. The preview and full textures are reset from the
        // source frame, the mask is cleared, and then the redone path's strokes are drawn into it.
        if (currentProxy == null) {
            freedomRender().postRunnable(new Runnable() {
                @Override
                public void run() {
                    freedomRender().getClearPass().draw(freedomRender().getHalfTexture().getFrameBufferId(), freedomRender().getHalfTexture().getViewPort(), new float[]{0f, 0f, 0f, 0f});
                    DoubleFrameBuffer.drawTexture(freedomRender().getCopyPass(), freedomRender().getSourceFrame().getRenderTexture(), freedomRender().getPreviewFrame().getRenderTexture());
                    DoubleFrameBuffer.drawTexture(freedomRender().getCopyPass(),freedomRender().getPreviewFrame().getRenderTexture(),freedomRender().getFullTexture());
                    freedomRender().invalidateCache();
                    glPrepareSimple(newProxy);
                }
            });
        } else {
            // Copied into a final local so the anonymous runnable can capture it.
            final PathProxy finalCurrentProxy = currentProxy;
            freedomRender().postRunnable(new Runnable() {
                @Override
                public void run() {
                    int editTexture;
                    // Same type dispatch as newPath: builds the effect texture for the outgoing
                    // path from the preview's current texture. For example, type 0 with thickness
                    // t calls applyBlur(t, preview texture) and uses the blur pyramid's texture.
                    if (finalCurrentProxy.getType() == 1) {
                        freedomRender().buildScaledTexture(finalCurrentProxy.getThickness(), freedomRender().getPreviewFrame().getRenderTexture().getTextureId());
                        editTexture = freedomRender().getScaledTexture().getTextureId();
                    } else if (finalCurrentProxy.getType() == 0) {
                        freedomRender().applyBlur(finalCurrentProxy.getThickness(), freedomRender().getPreviewFrame().getRenderTexture().getTextureId());
                        editTexture = freedomRender().getBlurPyramid().getTextureId();
                    } else if (finalCurrentProxy.getType() == 2) {
                        editTexture = freedomRender().getFullTexture().getTextureId();
                    } else if (finalCurrentProxy.getType() == 4) {
                        freedomRender().getPreviewFrame().draw(freedomRender().getCopyPass());
                        freedomRender().getHairPass().draw(freedomRender().getPreviewFrame().getRenderTexture().getFrameBufferId(), finalCurrentProxy.getColor(), freedomRender().getPreviewFrame().getTextureId(), freedomRender().getHalfTexture().getTextureId(), freedomRender().getPreviewFrame().getRenderTexture().getViewPort(), MyGl.createFloatBuffer(MyGl.fullScreenVertices), MyGl.createFloatBuffer(MyGl.standardTexCoords));
                        DoubleFrameBuffer.drawTexture(freedomRender().getCopyPass(), freedomRender().getPreviewFrame().getRenderTexture(), freedomRender().getFullTexture());
                        freedomRender().invalidateCache();
                        reloadClearMask(newProxy);

                        freedomRender().getClearPass().draw(freedomRender().getHalfTexture().getFrameBufferId(), freedomRender().getHalfTexture().getViewPort(), new float[]{0f, 0f, 0f, 0f});

                        glPrepareSimple(newProxy);
                        return;
                    } else if (finalCurrentProxy.getType() == 5) {
                        freedomRender().applyBeauty(mCurrentFilterProgress);
                        editTexture = freedomRender().getBeautyFrame().getRenderTexture().getTextureId();
                    } else if (finalCurrentProxy.getType() == 8) {
                        freedomRender().applyTeethAuto();
                        editTexture = freedomRender().getBeautyFrame().getRenderTexture().getTextureId();
                    } else if (finalCurrentProxy.getType() == 9) {
                        freedomRender().applyPouch();
                        editTexture = freedomRender().getBeautyFrame().getRenderTexture().getTextureId();
                    } else if (finalCurrentProxy.getType() == 6) {
                        freedomRender().applyPolishing();
                        editTexture = freedomRender().getPolishingFrame().getRenderTexture().getTextureId();
                    } else if (finalCurrentProxy.getType() == 7) {
                        freedomRender().applyShadow();
                        editTexture = freedomRender().getShadowFrame().getRenderTexture().getTextureId();
                    } else {
                        // For an unknown type the runnable returns early, so the mask is neither
                        // cleared nor filled with the redone path's strokes.
                        return;
                    }
                    // Copies the preview into its back buffer so the warp pass can read the old
                    // image while it writes the result into the preview's framebuffer.
                    freedomRender().getPreviewFrame().draw(freedomRender().getCopyPass());
                    freedomRender().getWarpPass().draw(freedomRender().getPreviewFrame().getRenderTexture().getFrameBufferId(), editTexture, freedomRender().getPreviewFrame().getTextureId(), freedomRender().getHalfTexture().getTextureId(), freedomRender().getPreviewFrame().getRenderTexture().getViewPort(), MyGl.createFloatBuffer(MyGl.fullScreenVertices), MyGl.createFloatBuffer(MyGl.standardTexCoords));

                    reloadClearMask(newProxy);

                    freedomRender().getPreviewFrame().recycle();
                    freedomRender().getClearPass().draw(freedomRender().getHalfTexture().getFrameBufferId(), freedomRender().getHalfTexture().getViewPort(), new float[]{0f, 0f, 0f, 0f});
                    glPrepareSimple(newProxy);
                }
            });
        }

    }

    /**
     * Redraws every stored rect of a path into the mask with the same pass that addPoint picks, so
     * a replayed mask matches the one drawn stroke by stroke. Type 4 uses the hair point pass and
     * all other types use the point pass. Callers run it after the mask has been cleared, or at
     * least after the previous path has been baked.
     */
    private void glPrepareSimple(PathProxy proxy) {
        StrokeRenderer usePass = proxy.getType() == 4 ? freedomRender().getHairPointPass() : freedomRender().getPointPass();
        for (PathProxy.PathRect rect : proxy.getRects()) {
            usePass.draw(freedomRender().getHalfTexture().getFrameBufferId(), freedomRender().getHalfTexture().getViewPort(), rect.getScale(),MyGl.createFloatBuffer(ViewTransform.toClipSpace(rect.getVertex())), 1f);
        }
    }

    /**
     * The stack can't subtract a path already baked into the preview, so after popping, restore
     * rebuilds the image from the source with the paths that remain. The popped path is returned
     * to the caller.
     */
    public synchronized PathProxy undo() {
        PathProxy undone = mRedoUndoProxy.undo();
        restore();
        return undone;

    }

    private FreedomRender freedomRender() {
        return mFreedomRender;
    }

    /**
     * The previous top is read before the push, so the posted runnable bakes that path and not the
     * new one. The push happens at once on the calling thread, while the baking waits until the
     * render runs the runnable.
     */
    private PathProxy newPath(final PathProxy proxy) {
        final PathProxy currentProxy = mRedoUndoProxy.peek();
        // The first path on an empty stack has nothing to bake, so only the mask is cleared and
        // the preview and full textures are reset from the source frame.
        if (currentProxy == null) {
            freedomRender().postRunnable(new Runnable() {
                @Override
                public void run() {
                    freedomRender().getClearPass().draw(freedomRender().getHalfTexture().getFrameBufferId(), freedomRender().getHalfTexture().getViewPort(), new float[]{0f, 0f, 0f, 0f});
                    DoubleFrameBuffer.drawTexture(freedomRender().getCopyPass(), freedomRender().getSourceFrame().getRenderTexture(), freedomRender().getPreviewFrame().getRenderTexture());
                    DoubleFrameBuffer.drawTexture(freedomRender().getCopyPass(),freedomRender().getPreviewFrame().getRenderTexture(),freedomRender().getFullTexture());
                }
            });
        } else {
            // Bakes the previous path in these steps: build its effect texture, copy the preview
            // to its back buffer, let the warp pass mix the effect over the back through the mask,
            // recycle, then clear the mask to transparent for the new path.
            freedomRender().postRunnable(new Runnable() {
                @Override
                public void run() {
                    int editTexture;
                    if (currentProxy.getType() == 1) {
                        freedomRender().buildScaledTexture(currentProxy.getThickness(), freedomRender().getPreviewFrame().getRenderTexture().getTextureId());
                        editTexture = freedomRender().getScaledTexture().getTextureId();
                    } else if (currentProxy.getType() == 0) {
                        freedomRender().applyBlur(currentProxy.getThickness(), freedomRender().getPreviewFrame().getRenderTexture().getTextureId());
                        editTexture = freedomRender().getBlurPyramid().getTextureId();
                    } else if (currentProxy.getType() == 2) {
                        editTexture = freedomRender().getFullTexture().getTextureId();
                    } else if (currentProxy.getType() == 4) {
                        freedomRender().getPreviewFrame().draw(freedomRender().getCopyPass());
                        freedomRender().getHairPass().draw(freedomRender().getPreviewFrame().getRenderTexture().getFrameBufferId(), currentProxy.getColor(), freedomRender().getPreviewFrame().getTextureId(), freedomRender().getHalfTexture().getTextureId(), freedomRender().getPreviewFrame().getRenderTexture().getViewPort(), MyGl.createFloatBuffer(MyGl.fullScreenVertices), MyGl.createFloatBuffer(MyGl.standardTexCoords));

                        freedomRender().getPreviewFrame().recycle();
                        reloadClearMask(proxy);

                        freedomRender().invalidateCache();
                        freedomRender().getClearPass().draw(freedomRender().getHalfTexture().getFrameBufferId(), freedomRender().getHalfTexture().getViewPort(), new float[]{0f, 0f, 0f, 0f});
                        return;
                    } else if (currentProxy.getType() == 5) {
                        freedomRender().applyBeauty(mCurrentFilterProgress);
                        editTexture = freedomRender().getBeautyFrame().getRenderTexture().getTextureId();
                        Log.e("msc","mEffectTexture = "+editTexture);
                    } else if (currentProxy.getType() == 8) {
                        freedomRender().applyTeethAuto();
                        editTexture = freedomRender().getBeautyFrame().getRenderTexture().getTextureId();
                    } else if (currentProxy.getType() == 9) {
                        freedomRender().applyPouch();
                        editTexture = freedomRender().getBeautyFrame().getRenderTexture().getTextureId();
                    } else if (currentProxy.getType() == 6) {
                        freedomRender().applyPolishing();
                        editTexture = freedomRender().getPolishingFrame().getRenderTexture().getTextureId();
                    } else if (currentProxy.getType() == 7) {
                        freedomRender().applyShadow();
                        editTexture = freedomRender().getShadowFrame().getRenderTexture().getTextureId();
                    } else {
                        // For an unknown type the runnable returns before clearing, so the new
                        // path's strokes are drawn over the old mask.
                        return;
                    }
                    freedomRender().getPreviewFrame().draw(freedomRender().getCopyPass());
                    freedomRender().getWarpPass().draw(freedomRender().getPreviewFrame().getRenderTexture().getFrameBufferId(), editTexture, freedomRender().getPreviewFrame().getTextureId(), freedomRender().getHalfTexture().getTextureId(), freedomRender().getPreviewFrame().getRenderTexture().getViewPort(), MyGl.createFloatBuffer(MyGl.fullScreenVertices), MyGl.createFloatBuffer(MyGl.standardTexCoords));
                    freedomRender().getPreviewFrame().recycle();
                    reloadClearMask(proxy);
                    freedomRender().getClearPass().draw(freedomRender().getHalfTexture().getFrameBufferId(), freedomRender().getHalfTexture().getViewPort(), new float[]{0f, 0f, 0f, 0f});

                }
            });
        }
        mRedoUndoProxy.push(proxy);
        return proxy;
    }

    /**
     * Wraps the arguments in a PathProxy, using the render's layout helper, and starts it as the
     * new live path. It needs mFreedomRender to be set.
     */
    public PathProxy newPath(int type, float thickness, PointF p, List<PointF> points) {
        return newPath(new PathProxy(type, p, points, thickness, mFreedomRender.getLayoutHelper()));
    }

    /**
     * Builds a PathProxy from a color instead of a type and thickness, then pushes it the same way
     * as newPath.
     */
    public PathProxy newColorPath(int color, PointF p, List<PointF> points) {
        return newPath(new PathProxy(p, points, color, mFreedomRender.getLayoutHelper()));
    }

    /**
     * Returns null when the stack is empty, since redo and newPath treat a null peek as an empty
     * stack.
     */
    public PathProxy getCurrentPath() {
        return mRedoUndoProxy.peek();
    }

    /**
     * Needs a current path from newPath or newColorPath. The rect is added to the path's data at
     * once, so restore and glPrepareSimple can replay it, while its mask stamp is drawn later on
     * the render thread.
     */
    public void addPoint(PointF pointF, PointF pointF2) {
        final PathProxy.PathRect rect = getCurrentPath().addRect(pointF,pointF2,freedomRender().getLayoutHelper());
        // The pass is chosen now from the current path's type, so the stamp matches that path even
        // if another path is pushed before the runnable runs.
        final StrokeRenderer usePass = getCurrentPath().getType() == 4 ? freedomRender().getHairPointPass() : freedomRender().getPointPass();
        mFreedomRender.postRunnable(new Runnable() {
            @Override
            public void run() {
                usePass.draw(freedomRender().getHalfTexture().getFrameBufferId(), freedomRender().getHalfTexture().getViewPort(), rect.getScale(), MyGl.createFloatBuffer(ViewTransform.toClipSpace(rect.getVertex())), 1f);
            }
        });

    }

    /**
     * The new event holds the same PathProxy objects in a new list, not copies of them, and gets
     * no render until setFreedomRender is called.
     */
    @Override
    public GlQueneEvent newCopy() {
        List<PathProxy> newProxies = new ArrayList<>();
        for (PathProxy p : mRedoUndoProxy.getUndoStack()) {
            newProxies.add(p);
        }
        return new BrushEvent(newProxies);
    }

    @Override
    public FreedomRender getFreedomRender() {
        return mFreedomRender;
    }

    @Override
    public void setFreedomRender(FreedomRender freedomRender) {
        mFreedomRender = freedomRender;
    }

    /**
     * Draws the live top path into renderFrame on every frame without changing the preview. Paths
     * under it are already baked into the preview, and an empty stack draws nothing. The effect is
     * mixed over the preview texture through the mask using the preview's viewport, not
     * renderFrame's.
     */
    @Override
    public void glDuel(DoubleFrameBuffer renderFrame) {
        PathProxy topPath = mRedoUndoProxy.peek();
        if (topPath != null) {
            int editTexture;

            if (topPath.getType() == 1) {
                freedomRender().buildScaledTexture(topPath.getThickness(), freedomRender().getPreviewFrame().getRenderTexture().getTextureId());
                editTexture = freedomRender().getScaledTexture().getTextureId();
            } else if (topPath.getType() == 0) {
                freedomRender().applyBlur(topPath.getThickness(), freedomRender().getPreviewFrame().getRenderTexture().getTextureId());
                editTexture = freedomRender().getBlurPyramid().getTextureId();
            } else if (topPath.getType() == 2) {
                editTexture = freedomRender().getFullTexture().getTextureId();
            } else if (topPath.getType() == 4) {
                // For type 4, the hair pass reads the preview and the mask directly and writes the
                // tinted result into renderFrame, so no effect texture is needed.
                freedomRender().getHairPass().draw(renderFrame.getRenderTexture().getFrameBufferId(), topPath.getColor(), freedomRender().getPreviewFrame().getRenderTexture().getTextureId(), freedomRender().getHalfTexture().getTextureId(), freedomRender().getPreviewFrame().getRenderTexture().getViewPort(), MyGl.createFloatBuffer(MyGl.fullScreenVertices), MyGl.createFloatBuffer(MyGl.standardTexCoords));
                glBlend(renderFrame);
                return;
            } else if (topPath.getType() == 5) {
                freedomRender().applyBeauty(mCurrentFilterProgress);
                editTexture = freedomRender().getBeautyFrame().getRenderTexture().getTextureId();
            } else if (topPath.getType() == 8) {
                freedomRender().applyTeethAuto();
                editTexture = freedomRender().getBeautyFrame().getRenderTexture().getTextureId();
            } else if (topPath.getType() == 9) {
                freedomRender().applyPouch();
                editTexture = freedomRender().getBeautyFrame().getRenderTexture().getTextureId();
            } else if (topPath.getType() == 6) {
                freedomRender().applyPolishing();
                editTexture = freedomRender().getPolishingFrame().getRenderTexture().getTextureId();
            } else if (topPath.getType() == 7) {
                freedomRender().applyShadow();
                editTexture = freedomRender().getShadowFrame().getRenderTexture().getTextureId();
            } else {
                // An unknown type leaves renderFrame untouched.
                return;
            }
            freedomRender().getWarpPass().draw(renderFrame.getRenderTexture().getFrameBufferId(), editTexture, freedomRender().getPreviewFrame().getRenderTexture().getTextureId(), freedomRender().getHalfTexture().getTextureId(), freedomRender().getPreviewFrame().getRenderTexture().getViewPort(), MyGl.createFloatBuffer(MyGl.fullScreenVertices), MyGl.createFloatBuffer(MyGl.standardTexCoords));
            glBlend(renderFrame);
        }
    }

    private void glBlend(DoubleFrameBuffer frameBuffer) {
    }

    /**
     * Rebuilds the image from the source frame by replaying the stack. For each path, the one
     * before it is baked into the preview and the mask is cleared; then this path's strokes are
     * drawn into the mask. The last path stays unbaked in the mask, which is the same state
     * newPath leaves. An empty stack only resets. The stack is copied when the runnable is posted,
     * not read when it runs.
     */
    @Override
    public void restore() {
        final List<PathProxy> stack = new ArrayList<>(mRedoUndoProxy.getUndoStack());
        mFreedomRender.postRunnable(new Runnable() {
            @Override
            public void run() {
                // Starts every replay from the unedited source, so baked effects from popped paths
                // don't remain in the preview or the full texture.
                DoubleFrameBuffer.drawTexture(freedomRender().getCopyPass(),freedomRender().getSourceFrame().getRenderTexture(),freedomRender().getPreviewFrame().getRenderTexture());
                DoubleFrameBuffer.drawTexture(freedomRender().getCopyPass(),freedomRender().getPreviewFrame().getRenderTexture(),freedomRender().getFullTexture());
                freedomRender().invalidateCache();
                freedomRender().getClearPass().draw(freedomRender().getHalfTexture().getFrameBufferId(), freedomRender().getHalfTexture().getViewPort(), new float[]{0f, 0f, 0f, 0f});
                PathProxy lastProxy;
                // Path i is baked only when path i+1 arrives, so the loop bakes stack[i-1] and
                // then stamps stack[i]. With paths A, B, C: stamp A; bake A, clear, stamp B; bake
                // B, clear, stamp C. C is left live.
                for (int i = 0; i < stack.size(); i++) {
                    PathProxy now = stack.get(i);
                    if (i > 0) {
                        lastProxy = stack.get(i - 1);
                        int editTexture;
                        if (lastProxy.getType() == 1) {
                            freedomRender().buildScaledTexture(lastProxy.getThickness(), freedomRender().getPreviewFrame().getRenderTexture().getTextureId());
                            editTexture = freedomRender().getScaledTexture().getTextureId();
                        } else if (lastProxy.getType() == 0) {
                            freedomRender().applyBlur(lastProxy.getThickness(), freedomRender().getPreviewFrame().getRenderTexture().getTextureId());
                            editTexture = freedomRender().getBlurPyramid().getTextureId();
                        } else if (lastProxy.getType() == 2) {
                            editTexture = freedomRender().getFullTexture().getTextureId();
                        } else if (lastProxy.getType() == 4) {
                            freedomRender().getPreviewFrame().draw(freedomRender().getCopyPass());
                            freedomRender().getHairPass().draw(freedomRender().getPreviewFrame().getRenderTexture().getFrameBufferId(), lastProxy.getColor(), freedomRender().getPreviewFrame().getTextureId(), freedomRender().getHalfTexture().getTextureId(), freedomRender().getPreviewFrame().getRenderTexture().getViewPort(), MyGl.createFloatBuffer(MyGl.fullScreenVertices), MyGl.createFloatBuffer(MyGl.standardTexCoords));
                            freedomRender().getPreviewFrame().recycle();
                            freedomRender().invalidateCache();
                            reloadClearMask(now);

                            freedomRender().getClearPass().draw(freedomRender().getHalfTexture().getFrameBufferId(),freedomRender().getHalfTexture().getViewPort(), new float[]{0f, 0f, 0f, 0f});

                            glPrepareSimple(now);
                            continue;
                        } else if (lastProxy.getType() == 5) {
                            freedomRender().applyBeauty(mCurrentFilterProgress);
                            editTexture = freedomRender().getBeautyFrame().getRenderTexture().getTextureId();
                        } else if (lastProxy.getType() == 8) {
                            freedomRender().applyTeethAuto();
                            editTexture = freedomRender().getBeautyFrame().getRenderTexture().getTextureId();
                        } else if (lastProxy.getType() == 9) {
                            freedomRender().applyPouch();
                            editTexture = freedomRender().getBeautyFrame().getRenderTexture().getTextureId();
                        } else if (lastProxy.getType() == 6) {
                            freedomRender().applyPolishing();
                            editTexture = freedomRender().getPolishingFrame().getRenderTexture().getTextureId();
                        } else if (lastProxy.getType() == 7) {
                            freedomRender().applyShadow();
                            editTexture = freedomRender().getShadowFrame().getRenderTexture().getTextureId();
                        } else {

                            glPrepareSimple(now);
                            continue;
                        }
                        freedomRender().getPreviewFrame().draw(freedomRender().getCopyPass());
                        freedomRender().getWarpPass().draw(freedomRender().getPreviewFrame().getRenderTexture().getFrameBufferId(), editTexture, freedomRender().getPreviewFrame().getTextureId(), freedomRender().getHalfTexture().getTextureId(), freedomRender().getPreviewFrame().getRenderTexture().getViewPort(), MyGl.createFloatBuffer(MyGl.fullScreenVertices), MyGl.createFloatBuffer(MyGl.standardTexCoords));
                        freedomRender().getPreviewFrame().recycle();
                        reloadClearMask(now);

                        freedomRender().getClearPass().draw(freedomRender().getHalfTexture().getFrameBufferId(),freedomRender().getHalfTexture().getViewPort(), new float[]{0f, 0f, 0f, 0f});

                    }
                    glPrepareSimple(now);
                }

            }
        });
    }

    private void reloadClearMask(PathProxy now) {
        if (now.getType() == 2) {

        } else if (now.getType() == 5) {

        } else if (now.getType() == 8) {

        } else if (now.getType() == 9) {

        } else if (now.getType() == 6) {

        } else if (now.getType() == 7) {

        }
    }

    @Override
    public UndoRedoBase getRedoUndoAnnouncer() {
        // The same UndoStack that undo, redo and newPath change, so callers see the live stack.
        return mRedoUndoProxy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the paths from getUndoStack are written. mCurrentFilterProgress and the render are
        // not saved, so a restored event goes back to the 0.5 default.
        dest.writeTypedList(mRedoUndoProxy.getUndoStack());
    }

    private BrushEvent(Parcel in) {
        // Reads the paths back in their written order, keeping the replay order used by restore.
        mRedoUndoProxy.getUndoStack().addAll(in.createTypedArrayList(PathProxy.CREATOR));
    }

    public static final Parcelable.Creator<BrushEvent> CREATOR = new Parcelable.Creator<BrushEvent>() {
        @Override
        public BrushEvent createFromParcel(Parcel source) {return new BrushEvent(source);}

        @Override
        public BrushEvent[] newArray(int size) {return new BrushEvent[size];}
    };

    /**
     * Read only when an applyBeauty call runs, so nothing is redrawn until the next glDuel, bake
     * or restore.
     */
    public void setCurrentFilterProgress(float currentFilterProgress) {
        mCurrentFilterProgress = currentFilterProgress;
    }
}
