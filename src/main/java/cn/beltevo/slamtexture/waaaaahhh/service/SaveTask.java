/*
 * Turns a saved edit session into an output file, using the extras that buildBundle packs. run
 * takes one of two paths. If the event list holds a CleanerEvent, it decodes the input, inpaints
 * the regions that event yields and writes a JPEG to the output file. Otherwise it replays all
 * events through a FreedomRender into an offscreen EGL surface, reads the pixels back and saves
 * them as a raw file beside the output. Sizes for that render come from the stored image size, the
 * last stretch, the quarter-turn rotation and the crop, each capped by computeSize.
 */
package cn.beltevo.slamtexture.waaaaahhh.service;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.os.Bundle;

import cn.beltevo.slamtexture.render.BitmapSource;
import cn.beltevo.slamtexture.render.DebugLog;
import cn.beltevo.slamtexture.render.ImageLoader;
import cn.beltevo.slamtexture.render.RawBitmapFiles;
import cn.beltevo.slamtexture.render.RenderConfig;
import cn.beltevo.slamtexture.waaaaahhh.egl.EglCore;
import cn.beltevo.slamtexture.waaaaahhh.render.Renderer;
import cn.beltevo.slamtexture.render.gl.FreedomRender;
import cn.beltevo.slamtexture.waaaaahhh.event.CleanerEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.GlQueneEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.StretchEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoStack;

import com.lorrelio.dmodule.ESInpaintNode;
import com.lorrelio.dmodule.PedestrianDet;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLSurface;

public class SaveTask {
    private RenderConfig renderConfig;
    private BitmapSource bitmapSource;
    private File inputFile;
    private File outputFile;
    private ArrayList<GlQueneEvent> events;
    /**
     * Length limit handed to computeSize for both the view size and the output size.
     */
    private int picSize;
    private float rotate;
    private float[] clipRect;
    private DebugLog log = new DebugLog("saveparser");

    public interface Listener {
    }

    /**
     * Packs the save parameters under the keys loadParams reads back. input and out must be
     * non-null or a RuntimeException is thrown, and callback is dereferenced unconditionally, so
     * it must be non-null too. A missing bd is replaced by a fresh Bundle; a given one is filled
     * in place and returned.
     */
    public static Bundle buildBundle(Bundle bd, int saveSize, File input, File out, float rotate, float[] clipRect,
            Renderer callback) {
        if (bd == null) {
            bd = new Bundle();
        }
        if (input == null) {
            throw new RuntimeException("int can not be null");
        }
        if (out == null) {
            throw new RuntimeException("out can not be null");
        }
        bd.putInt("picsize", saveSize);
        bd.putFloat("rotate", rotate);
        bd.putFloatArray("cliprect", clipRect);
        bd.putSerializable("input_file", input);
        bd.putSerializable("output_file", out);
        // The renderer's events are copied into a new ArrayList, the type putParcelableArrayList
        // takes.
        ArrayList<GlQueneEvent> data = new ArrayList<>();
        data.addAll(callback.getEvents());
        bd.putParcelableArrayList("freedon_events", data);
        return bd;
    }

    public SaveTask(BitmapSource bitmapSource, RenderConfig renderConfig) {
        this.bitmapSource = bitmapSource;
        this.renderConfig = renderConfig;
    }

    /**
     * Reads back exactly the keys written by buildBundle; run calls it first, and scaleClipRect
     * and the sizing code depend on the fields set here.
     */
    public void loadParams(Bundle bundle) {
        inputFile = (File) bundle.getSerializable("input_file");
        outputFile = (File) bundle.getSerializable("output_file");
        events = bundle.getParcelableArrayList("freedon_events");
        picSize = bundle.getInt("picsize");
        rotate = bundle.getFloat("rotate");
        clipRect = bundle.getFloatArray("cliprect");
    }

    /**
     * Rewrites rect[1] so rect matches a stretch's aspect: since rect[1] = rect[0] / rect[1] /
     * ratio * rect[1], the new height is width / ratio. Example: rect {4000, 3000} with a
     * 2000x1000 stretch gives ratio 2 and a height of 2000. Every StretchEvent applies in turn,
     * newest first, each using the top of its undo stack; with no events the rect is left as is.
     */
    private void scaleClipRect(float[] rect) {
        if (events == null) {
            return;
        }
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i) instanceof StretchEvent) {
                UndoStack<StretchEvent.Stretch> stretchs = ((StretchEvent) events.get(i)).getRedoUndoProxy();
                if (stretchs != null) {
                    StretchEvent.Stretch r = stretchs.peek();
                    float ratio = r.getWidth() / r.getHeight();
                    float height = rect[1];
                    rect[1] = rect[0] / rect[1] / ratio * height;
                }
            }
        }
    }

    public String run(Intent intent, Listener progressListener) throws Exception {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            loadParams(bundle);
            CleanerEvent cleaner = null;
            // Only the first CleanerEvent counts; when one is present the whole save goes through
            // inpainting and no other event is rendered.
            for (GlQueneEvent event : events) {
                if (event instanceof CleanerEvent) {
                    cleaner = (CleanerEvent) event;
                    break;
                }
            }
            if (cleaner != null) {
                // The cleaner builds its node list against this decoded bitmap, so both use the
                // same sample size.
                int sampleSize = bitmapSource.getSampleSize(inputFile, 0, 0);
                Bitmap srcBitmap = bitmapSource.getBitmap(sampleSize);
                final List<ESInpaintNode> nodes = cleaner.getNodeList(srcBitmap);
                Bitmap bitmap;
                if (nodes != null && nodes.size() > 0) {
                    final ESInpaintNode[] result = new ESInpaintNode[nodes.size()];
                    // det.test receives a mutable ARGB_8888 copy, and its return value replaces
                    // bitmap.
                    bitmap = srcBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    final PedestrianDet det = new PedestrianDet();
                    ESInpaintNode[] array = nodes.toArray(result);
                    bitmap = det.test(bitmap, array);
                } else {
                    // With no nodes the copy is written unchanged, so the output is the re-encoded
                    // input.
                    bitmap = srcBitmap.copy(Bitmap.Config.ARGB_8888, true);
                }
                if (bitmap != null) {
                    // JPEG at quality 100; the stream closes in finally even when compress throws.
                    FileOutputStream fos = new FileOutputStream(outputFile);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    } finally {
                        fos.close();
                    }
                    bitmap.recycle();
                }
                return outputFile.getAbsolutePath();
            }
            // 没有使用 Inpaint
            DebugLog checker = new DebugLog("save_checker");
            checker.mark("start");
            FreedomRender freedomRender = new FreedomRender(bitmapSource, renderConfig);
            freedomRender.setBackground(inputFile, null, 0, 0);
            freedomRender.getTransform().setDegree(rotate);
            freedomRender.getTransform().setClipRect(clipRect);
            checker.mark("setbg");
            // Full image size, read from the raw companion file when one exists for the input,
            // else measured by ImageLoader.
            float[] size = new float[2];
            File file = RawBitmapFiles.findDerFile(inputFile);
            if (file != null) {
                size = RawBitmapFiles.readFloatPair(file);
            } else {
                ImageLoader.getImageSize(size, inputFile.getAbsolutePath());
            }

            // clip starts as a copy so that size keeps the unstretched, unrotated dimensions used
            // for the view.
            float clip[] = size.clone();
            scaleClipRect(clip);
            // The output is the crop of the photo turned by the nearest quarter turn.
            if (Math.round(rotate / 90f) % 2 != 0) {
                // Example: rotate 90 or 270 rounds to 1 or 3 quarter turns and swaps width and
                // height; 180 rounds to 2 and keeps them.
                clip = new float[]{clip[1], clip[0]};
            }
            // The crop is read from the transform after setClipRect, and its width and height
            // scale the rotated size.
            RectF crop = freedomRender.getTransform().getClipRect();
            clip[0] *= Math.abs(crop.width());
            clip[1] *= crop.height();

            // Both pairs are capped in place; computeSize takes width and height as arguments
            // before overwriting the array, so passing the same array works.
            computeSize(picSize, size, size[0], size[1]);
            computeSize(picSize, clip, clip[0], clip[1]);

            final int realWidth = Math.round(size[0]);
            final int realHeight = Math.round(size[1]);
            int outWidth = Math.round(clip[0]);
            int outHeight = Math.round(clip[1]);
            checker.mark("caculate_size " +realWidth +" @ "+realHeight);
            // The output size fixes the offscreen surface and the readback, while the view size is
            // the capped full image.
            freedomRender.setOutputSize(outWidth, outHeight);
            freedomRender.setViewSize(realWidth, realHeight);
            freedomRender.restoreEvents(events);
            checker.mark("prepare_event");
            // 准备渲染
            EglCore eglCore = new EglCore(EGL10.EGL_NO_CONTEXT, 2);
            EGLSurface eglSurface = eglCore.createOffscreenSurface(outWidth, outHeight);
            try {
                eglCore.makeCurrent(eglSurface);
                checker.mark("make glcore");
                freedomRender.runPending();
                checker.mark("render update");
                freedomRender.drawFrame(true);
                checker.mark("render draw");
                // glReadPixels fills outWidth * outHeight RGBA pixels of four bytes each, which
                // copyPixelsFromBuffer copies byte for byte into the ARGB_8888 bitmap.
                IntBuffer result = IntBuffer.allocate(outWidth * outHeight);
                GLES20.glReadPixels(0, 0, outWidth, outHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, result);
                checker.mark("read pixel");
                freedomRender.releaseRenderers();
                Bitmap bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(result);
                try {
                    // The result goes to the companion raw path of outputFile, not to outputFile;
                    // an empty string is returned when that file was not created.
                    RawBitmapFiles.saveBitmap(bitmap.getWidth(),bitmap.getHeight(),bitmap,RawBitmapFiles.toDerFile(outputFile));
                } finally {
                    bitmap.recycle();
                }
                if (!RawBitmapFiles.toDerFile(outputFile).exists()){
                    return "";
                }
                checker.mark("compress");
            } finally {
                // Surface and context are released on every exit, including exceptions and the
                // empty-string return.
                eglCore.destroySurface(eglSurface);
                eglCore.release();
            }
            return RawBitmapFiles.toDerFile(outputFile).getAbsolutePath();
        }
        return "";
    }

    /**
     * Caps width and height to lengthLimit and writes them to outWidthHeight, allocated when null
     * and also returned. Aspects between 1:3 and 3:1 set the long side to the limit: limit 3000
     * and 4000x3000 give 3000x2250. Beyond that the area is held at 2/3 of the limit squared:
     * limit 3000 gives max 6,000,000, and ratio 4 gives about 4899x1225. The capped pair is used
     * only when height is not below the capped height, so smaller images keep their size.
     */
    public final static float[] computeSize(int lengthLimit, float[] outWidthHeight, float width, float height) {
        float size = (float) lengthLimit;
        float ratio = width / height;

        float w,h;

        int max = 2 * lengthLimit * lengthLimit / 3;
        if (ratio > 3 || ratio < 0.33333334f) {
            w = (float) Math.sqrt(max * ratio);
            h = (float) Math.sqrt(max / ratio);
        } else {
            if (ratio > 1) {
                w = size;
                h = w / ratio;
            } else {
                h = size;
                w = h * ratio;
            }
        }
        if (!(height < h)){
            width = w;
            height = h;
        }
        if (outWidthHeight == null ) {
            outWidthHeight = new float[2];
        }
        outWidthHeight[0] = width;
        outWidthHeight[1] = height;

        return outWidthHeight;
    }
}
