package cn.beltevo.slamtexture.waaaaahhh.gl;

/**
 * What RenderThread asks of whatever draws into one of its surfaces.
 */
public interface Renderer {
    void setSurfaceSize(int width, int height);

    void invalidate();

    void prepare();

    boolean isDirty();

    int getViewportWidth();

    int getViewportHeight();

    void setViewport(int width, int height);

    void draw();
}
