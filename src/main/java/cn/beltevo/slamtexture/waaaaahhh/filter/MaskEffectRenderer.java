package cn.beltevo.slamtexture.waaaaahhh.filter;

import java.util.List;

/**
 * A sticker pass that also reads the blurred photo and the sticker's corners. No shader of its own
 * is in the sources: it draws as the sticker filter does.
 */
public class MaskEffectRenderer extends StickerFilter {

    public void draw(int frameBufferId, int backgroundTextureId, int blurTextureId, int stickerTextureId, Object event,
                     int[] viewport, float[] clipCoords, float[] positions, int vertexCount, List<float[]> corners) {
        draw(frameBufferId, backgroundTextureId, stickerTextureId, event, viewport, clipCoords, positions, vertexCount);
    }
}
