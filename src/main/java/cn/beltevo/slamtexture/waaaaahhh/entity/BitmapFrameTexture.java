/*
 * Turns a bitmap into a GL texture on the GL thread. glInit uploads it and, when flipping, renders
 * the upload upside down into a framebuffer texture that then supplies the id; glRelease frees
 * whichever texture holds the id. Size is read at construction, so it stays available after the
 * bitmap is dropped.
 */
package cn.beltevo.slamtexture.waaaaahhh.entity;

import android.graphics.Bitmap;

import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.waaaaahhh.filter.CopyPass;

/**
 * A texture uploaded from a bitmap. With flipY the upload is copied upside down through the pass
 * into a framebuffer texture. With keepBitmap the bitmap is held, so glInit can run again after
 * glRelease; otherwise it is dropped after the first upload.
 */
public class BitmapFrameTexture implements Texture {
    private Bitmap bitmap;
    private final CopyPass pass;
    private final boolean flipY;
    private final boolean keepBitmap;
    private final int width;
    private final int height;
    private int textureId = -1;
    private FrameTexture flipped;

    private BitmapFrameTexture(Bitmap bitmap, CopyPass pass, boolean flipY, boolean keepBitmap) {
        this.bitmap = bitmap;
        this.pass = pass;
        this.flipY = flipY;
        this.keepBitmap = keepBitmap;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
    }

    public static BitmapFrameTexture newInstance(Bitmap bitmap, CopyPass pass, boolean flipY, boolean keepBitmap) {
        return new BitmapFrameTexture(bitmap, pass, flipY, keepBitmap);
    }

    @Override
    public void glInit() {
        // With keepBitmap false the bitmap is null after the first upload, so a glInit after
        // glRelease returns here and the id stays -1.
        if (!needInit() || bitmap == null) {
            return;
        }
        int uploaded = MyGl.createTexture(bitmap);
        // The pass must already be created; otherwise CopyPass.draw logs and draws nothing into
        // the new framebuffer texture.
        if (flipY && pass != null) {
            flipped = FrameTexture.newInstance(width, height);
            flipped.glInit();
            pass.draw(flipped.getFrameBufferId(), uploaded, flipped.getViewPort(),
                    MyGl.createFloatBuffer(MyGl.fullScreenVertices),
                    MyGl.createFloatBuffer(MyGl.flippedYTexCoords));
            // Once copied, the upload is no longer needed; the framebuffer texture holds the
            // pixels.
            MyGl.deleteTextures(uploaded);
            textureId = flipped.getTextureId();
        } else {
            textureId = uploaded;
        }
        if (!keepBitmap) {
            bitmap = null;
        }
    }

    public boolean needInit() {
        return textureId == -1;
    }

    @Override
    public int getTextureId() {
        return textureId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public void glRelease() {
        // In the flip case the id belongs to the framebuffer texture, which frees it along with
        // its framebuffer.
        if (flipped != null) {
            flipped.glRelease();
            flipped = null;
        } else {
            MyGl.deleteTextures(textureId);
        }
        textureId = -1;
    }
}
