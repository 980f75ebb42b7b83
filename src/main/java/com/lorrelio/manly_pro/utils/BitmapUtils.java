/*
 * Shrinks a photo file for upload. decodeSampledBitmap first reads the image bounds and picks a
 * sample size from a target pixel count. It then decodes the image and turns it upright from its
 * EXIF orientation. compressToJpegBytes lowers the JPEG quality in steps of ten until the bytes
 * fit about 100 KB, and writeTempFile puts those bytes in a temp file; saveCompressedImage chains
 * the three in that order. The only shared state is the singleton, created on demand;
 * getExifRotation and rotateBitmap are static and can be used alone.
 */
package com.lorrelio.manly_pro.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.media.ExifInterface;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {


    private static BitmapUtils instance=null;

    private static final String[] exifOrientationKeys={"orientation"};

    private BitmapUtils(){

    }

    /**
     * The instance is created on the first call and reused afterwards; it holds no per-call state.
     */
    public static BitmapUtils getInstance(){
        if(instance==null){
            instance=new BitmapUtils();
        }
        return instance;
    }


    /**
     * maxWidth and maxHeight only bound the decoded pixel count (their product), not each side
     * separately. A failed decode makes both bitmap and the JPEG bytes null before writeTempFile
     * is reached.
     */
    public File saveCompressedImage(String path, String prefix, int maxWidth, int maxHeight){

        Bitmap bitmap = decodeSampledBitmap(path, maxWidth, maxHeight);

        byte[] compressedJpeg= compressToJpegBytes(bitmap);

        return writeTempFile(compressedJpeg,prefix);
    }





    public File writeTempFile(byte[] data,String prefix){
        File file=null;
        FileOutputStream fos=null;
        BufferedOutputStream bos=null;
        try {
            // The file goes into the default temp directory and is marked for deletion when the
            // JVM exits. Null is returned if it couldn't be created or written.
            file=File.createTempFile(prefix,".png");
            fos=new FileOutputStream(file);
            bos=new BufferedOutputStream(fos);
            bos.write(data);
            bos.flush();
        }catch (IOException e){
            e.printStackTrace();
            if(file!=null){
                file.delete();
                file=null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(bos!=null){
                try{
                    bos.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
            if(fos!=null){
                try{
                    fos.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
            if(file!=null){
                file.deleteOnExit();
            }
        }
        return file;
    }


    private byte[] compressToJpegBytes(Bitmap bitmap){
        if(bitmap==null) return null;
        int step=10;
        int quality=100;
        ByteArrayOutputStream output=new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG,quality,output);
        // Lower the quality until the result is at most 100 KB
        while ((output.toByteArray().length/1024)>100 && quality>0){
            quality=quality-step;
            output.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG,quality,output);
        }
        return output.toByteArray();
    }


    public Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight){
        BitmapFactory.Options options=new BitmapFactory.Options();
        // This first decode only fills outWidth and outHeight without allocating pixels, so
        // calculateInSampleSize can work before the real decode.
        options.inJustDecodeBounds=true;
        BitmapFactory.decodeFile(path,options);

        int inSampleSize=calculateInSampleSize(options,reqWidth,reqHeight);

        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inSampleSize=inSampleSize;
        // Must be reset here, or the second decodeFile would again return no bitmap.
        options.inJustDecodeBounds=false;
        Bitmap bitmap=BitmapFactory.decodeFile(path,options);

        // Orientation is read from the file path rather than from the decoded bitmap, because
        // decoding does not apply the EXIF rotation.
        int exif_orientation=getExifRotation(path);

        return rotateBitmap(exif_orientation,bitmap);
    }



    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
        // Compares the total pixel count divided by inSampleSize against reqWidth*reqHeight. It
        // doubles until the count is at or under the target, then, if the result is above 2,
        // halves it and climbs by one. Example, 4000x3000 against 1000x1000 (12,000,000 pixels):
        // doubling stops at 16 (750,000), halving gives 8 (1,500,000), and climbing stops at 12
        // (exactly 1,000,000). Results of 1 or 2 are kept as found.
        int inSampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;
        while (height * width / inSampleSize > reqHeight * reqWidth) {
            inSampleSize *= 2;
        }
        if (inSampleSize > 2) {
            inSampleSize /= 2;
            while (height * width / inSampleSize > reqHeight * reqWidth) {
                inSampleSize++;
            }
        }

        return inSampleSize;
    }




    public static int getExifRotation(String filePath) {
        try {
            if (filePath != null) {

                ExifInterface exif = new ExifInterface(filePath);

                // We only recognize a subset of orientation tag values.
                switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;

                    default:
                        break;
                }
            }
        } catch (IOException | IllegalArgumentException e) {
        }
        // By default, assume that the image is already oriented correctly.
        return 0;
    }




    /**
     * postRotate turns about the origin, and createBitmap with this matrix sizes the result to the
     * rotated bounds, so 90 or 270 swaps width and height. Passing true enables filtering. A null
     * input yields null.
     */
    public static Bitmap rotateBitmap(int degrees,Bitmap oriBitmap) {

        if(oriBitmap==null){
            return null;
        }

        Matrix m = new Matrix();
        m.postRotate(degrees);
        return Bitmap.createBitmap(oriBitmap, 0, 0, oriBitmap.getWidth(), oriBitmap.getHeight(), m, true);
    }





}
