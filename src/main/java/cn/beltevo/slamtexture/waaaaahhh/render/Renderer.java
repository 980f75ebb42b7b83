package cn.beltevo.slamtexture.waaaaahhh.render;

import java.util.List;

import cn.beltevo.slamtexture.render.RenderThread;
import cn.beltevo.slamtexture.waaaaahhh.event.GlQueneEvent;

/**
 * The editor's renderer: the RenderThread renderer that also owns the thread and the events.
 */
public interface Renderer extends cn.beltevo.slamtexture.waaaaahhh.gl.Renderer {
    void setRenderThread(RenderThread renderThread);

    List<GlQueneEvent> getEvents();
}
