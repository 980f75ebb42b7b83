/*
 * Gathers file and image helpers around app storage: choosing external storage or the cache dir as
 * a root, copying files, saving and loading bitmaps, mapping file and content Uris to paths,
 * deleting trees, and exporting pictures to the public Pictures album. loadBitmap refuses the main
 * thread, and saveToAlbum is marked for a worker thread. saveToAlbum either uses copyFile directly
 * or, when BillingHelper is not ready, stamps a watermark first. Two Observables write and read
 * JSONObjects as files in a private "jsoncache" dir, doing their work only when subscribed.
 */
package com.lorrelio.manly_pro.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Log;

import com.lorrelio.manly_pro.ManlyApplication;
import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.utils.showme.BillingHelper;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;

/**
* 文件工具类 */
public class FileUtils {

  private static String sdCardPath = null;//SD卡根路径
  private static String cacheDirPath = null;//cache目录路径

  private static FileUtils instance;//单例

  private String tag="FileUtils";
  private Boolean enabled=false;


  private FileUtils(){
     // Runs once, on the first getInstance call; sdCardPath stays null if external storage isn't
     // mounted at that moment.
     cacheDirPath = ManlyApplication.getAppContext().getCacheDir().getPath();
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
        sdCardPath = Environment.getExternalStorageDirectory().getPath();
    }
  }

  public static FileUtils getInstance(){
    if (null == instance){
      instance = new FileUtils();
    }
    return instance;
  }



  /**
  * 获取根存储路径 */
  public static String getStorageRoot(){
    // The mount state is checked on every call, so the result can switch between the external root
    // and the cache dir as mounting changes.
    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)?
      Environment.getExternalStorageDirectory().getPath():
      ManlyApplication.getAppContext().getCacheDir().getPath();
  }


  /**
  * 复制单个文件 */
  public boolean copyFile(String oldPath, String newPath) {
    // Returns false when the source is missing or any read or write fails. An existing target is
    // truncated and overwritten. The copy runs in 1 KB chunks until read returns -1.
    boolean result = false;
    File file1=new File(oldPath);
    if (file1.exists()){
      try {
        FileInputStream in = new FileInputStream(new File(oldPath));
        byte[] buffer = new byte[1024];
        FileOutputStream out = new FileOutputStream(new File(newPath));
        int count;
        while ((count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
        }
        in.close();
        out.close();
        result = true;
      }catch (IOException e){
        e.printStackTrace();
      }
    }
    return result;
  }

  /**
  * 由一个可以使用的名称转换到.png结尾的文件名 */
  public static String toPngFileName(String name){
    // Strips every non-word character, so "my photo-1" becomes "myphoto1.png"; null or "" gives
    // "".
    return TextUtils.isEmpty(name)?
        "":name.replaceAll("[^\\w]","")+".png";
  }

  /**
  * 以指定名字保存图片 */
  public Uri saveBitmap(String path, String name, Bitmap bitmap){
    // Stays null when bitmap, path or name is missing, or when writing fails; it is set only after
    // a full write.
    Uri uri = null;
    //判断bitmap是否为空
    if (null != bitmap && !TextUtils.isEmpty(path) && !TextUtils.isEmpty(name)) {
      // Uses the same stripping as toPngFileName, so the name "a b" is saved as "ab.png".
      name = name.replaceAll("[^\\w]", "");
      //创建文件夹，判断文件夹是否存在，如果不存在则新建一个文件夹
      File appDir = new File(path);
      if (!appDir.exists()) {
        appDir.mkdirs();
      }
      File target = new File(path + File.separator + name + ".png");
      // An existing file is first moved to a timestamp-suffixed name and deleted, so the new write
      // starts on a fresh file.
      if (target.exists()){
          File dest = new File(target.getAbsolutePath() + System.currentTimeMillis());
          target.renameTo(dest);
          dest.delete();
      }
      try {
        target.createNewFile();
        FileOutputStream fos = new FileOutputStream(target);
        //压缩图片
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        fos.flush();
        fos.close();
        uri=Uri.fromFile(target);
      }catch (FileNotFoundException e) {
        e.printStackTrace();
        Log.i(tag, "saveBitmap() has FileNotFoundException !");
      }catch (IOException e) {
        e.printStackTrace();
        Log.i(tag, "saveBitmap() has IOException !");
      }
    }
    return uri;
  }


  public Bitmap loadBitmap(Uri uri){
    // Picasso's get() below blocks, so a call on the main thread is rejected with a
    // RuntimeException before any work is done.
    if (Looper.getMainLooper().getThread()==Thread.currentThread()){
      throw new RuntimeException("you asshole");
    }
    Bitmap bitmap=null;
    String realPath = uri == null ? null : getRealPathFromUri(uri);
    if (realPath!=null){
      try {
        // Loads from the resolved path. centerInside with onlyScaleDown keeps the aspect ratio and
        // only shrinks: 6000x4000 becomes 3072x2048, while 1000x800 stays as it is. A null uri, an
        // unresolvable path or an IOException returns null.
        bitmap = Picasso.with(ManlyApplication.getAppContext())
            .load(new File(realPath))
            .resize(3072,3072)
            .centerInside()
            .onlyScaleDown()
            .get();
      }catch (IOException e){
        e.printStackTrace();
      }
    }
    return bitmap;
  }


  /**
   * 获得应用程序专用图片存放目录(在App删除的时候被清掉)
   * @param: 上下文
   * @return: 图片存放目录的File对象，占用内部存储空间
   */
  public File getImageDir(Context context){
    if (null==context) return null;
    // The directory lives under getFilesDir, which is internal app storage.
    String  dirpathname=context.getFilesDir()+ File.separator+"myimg";
    File dir=new File(dirpathname);
    if(!dir.exists()){
      dir.mkdirs();
    }
    return dir;
  }


  /**
  * 从Uri中提取路径 */
  public String getRealPathFromUri(Uri contentUri) {
    String res = null;
    if (contentUri != null) {
      String scheme = contentUri.getScheme();
      // A Uri with no scheme is treated like a file Uri, and its path is used directly.
      if (scheme == null) {
        res = contentUri.getPath();
      } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
        res = contentUri.getPath();
      } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
        Cursor cursor = null;
        try {
          // Content Uris are resolved through the MediaStore DATA column of the first row. A
          // missing row or column, or any exception from the query, leaves res null; other schemes
          // also give null.
          cursor = ManlyApplication.getAppContext().getContentResolver().query(contentUri,
              new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
          if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            if (columnIndex > -1) {
              res = cursor.getString(columnIndex);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }
      }
    }
    return res;
  }



  public static void deleteRecursively(final File file){
    // Children are deleted before their directory, because File.delete fails on a non-empty
    // directory.
    if (file.exists()) {
      if (file.isFile()) {
        file.delete();
      } else {
        File child[] = file.listFiles();
        for (int i = 0; i < child.length; i++) {
          deleteRecursively(child[i]);
        }
        file.delete();
      }
    }
  }

  public static String getFaceNodeFilePath(){
    return getStorageRoot()+File.separator+"facenode.dat";
  }


  /**
   * Only builds the Uri for a timestamped name under Manly/CameraImages in the storage root. The
   * directory is created, but the file itself is not.
   */
  public static Uri createCameraImageUri(){
    String path=getStorageRoot()+"/Manly/CameraImages";
    File dir=new File(path);
    if (!dir.exists()){
      dir.mkdirs();
    }
    File file=new File(dir,System.currentTimeMillis()+"picture.png");
    return Uri.fromFile(file);
  }


  public static String getVideoFirstFramePath(){
    return ManlyApplication.getAppContext().getCacheDir().getPath()+"/videoFirstFrame";
  }

  @WorkerThread
  public Uri saveToAlbum(String filePath){
    Uri uri=null;
    if (null!=filePath ) {
      // The target is a new timestamped file in the public Pictures/Album_Manly directory.
      File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Album_Manly");
      if (!dir.exists()) dir.mkdirs();
      File file = new File(dir, System.currentTimeMillis() + "picture.png");
      // When ready, the source bytes are copied unchanged; otherwise the watermark path decodes
      // and re-encodes the image.
      if (BillingHelper.getInstance().isReady()) {
        if (copyFile(filePath, file.getPath())) {
          uri = Uri.fromFile(file);
        }
      } else {
          // Draw the watermark into the bottom-right corner before saving
          Bitmap src = null;
          BitmapFactory.Options options = new BitmapFactory.Options();
          // Canvas needs a mutable bitmap, so the decode asks for one.
          options.inMutable = true;
          src = BitmapFactory.decodeFile(filePath, options);
          Canvas canvas = new Canvas(src);
          Bitmap watermark = AppContext.getBitmap2(R.drawable.saved_watermark2);
          final float basicScaleUnit = 0.0026666666F;
          float copyRightRight = 42f;
          float copyRightBottom = 34f;
          float gap = 0f;
          int width = src.getWidth();
          int height = src.getHeight();
          // The watermark box scales with the shorter side. For 1080x1920 the unit is
          // 1080*0.0026666666 ≈ 2.88, so the box is 42*2.88 ≈ 121 wide and 34*2.88 ≈ 98 high: left
          // ≈ 959, top ≈ 1822, right 1080, bottom 1920. gap is 0, so avgGap is 0 and the box
          // touches the corner.
          int basicUnitLength = Math.min(width, height);
          float avgGap = basicUnitLength * basicScaleUnit * gap;
          float paintLeft = width - basicUnitLength * basicScaleUnit * copyRightRight - avgGap;
          float paintTop = height - basicUnitLength * basicScaleUnit * copyRightBottom - avgGap;
          float paintRight = width - avgGap;
          float paintBottom = height - avgGap;
          canvas.drawBitmap(watermark, null,
              new RectF(paintLeft, paintTop, paintRight, paintBottom), new Paint());
          try {
            FileOutputStream out = new FileOutputStream(file);
            try {
              src.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
              try {
                out.close();
              } catch (IOException ignored) {
              }
            }
            // recycle frees the pixels only after compress has finished writing them out.
            src.recycle();
            uri = Uri.fromFile(file);
          } catch (FileNotFoundException e) {
            // If the target can't be opened, this falls back to a plain copy without the
            // watermark.
            e.printStackTrace();
            if (copyFile(filePath, file.getPath())) {
              uri = Uri.fromFile(file);
            }
          }
      }
    }
    return uri;
  }



  /**
   * Each subscription rewrites the file, on the thread the subscription runs on. Locking on
   * FileUtils.class keeps writers in this process from interleaving. It emits the absolute path
   * and then completes, or calls onError on an IOException; getDir provides the jsoncache
   * directory.
   */
  public static class JsonCacheWriter extends Observable<String> {
    public JsonCacheWriter(final JSONObject json, final String fileName) {
      super(new Observable.OnSubscribe<String>() {
        @Override
        public void call(Subscriber<? super String> subscriber) {
          String cacheDir=ManlyApplication.getAppContext().getDir("jsoncache",Context.MODE_PRIVATE).getAbsolutePath();
          String filePath=cacheDir+File.separator+fileName;
          final File file=new File(cacheDir+File.separator+fileName);
          synchronized (FileUtils.class){
            try {
              FileOutputStream fos=new FileOutputStream(file);
              byte[] jsonBytes=json.toString().getBytes();
              fos.write(jsonBytes,0,jsonBytes.length);
              fos.flush();
              fos.close();
              subscriber.onNext(filePath);
              subscriber.onCompleted();
            }catch (IOException e){
              e.printStackTrace();
              subscriber.onError(e);
            }
          }
        }
      });
    }
  }


  public static class JsonCacheReader extends Observable<JSONObject>{
    public JsonCacheReader(final String fileName){
      super(new Observable.OnSubscribe<JSONObject>() {
        @Override
        public void call(Subscriber<? super JSONObject> subscriber) {
          File dir = ManlyApplication.getAppContext().getDir("jsoncache", Context.MODE_PRIVATE);
          if (!dir.exists()) dir.mkdir();
          BufferedReader br = null;
          try {
            FileReader fr = new FileReader(new File(dir, fileName));
            br = new BufferedReader(fr);
            StringBuffer json = new StringBuffer();
            String line;
            // readLine drops line breaks, which JSON treats as whitespace, so the joined text
            // parses the same.
            while (null != (line = br.readLine())) {
              json.append(line);
            }
            subscriber.onNext(new JSONObject(String.valueOf(json)));
            subscriber.onCompleted();
          } catch (Exception e) {
            e.printStackTrace();
            subscriber.onError(e);
          } finally {
            if (br != null) {
              try {
                br.close();
              } catch (IOException ignored) {
              }
            }
          }
        }
      });
    }
  }
}
