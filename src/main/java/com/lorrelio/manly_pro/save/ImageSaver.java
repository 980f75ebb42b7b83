/*
 * Saves an edited photo to the public album from a worker thread. packArguments puts the source
 * file, crop ratio, texture coordinates and colour-adjust values into a Bundle. SaverService
 * passes the resulting Intent to saveBitmap, which decodes the source and, for a positive ratio,
 * draws crop and adjustments through renderCrop; otherwise it copies the bitmap unchanged. It then
 * writes a work JPEG and hands it to FileUtils.saveToAlbum. getPhotoSize supplies the size cap
 * used when decoding, and getOutputFile builds a path in the public Pictures folder.
 */
package com.lorrelio.manly_pro.save;

import android.content.Intent;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.waaaaahhh.egl.EglCore;
import cn.beltevo.slamtexture.render.RawBitmapFiles;
import cn.beltevo.slamtexture.waaaaahhh.filter.ColorAdjustFilter;
import cn.beltevo.slamtexture.waaaaahhh.entity.BitmapFrameTexture;
import cn.beltevo.slamtexture.waaaaahhh.entity.FrameTexture;
import cn.beltevo.slamtexture.render.ViewTransform;

import com.lorrelio.manly_pro.ManlyApplication;
import com.lorrelio.manly_pro.utils.FileUtils;
import com.lorrelio.manly_pro.utils.PrefsUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLSurface;

public class ImageSaver {

    /**
     * A null bundle is replaced by a new one. The ratio is boxed and stored as a Serializable
     * Float, which Bundle.getFloat in saveBitmap still reads back. The point array is passed
     * through MyGl.flipYCoords before storing, so saveBitmap receives the converted coordinates,
     * not the caller's.
     */
    public static Bundle packArguments(Bundle bundle, File inputFile, float ratio, float[] pointArray, float[] adjustValues, boolean empty){
        if(null == bundle){
            bundle = new Bundle();
        }
        bundle.putSerializable("inputfile",inputFile);
        bundle.putSerializable("ratio",ratio);
        float[] flipArray = MyGl.flipYCoords(pointArray);
        bundle.putFloatArray("pointarray" , flipArray);
        bundle.putFloatArray("adjust" , adjustValues);
        bundle.putBoolean("aha",empty);
        return bundle;
    }

    /**
     * Returns Pictures/Album_Manly/name, creating both folders when absent; the file itself is not
     * created, and a failed mkdirs is not reported.
     */
    public File getOutputFile( String name){
        File pic = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        if(!pic.exists() || !pic.isDirectory()){
            pic.mkdirs();
        }

        File app = new File(pic , "Album_Manly");

        if(!app.exists() || !app.isDirectory()){
            app.mkdirs();
        }

        File result = new File(app ,name);

        return result;
    }

    public String saveBitmap(Intent intent) throws Exception {
        Bundle arguments = intent.getExtras();

        // The intent must carry the extras built by packArguments; without extras getExtras
        // returns null, this line throws, and SaverService turns that into an ERROR broadcast.
        File mInputFile = (File) arguments.getSerializable("inputfile");

        // The rendered file is a work copy; the album copy is made from it by saveToAlbum below.
        File mOutFile = new File(FileUtils.getInstance().getImageDir(ManlyApplication.getAppContext()), "editor"+System.currentTimeMillis()+".png");
        Bitmap source  = null;

        // When RawBitmapFiles.findDerFile finds a file for the input, that file is decoded
        // instead. Otherwise Picasso scales the input to fit a maxSize square and never enlarges
        // it: with the 3072 cap a 4000x3000 photo becomes 3072x2304, while a 1000x800 photo stays
        // as is. Picasso's get() blocks, so this has to run on a worker thread.
        if(null != RawBitmapFiles.findDerFile(mInputFile)){
            source = RawBitmapFiles.loadBitmap(RawBitmapFiles.findDerFile(mInputFile));
        }else {
            int maxSize = getPhotoSize();
            source = Picasso
            .with(ManlyApplication.getAppContext())
            .load(mInputFile)
            .resize(maxSize, maxSize)
            .centerInside()
            .onlyScaleDown()
            .get();
        }

        // A missing ratio reads as -1, so only a positive ratio takes the render path; zero or
        // negative keeps the whole image unchanged.
        float ratio = arguments.getFloat("ratio", -1.0f);

        Bitmap bitmap = null;
        if (ratio > 0) {
            bitmap = renderCrop(source, ratio, arguments.getFloatArray("pointarray"), arguments.getFloatArray("adjust"));
        } else {
            // copy returns a mutable ARGB_8888 bitmap, or null if it cannot be made, which ends
            // the save with an empty path.
            bitmap = source.copy(android.graphics.Bitmap.Config.ARGB_8888, true);
        }

        if (null == bitmap) {
            return "";
        }else{
            source.recycle();
            FileOutputStream out = new FileOutputStream(mOutFile);
            try {
                // Quality 100 is the highest JPEG setting; the stream is closed even when compress
                // throws.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                out.close();
            }
            bitmap.recycle();
        }

        // The copy in Pictures/Album_Manly carries the watermark unless the user is Pro.
        Uri album = FileUtils.getInstance().saveToAlbum(mOutFile.getAbsolutePath());
        // The work copy is removed whether or not saveToAlbum returned a Uri; an empty result
        // reaches SaverReceiver as a missing path and ends in onError.
        mOutFile.delete();
        return null == album ? "" : album.getPath();
    }

    /**
     * The size cap of the save: the "key_setting_photosize" setting (PhotoSizeDialog), 3072 when unset.
     */
    public static int getPhotoSize() {
        String size = PrefsUtils.getString3("setting", "key_setting_photosize");
        // Stored text that is not a number makes parseInt throw NumberFormatException, which fails
        // the whole save.
        return TextUtils.isEmpty(size) ? 3072 : Integer.parseInt(size);
    }

    // renders the adjusted crop offscreen with EGL and reads the pixels back into a bitmap
    private Bitmap renderCrop(Bitmap bitmap, float expectedRatio, float[] coordinates , float[] adjustvalues) {
        // Width and height are the rounded extent of the view rect, e.g. left 10.2 and right
        // 1010.7 give round(1000.5) = 1001 pixels.
        float[] viewRect = ViewTransform.computeViewRect(expectedRatio, bitmap.getWidth(), bitmap.getHeight());

        int width = Math.round(viewRect[2] - viewRect[0]);
        int height = Math.round(viewRect[3] - viewRect[1]);

        // The new context shares nothing with any other context and must be current before any GL
        // call below.
        EglCore eglCore = new EglCore(EGL10.EGL_NO_CONTEXT, 2);
        EGLSurface eglSurface = eglCore.createOffscreenSurface(width, height);
        eglCore.makeCurrent(eglSurface);

        ColorAdjustFilter filter = new ColorAdjustFilter();
        filter.initProgram();

        FrameTexture frameTexture = FrameTexture.newInstance(width, height);
        frameTexture.glInit();

        BitmapFrameTexture texture = BitmapFrameTexture.newInstance(bitmap, null, false, true);
        texture.glInit();

        // The filter samples the source texture at the given coordinates, applies the adjust
        // values and draws into the frame texture's framebuffer at width x height.
        filter.draw(frameTexture.getFrameBufferId(), texture.getTextureId(), adjustvalues, width, height, frameTexture.getViewPort(), MyGl.createFloatBuffer(MyGl.rotatedVertices), MyGl.createFloatBuffer(coordinates));

        // One int per RGBA pixel: a 1001x750 target needs 750,750 ints, about 3 MB.
        IntBuffer intBuffer = IntBuffer.allocate(width * height);

        // The read needs the framebuffer and context still alive, so it comes before every release
        // call below.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameTexture.getFrameBufferId());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, intBuffer);

        frameTexture.glRelease();
        texture.glRelease();
        filter.destroyProgram();
        eglCore.destroySurface(eglSurface);

        eglCore.release();

        // ARGB_8888 keeps its bytes in R, G, B, A order in memory, the same order glReadPixels
        // wrote for GL_RGBA with GL_UNSIGNED_BYTE, so the buffer is copied without reordering.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        output.copyPixelsFromBuffer(intBuffer);

        return output;
    }
}
