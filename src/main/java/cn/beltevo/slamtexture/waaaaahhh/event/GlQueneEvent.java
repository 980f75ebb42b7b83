/*
 * Contract for a parcelable, serializable edit bound to a FreedomRender: it can be copied, drawn
 * into a DoubleFrameBuffer by glDuel and replayed by restore, and it may expose undo/redo state or
 * return null.
 */
package cn.beltevo.slamtexture.waaaaahhh.event;

import android.os.Parcelable;

import cn.beltevo.slamtexture.render.DoubleFrameBuffer;
import cn.beltevo.slamtexture.render.gl.FreedomRender;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoRedoBase;

import java.io.Serializable;

public interface GlQueneEvent extends Parcelable, Serializable {

  FreedomRender getFreedomRender();

  void setFreedomRender(FreedomRender freedomRender);

  GlQueneEvent newCopy();

  void glDuel(DoubleFrameBuffer dest);

  void restore();

  UndoRedoBase getRedoUndoAnnouncer();
}
