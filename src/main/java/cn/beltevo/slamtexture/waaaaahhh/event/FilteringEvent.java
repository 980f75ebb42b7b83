/*
 * Keeps a stack of brush strokes (PathProxy) and replays them through the renderer's GL passes to
 * build a filtered preview. Strokes are drawn into the half texture, used as a stroke plate. When
 * a new stroke starts, or a redo or replay moves past one, the plate is baked into the preview
 * frame by the warp pass and then cleared. doFilter pushes a stroke, addPoint draws its segments
 * as they arrive, glDuel applies the current plate to a destination, and undo and redo rebuild the
 * state. Every GL step except glDuel is posted to the render thread, and the render must be set
 * before any of them run.
 */
package cn.beltevo.slamtexture.waaaaahhh.event;

import android.graphics.PointF;
import android.os.Parcel;

import cn.beltevo.slamtexture.render.DoubleFrameBuffer;
import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.render.ViewTransform;
import cn.beltevo.slamtexture.waaaaahhh.filter.StrokeRenderer;
import cn.beltevo.slamtexture.render.gl.FreedomRender;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoRedoBase;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoStack;

import java.util.ArrayList;
import java.util.List;

public class FilteringEvent implements GlQueneEvent {

  /**
   * Holds the strokes in order; getUndoStack() is the list that restore replays from index 0 and
   * that parceling and newCopy carry, so redo entries are kept by neither.
   */
  private final UndoStack<PathProxy> mRedoUndoProxy = new UndoStack<>(false, null);
  private FreedomRender mFreedomRender;

  /**
   * Rebuilds only the undo list from the parcel; the render stays null until setFreedomRender is
   * called.
   */
  private FilteringEvent(Parcel parcel) {
    mRedoUndoProxy.getUndoStack().addAll(parcel.createTypedArrayList(PathProxy.CREATOR));
  }

  public FilteringEvent(FreedomRender freedomRender) {
    mFreedomRender = freedomRender;
  }

  /**
   * Used by newCopy; the list's PathProxy objects are shared rather than cloned, and a null list
   * leaves the stack empty.
   */
  public FilteringEvent(List<PathProxy> copy) {
    if (copy != null) {
      mRedoUndoProxy.getUndoStack().addAll(copy);
    }
  }

  /**
   * Removes the top stroke and posts a full replay of what remains, so the preview is rebuilt from
   * the source frame rather than patched.
   */
  public synchronized PathProxy undo() {
    final PathProxy pathProxy = mRedoUndoProxy.undo();
    restore();
    return pathProxy;
  }

  public synchronized void redo() {
    // Peeked before redo so that old is null when nothing was on the stack, meaning target is the
    // first stroke and there is nothing to bake.
    final PathProxy old = mRedoUndoProxy.peek();
    final PathProxy target = mRedoUndoProxy.redo();
    // First stroke: reset the preview and full texture from the source frame, clear the plate,
    // then draw target, matching what restore does for index 0.
    if (old == null) {
      getRender().postRunnable(new Runnable() {
        @Override public void run() {
          getRender().getClearPass()
              .draw(getRender().getHalfTexture().getFrameBufferId(),
                  getRender().getHalfTexture().getViewPort(), new float[] { 0, 0, 0, 0 });
          DoubleFrameBuffer.drawTexture(getRender().getCopyPass(),
              getRender().getSourceFrame().getRenderTexture(),
              getRender().getPreviewFrame().getRenderTexture());
          DoubleFrameBuffer.drawTexture(getRender().getCopyPass(),
              getRender().getPreviewFrame().getRenderTexture(), getRender().getFullTexture());

          getRender().invalidateCache();
          glPrepareSimple(target);
        }
      });
    } else {
      // Later stroke: bake the strokes already on the plate into the preview, clear the plate, and
      // draw target alone onto it.
      getRender().postRunnable(new Runnable() {
        @Override public void run() {
          getRender().buildShadowMap();
          final int depthTexture =
              getRender().getFinalFrame().getRenderTexture().getTextureId();
          // Copied to the back before the warp reads getTextureId() and writes into the render
          // texture's framebuffer; recycle follows the write.
          getRender().getPreviewFrame().draw(getRender().getCopyPass());

          getRender().getWarpPass()
              .draw(getRender().getPreviewFrame().getRenderTexture().getFrameBufferId(),
                  depthTexture, getRender().getPreviewFrame().getTextureId(),
                  getRender().getHalfTexture().getTextureId(),
                  getRender().getPreviewFrame().getRenderTexture().getViewPort(),
                  MyGl.createFloatBuffer(MyGl.fullScreenVertices),
                  MyGl.createFloatBuffer(MyGl.standardTexCoords));
          getRender().getPreviewFrame().recycle();

          /* clear the stroke plate*/
          getRender().getClearPass()
              .draw(getRender().getHalfTexture().getFrameBufferId(),
                  getRender().getHalfTexture().getViewPort(), new float[] { 0, 0, 0, 0 });
          glPrepareSimple(target);
        }
      });
    }
  }

  /**
   * Copies only the undo list into a new list; the copy has no render and must get one through
   * setFreedomRender.
   */
  @Override public GlQueneEvent newCopy() {
    List<PathProxy> collect = new ArrayList<>();
    for (PathProxy pathProxy : mRedoUndoProxy.getUndoStack()) {
      collect.add(pathProxy);
    }
    return new FilteringEvent(collect);
  }

  @Override public FreedomRender getFreedomRender() {
    return mFreedomRender;
  }

  @Override public void setFreedomRender(FreedomRender freedomRender) {
    mFreedomRender = freedomRender;
  }

  /**
   * Starts a new stroke: posts GL work that readies the preview for it, then pushes the path, all
   * between transaction.begin and end. Nothing from points is drawn here; the plate is left
   * cleared for segments added later through addPoint.
   */
  public PathProxy doFilter(final float radius, final PointF startPoint,
      final List<PointF> points, CleanerEvent.Transaction transaction) {

    transaction.begin();
    final PathProxy newPath =
        new PathProxy(0, startPoint, points, radius, mFreedomRender.getLayoutHelper());
    final PathProxy oldPath = mRedoUndoProxy.peek();
    // No earlier stroke: the preview and full texture are reset from the source frame and the
    // plate is cleared.
    if (oldPath == null) {
      getRender().postRunnable(new Runnable() {
        @Override public void run() {
          getRender().getClearPass()
              .draw(getRender().getHalfTexture().getFrameBufferId(),
                  getRender().getHalfTexture().getViewPort(), new float[] { 0, 0, 0, 0 });
          DoubleFrameBuffer.drawTexture(getRender().getCopyPass(),
              getRender().getSourceFrame().getRenderTexture(),
              getRender().getPreviewFrame().getRenderTexture());
          DoubleFrameBuffer.drawTexture(getRender().getCopyPass(),
              getRender().getPreviewFrame().getRenderTexture(), getRender().getFullTexture());
        }
      });
    } else {
      // An earlier stroke exists: the plate is baked into the preview with the same copy, warp and
      // recycle order as in redo, then cleared for the new path.
      getRender().postRunnable(new Runnable() {
        @Override public void run() {
          getRender().buildShadowMap();
          final int depthTexture =
              getRender().getFinalFrame().getRenderTexture().getTextureId();
          getRender().getPreviewFrame().draw(getRender().getCopyPass());

          getRender().getWarpPass()
              .draw(getRender().getPreviewFrame().getRenderTexture().getFrameBufferId(),
                  depthTexture, getRender().getPreviewFrame().getTextureId(),
                  getRender().getHalfTexture().getTextureId(),
                  getRender().getPreviewFrame().getRenderTexture().getViewPort(),
                  MyGl.createFloatBuffer(MyGl.fullScreenVertices),
                  MyGl.createFloatBuffer(MyGl.standardTexCoords));
          getRender().getPreviewFrame().recycle();

          /* clear the stroke plate*/
          getRender().getClearPass()
              .draw(getRender().getHalfTexture().getFrameBufferId(),
                  getRender().getHalfTexture().getViewPort(), new float[] { 0, 0, 0, 0 });
        }
      });
    }
    // Pushed after posting, and the runnables do not use newPath, so getCurrentPath and addPoint
    // see it at once.
    mRedoUndoProxy.push(newPath);

    transaction.end();
    return newPath;
  }

  public PathProxy getCurrentPath() {
    return mRedoUndoProxy.peek();
  }

  /**
   * Adds a segment to the top stroke on the calling thread and draws only that segment's quad into
   * the plate on the render thread. A prior doFilter is required, because getCurrentPath() is
   * dereferenced without a check.
   */
  public void addPoint(PointF touch, PointF touchPoint2) {
    final PathProxy.PathRect rect =
        getCurrentPath().addRect(touch, touchPoint2, getRender().getLayoutHelper());
    final StrokeRenderer strokeRenderer = getRender().getPointPass();

    mFreedomRender.postRunnable(new Runnable() {
      @Override public void run() {
        strokeRenderer.draw(getRender().getHalfTexture().getFrameBufferId(),
            getRender().getHalfTexture().getViewPort(), rect.getScale(),
            MyGl.createFloatBuffer(ViewTransform.toClipSpace(rect.getVertex())), 1);
      }
    });
  }

  /**
   * Runs directly, not posted: warps the preview texture through the plate into dest's
   * framebuffer, so the unbaked top stroke shows in dest. With an empty stack, dest is left
   * unchanged.
   */
  @Override public void glDuel(DoubleFrameBuffer dest) {
    final PathProxy currentPath = mRedoUndoProxy.peek();
    if (currentPath != null) {
      getRender().buildShadowMap();
      final int depthTexture = getRender().getFinalFrame().getRenderTexture().getTextureId();
      getRender().getWarpPass()
          .draw(dest.getRenderTexture().getFrameBufferId(), depthTexture,
              getRender().getPreviewFrame().getRenderTexture().getTextureId(),
              getRender().getHalfTexture().getTextureId(),
              getRender().getPreviewFrame().getRenderTexture().getViewPort(),
              MyGl.createFloatBuffer(MyGl.fullScreenVertices),
              MyGl.createFloatBuffer(MyGl.standardTexCoords));
    }
  }

  private FreedomRender getRender() {
    return mFreedomRender;
  }

  @Override public void restore() {

    // The runnable reads the undo list when it runs, so it replays the stack as it is then, not as
    // it was when posted.
    mFreedomRender.postRunnable(new Runnable() {
      @Override public void run() {
        DoubleFrameBuffer.drawTexture(getRender().getCopyPass(),
            getRender().getSourceFrame().getRenderTexture(),
            getRender().getPreviewFrame().getRenderTexture());
        DoubleFrameBuffer.drawTexture(getRender().getCopyPass(),
            getRender().getPreviewFrame().getRenderTexture(), getRender().getFullTexture());

        getRender().invalidateCache();

        /* clear the stroke plate*/
        getRender().getClearPass()
            .draw(getRender().getHalfTexture().getFrameBufferId(),
                getRender().getHalfTexture().getViewPort(), new float[] { 0, 0, 0, 0 });
        // Each stroke after the first bakes the plate before it is drawn. With strokes A, B, C: A
        // is drawn; B bakes A into the preview, clears the plate and draws B; C bakes B, clears
        // and draws C, which stays on the plate for glDuel.
        for (int i = 0; i < mRedoUndoProxy.getUndoStack().size(); i++) {
          PathProxy path = mRedoUndoProxy.getUndoStack().get(i);
          if (i > 0) {
            getRender().buildShadowMap();
            final int depthTexture =
                getRender().getFinalFrame().getRenderTexture().getTextureId();
            getRender().getPreviewFrame().draw(getRender().getCopyPass());

            getRender().getWarpPass()
                .draw(getRender().getPreviewFrame().getRenderTexture().getFrameBufferId(),
                    depthTexture, getRender().getPreviewFrame().getTextureId(),
                    getRender().getHalfTexture().getTextureId(),
                    getRender().getPreviewFrame().getRenderTexture().getViewPort(),
                    MyGl.createFloatBuffer(MyGl.fullScreenVertices),
                    MyGl.createFloatBuffer(MyGl.standardTexCoords));
            getRender().getPreviewFrame().recycle();

            /* clear the stroke plate*/
            getRender().getClearPass()
                .draw(getRender().getHalfTexture().getFrameBufferId(),
                    getRender().getHalfTexture().getViewPort(), new float[] { 0, 0, 0, 0 });
          }
          glPrepareSimple(path);
        }
      }
    });
  }

  /**
   * Redraws every recorded rect of one path into the plate, the same per-rect draw that addPoint
   * does for a single segment.
   */
  private void glPrepareSimple(PathProxy path) {
    StrokeRenderer strokeRenderer = getRender().getPointPass();
    for (PathProxy.PathRect rect : path.getRects()) {
      strokeRenderer.draw(getRender().getHalfTexture().getFrameBufferId(),
          getRender().getHalfTexture().getViewPort(), rect.getScale(),
          MyGl.createFloatBuffer(ViewTransform.toClipSpace(rect.getVertex())), 1.f);
    }
  }

  @Override public UndoRedoBase getRedoUndoAnnouncer() {
    return mRedoUndoProxy;
  }

  @Override public int describeContents() {
    return 0;
  }

  /**
   * Only the undo list is written; the private Parcel constructor reads it back through
   * PathProxy.CREATOR.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeTypedList(mRedoUndoProxy.getUndoStack());
  }

  public static final Creator<FilteringEvent> CREATOR = new Creator<FilteringEvent>() {
    @Override public FilteringEvent createFromParcel(Parcel source) {
      return new FilteringEvent(source);
    }

    @Override public FilteringEvent[] newArray(int size) {
      return new FilteringEvent[size];
    }
  };
}
