/*
 * Checks that TempSaverService, started with a task name and a bundle that SaveTask.buildBundle
 * builds from a FreedomRender editing state, runs the render off the test thread and reports its
 * lifecycle only to the receiver registered under that task name. Each test registers Recorder
 * receivers on an activity and calls TempSaverService.start. It then takes the started Intent from
 * the application shadow, drives it with a ServiceController and polls until its recorder hears
 * "finish". The first test checks the event order, that another task's receiver hears nothing, and
 * the size written to the output's ".der" file. The second checks that an output which cannot be
 * written yields an error right before finish.
 */
package com.lorrelio.manly_pro.main.service;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.lorrelio.manly_pro.save.ImageSaver;
import com.lorrelio.manly_pro.testing.StandIn;
import com.lorrelio.manly_pro.utils.PrefsUtils;
import com.lorrelio.manly_pro.utils.bmpprovider.FilterImageCache;
import com.lorrelio.manly_pro.utils.bmpprovider.TextureBmpEntity;
import com.lorrelio.manly_pro.utils.bmpprovider.TextureBmpProvider;
import com.lorrelio.manly_pro.utils.data_service.FilterMaterialsInfoEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import cn.beltevo.slamtexture.render.RawBitmapFiles;
import cn.beltevo.slamtexture.render.gl.FreedomRender;
import cn.beltevo.slamtexture.shadows.ShadowMyGl;
import cn.beltevo.slamtexture.waaaaahhh.service.SaveTask;
import cn.beltevo.slamtexture.waaaaahhh.service.WaaaaSavReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor's temporary save: TempSaverService renders the editing state through
 * WaaaaSavService and SaveTask, and only the receiver of that task hears it start, end and finish.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMyGl.class)
public class TempSaverServiceTest {

    /**
     * Records each callback as a string in arrival order, so a whole sequence can be compared as
     * one list string. Progress is recorded without its value, so any progress call shows up only
     * as an extra "progress" entry.
     */
    private static class Recorder extends WaaaaSavReceiver {
        final List<String> heard = new ArrayList<>();

        /**
         * The task name given to the superclass ties this receiver to one save; the tests use
         * "manly42" and "manly7" so that only the matching name should be notified.
         */
        Recorder(String taskName) {
            super(taskName);
        }

        public void onStart() {
            heard.add("start");
        }

        public void onProgress(float progress) {
            heard.add("progress");
        }

        public void onEnd(String path) {
            heard.add("end " + path);
        }

        public void onFinish() {
            heard.add("finish");
        }

        public void onError(String error) {
            heard.add("error " + error);
        }
    }

    @Test
    public void editingStateIsRenderedAtTheSettingsSizeForItsTaskOnly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The saved photo size is expected to cap the long side at this value. For example, 2400 x
        // 1600 scaled to a width of 1024 gives 1600 * 1024 / 2400 = 682.67, which the test checks
        // as 683 within 0.5. The setting is written before the bundle is built below.
        PrefsUtils.putString2("setting", "key_setting_photosize", "1024");
        File photo = new File(app.getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(photo);
        // A real PNG on disk, because the render reads the background photo from this file.
        Bitmap.createBitmap(2400, 1600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        // the editor's state: the photo with the abs model mask on it
        FreedomRender render = new FreedomRender(new TextureBmpProvider(), new FilterImageCache());
        // A 600 x 400 view has the photo's 3:2 aspect, so the view and the output share one ratio.
        render.setViewSize(600, 400);
        render.setBackground(photo, null, 0, 0);
        render.addEvent(render.createStickerEvent(new float[]{0.1f, 0.1f, 0.1f, 0.5f, 0.5f, 0.1f, 0.5f, 0.5f}, 0, 222));
        File output = new File(app.getCacheDir(), "edit.jpg");
        // The crop rectangle 0, 0, 1, 1 covers the whole photo.
        Bundle bundle = SaveTask.buildBundle(null, ImageSaver.getPhotoSize(), photo, output, 0f, new float[]{0f, 0f, 1f, 1f}, render);

        Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
        final Recorder mine = new Recorder("manly42");
        Recorder other = new Recorder("manly7");
        // Both receivers sit on the same activity, so telling the two tasks apart has to happen by
        // task name, not by where they are registered.
        mine.register(editor);
        other.register(editor);

        TempSaverService.start(app, "manly42", new ArrayList<TextureBmpEntity>(), new ArrayList<FilterMaterialsInfoEntity>(), bundle, "save");
        // Under Robolectric, start only records the Intent; the service does not run until the
        // test builds it from that Intent.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(TempSaverService.class.getName(), intent.getComponent().getClassName());
        ServiceController<TempSaverService> service = Robolectric.buildService(TempSaverService.class, intent).create();
        // Flags 0, start id 1.
        service.startCommand(0, 1);
        // The save finishes on another thread, so the test polls for "finish" instead of asserting
        // at once.
        StandIn.await("the end of the save", new Callable<Boolean>() {
            public Boolean call() {
                return mine.heard.contains("finish");
            }
        });

        // onEnd reports the ".der" file derived from the output path, not edit.jpg itself, so the
        // expected string is built from that file.
        File der = RawBitmapFiles.toDerFile(output);
        // The exact list shows that no progress or error event came between start, end and finish.
        assertEquals("[start, end " + der.getAbsolutePath() + ", finish]", mine.heard.toString());
        assertTrue(other.heard.isEmpty());
        // Reads the width and height stored in the raw file.
        float[] size = RawBitmapFiles.readFloatPair(der);
        assertEquals(1024f, size[0], 0f);
        assertEquals(683f, size[1], 0.5f);
    }

    @Test
    public void aFailedSaveIsHeardAsAnErrorAndStillFinishes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FreedomRender render = new FreedomRender(new TextureBmpProvider(), new FilterImageCache());
        render.setViewSize(600, 400);
        // the output's folder doesn't exist, so nothing can be written
        Bundle bundle = SaveTask.buildBundle(null, ImageSaver.getPhotoSize(), new File(app.getCacheDir(), "photo.png"),
                new File(app.getCacheDir(), "gone/edit.jpg"), 0f, new float[]{0f, 0f, 1f, 1f}, render);

        // There is no photo write and the output folder is missing, so the save cannot produce its
        // file.
        Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
        final Recorder mine = new Recorder("manly42");
        mine.register(editor);
        TempSaverService.start(app, "manly42", new ArrayList<TextureBmpEntity>(), new ArrayList<FilterMaterialsInfoEntity>(), bundle, "save");
        Robolectric.buildService(TempSaverService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        StandIn.await("the end of the save", new Callable<Boolean>() {
            public Boolean call() {
                return mine.heard.contains("finish");
            }
        });
        // Error must be the second-to-last entry, which proves finish is still sent after a
        // failure; the whole list is the assertion message.
        assertTrue(mine.heard.toString(), mine.heard.get(mine.heard.size() - 2).startsWith("error "));
    }
}
