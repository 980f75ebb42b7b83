package cn.beltevo.slamtexture.waaaaahhh.entity;

/**
 * A GL texture that is made and dropped on the GL thread. A texture id of -1 means not made.
 */
public interface Texture {
    int getTextureId();

    void glInit();

    void glRelease();
}
