/*
 * Drives a FreedomRender over the 64x48 PNG written in setUp, with the ShadowMyGl shadow
 * installed. It checks that edits are applied on the GL thread and undone and redone as one list,
 * and that a checkpoint is restored on undo. It also checks that edits carried through a Parcel
 * are replayed by SaveTask, and that the editor view starts its GL thread after being attached
 * again. The anonymous BitmapSource and RenderConfig log each request with the calling thread's
 * name into calls, which is how the tests tell which thread did the work. newRender wraps draw()
 * to count finished frames in drawn, and awaitFrame waits on that counter, so assertions about
 * GL-side state follow a completed frame.
 */
package cn.beltevo.slamtexture.render.gl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Parcel;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.beltevo.gpuimageplus.beauty.LutFilter;
import cn.beltevo.slamtexture.render.BitmapSource;
import cn.beltevo.slamtexture.render.RawBitmapFiles;
import cn.beltevo.slamtexture.render.RenderConfig;
import cn.beltevo.slamtexture.render.RenderThread;
import cn.beltevo.slamtexture.render.ViewTransform;
import cn.beltevo.slamtexture.render.WaaaTextureView;
import cn.beltevo.slamtexture.shadows.ShadowMyGl;
import cn.beltevo.slamtexture.waaaaahhh.event.BrushEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.FilterToken;
import cn.beltevo.slamtexture.waaaaahhh.event.GlQueneEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.RCToken;
import cn.beltevo.slamtexture.waaaaahhh.event.ReshapeEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.SaveEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.StickerEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoRedoBase;
import cn.beltevo.slamtexture.waaaaahhh.service.SaveTask;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The engine on a photo, with the EGL10 and libxenoblade stand-ins: edits go through the GL thread
 * (RenderThread), the global undo/redo, and the full-size save that gets the edits back from a
 * parcel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMyGl.class)
public class FreedomRenderTest {
    /**
     * These ids go to createStickerEvent and createFilterToken, and the tests look for them again
     * in the calls log, so the two values must stay distinct.
     */
    private static final int STICKER_ID = 5;
    private static final int FILTER_ID = 7;

    /**
     * This list is synchronized because the sources append to it from the GL thread while the test
     * thread reads it with contains.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private File photo;
    private FreedomRender render;
    private RenderThread glThread;

    /**
     * Returns a new 16x16 bitmap for any index and records the request with its thread. The sample
     * size is always 1, so no downscaling is asked for.
     */
    private final BitmapSource bitmaps = new BitmapSource() {
        @Override
        public int getSampleSize(File file, int width, int height) {
            return 1;
        }

        @Override
        public Bitmap getBitmap(int index) {
            calls.add("bitmap " + index + " on " + Thread.currentThread().getName());
            return Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        }
    };

    /**
     * Every id yields a LutFilter with a blank 8x8 lookup bitmap, and each request is logged with
     * its thread.
     */
    private final RenderConfig filters = new RenderConfig() {
        @Override
        public GPUImageFilter getFilter(int id) {
            calls.add("filter " + id + " on " + Thread.currentThread().getName());
            LutFilter filter = new LutFilter();
            filter.setLutBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
            return filter;
        }
    };

    @Before
    public void setUp() throws Exception {
        // A 64x48 image, which is where the expected ratio 64/48 (about 1.3333) and the saved size
        // of 64 by 48 come from.
        photo = File.createTempFile("photo", ".png");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @After
    public void tearDown() throws Exception {
        // Only tests that started a GL thread set glThread. The join is bounded at 5 seconds so a
        // stuck thread cannot hang the suite.
        if (glThread != null) {
            glThread.quit();
            glThread.join(5000);
        }
    }

    /**
     * Starts the engine's GL thread on a surface, as WaaaTextureView does.
     */
    private void startGl(FreedomRender render) {
        // The render is given its thread, and a surface carrying it as renderer is made available
        // at 64x48 and added, all before the thread starts.
        glThread = new RenderThread();
        render.setRenderThread(glThread);
        RenderThread.TextureSurface surface = new RenderThread.TextureSurface();
        surface.setRenderer(render);
        surface.onSurfaceTextureAvailable(new SurfaceTexture(0), 64, 48);
        glThread.addSurface(surface);
        glThread.start();
    }

    /**
     * Waits until a whole frame has been drawn after this call: the GL work queued so far, then the
     * frame of the draw that ran it. (Work queued while the queue runs joins that same draw, so a
     * second queued task would not prove a frame.)
     */
    private void awaitFrame(FreedomRender render) throws InterruptedException {
        // The runnable records the frame count at the moment the queue runs it. The loop then
        // needs drawn to go past that value, which means the draw that ran the queue has returned.
        // Example: if the runnable runs while drawn is 3, the wait ends when drawn reaches 4.
        final int[] queuedIn = {-1};
        render.postRunnable(new Runnable() {
            @Override
            public void run() {
                synchronized (drawn) {
                    queuedIn[0] = drawn[0];
                }
            }
        });
        // There is a 10 second deadline, and the assertion fails instead of letting wait(0) block
        // forever. The condition is rechecked after every wakeup, so early or spurious wakeups are
        // harmless.
        long end = System.currentTimeMillis() + 10000;
        synchronized (drawn) {
            while (queuedIn[0] < 0 || drawn[0] <= queuedIn[0]) {
                long left = end - System.currentTimeMillis();
                assertTrue("GL thread stopped", left > 0);
                drawn.wait(left);
            }
        }
    }

    /**
     * Whole frames drawn on the GL thread (draw() returned).
     */
    private final int[] drawn = {0};

    /**
     * Each completed draw increments drawn under its lock and wakes awaitFrame. The view size and
     * background photo are set before any test touches the render.
     */
    private FreedomRender newRender() {
        FreedomRender render = new FreedomRender(bitmaps, filters) {
            @Override
            public void draw() {
                super.draw();
                synchronized (drawn) {
                    drawn[0]++;
                    drawn.notifyAll();
                }
            }
        };
        render.setViewSize(64, 48);
        render.setBackground(photo, null, 0, 0);
        return render;
    }

    @Test
    public void editsRunOnTheGlThreadAndUndoRedoTheList() throws Exception {
        render = newRender();
        // counts[0] holds the latest undo count the announcer reports, and counts[1] the latest
        // redo count.
        final int[] counts = new int[2];
        render.getRedoUndoAnnouncer().setListener(new UndoRedoBase.UndoRedoListener() {
            @Override
            public void onRedoCountChanged(int count) {
                counts[1] = count;
            }

            @Override
            public void onCanRedoChanged(boolean canRedo) {
            }

            @Override
            public void onUndoCountChanged(int count) {
                counts[0] = count;
            }

            @Override
            public void onCanUndoChanged(boolean canUndo) {
            }
        });
        startGl(render);

        StickerEvent sticker = render.createStickerEvent(new float[]{0.2f, 0.2f, 0.2f, 0.6f, 0.6f, 0.2f, 0.6f, 0.6f}, 0, STICKER_ID);
        ReshapeEvent reshape = render.createReshapeEvent();
        reshape.mash(new PointF(20, 20), new PointF(30, 24), 20, 1);
        reshape.save();
        BrushEvent beautyBrush = render.createBrushEvent();
        beautyBrush.newPath(5, 0.3f, new PointF(10, 10), new ArrayList<>(Arrays.asList(new PointF(10, 10), new PointF(20, 14))));
        beautyBrush.addPoint(new PointF(10, 10), new PointF(20, 14));
        FilterToken filter = render.createFilterToken(FILTER_ID, null);
        filter.setCurrentFilterProgress(0.8f);
        // The four edits are added back to back. Only after awaitFrame are the event count, the
        // undo count and the logged thread names checked.
        render.addEvent(sticker);
        render.addEvent(reshape);
        render.addEvent(beautyBrush);
        render.addEvent(filter);
        awaitFrame(render);

        assertEquals(4, render.getEvents().size());
        assertEquals(4, counts[0]);
        assertTrue(calls.contains("bitmap " + STICKER_ID + " on TextureViewGL Renderer"));
        // The beauty brush's filter is looked up under the id "beauty".hashCode(), not a numeric
        // constant.
        assertTrue(calls.contains("filter " + "beauty".hashCode() + " on TextureViewGL Renderer"));
        assertTrue(calls.contains("filter " + FILTER_ID + " on TextureViewGL Renderer"));

        // Undo removes the last edit, the filter, leaving three events with an undo count of 3 and
        // a redo count of 1. Redo puts the same object back and returns the counts to 4 and 0.
        render.undo(null);
        awaitFrame(render);
        assertEquals(3, render.getEvents().size());
        assertNull(render.findEvent(FilterToken.class));
        assertEquals(3, counts[0]);
        assertEquals(1, counts[1]);

        render.redo(null);
        awaitFrame(render);
        assertEquals(filter, render.findEvent(FilterToken.class));
        assertEquals(4, counts[0]);
        assertEquals(0, counts[1]);

        // A new edit after an undo drops what could be redone.
        render.undo(null);
        // canRedo is checked before any frame runs, so the redo side is expected to be cleared
        // when addEvent is called. The final awaitFrame lets the queued work finish before
        // tearDown quits the thread.
        render.addEvent(render.createFilterToken(FILTER_ID, null));
        assertFalse(render.getRedoUndoAnnouncer().canRedo());
        awaitFrame(render);
    }

    @Test
    public void undoBackToACheckpointRestoresItsLayout() throws Exception {
        render = newRender();
        startGl(render);
        render.addEvent(render.createStickerEvent(new float[]{0.2f, 0.2f, 0.2f, 0.6f, 0.6f, 0.2f, 0.6f, 0.6f}, 0, STICKER_ID));
        awaitFrame(render);
        File dir = photo.getParentFile();
        // The checkpoint leaves the event list as the single SaveEvent returned by getSaveTarget.
        // Its screen file appears asynchronously, hence the polling of up to 100 times 50 ms.
        render.checkpoint(dir);
        awaitFrame(render);
        SaveEvent checkpoint = render.getSaveTarget();
        assertEquals(Collections.singletonList(checkpoint), render.getEvents());
        for (int i = 0; i < 100 && !checkpoint.getScreenFile().exists(); i++) {
            Thread.sleep(50);
        }
        assertTrue(checkpoint.getScreenFile().exists());

        // The user turns the photo and filters it; undoing the filter goes back to the checkpoint.
        render.getLayoutHelper().setDegree(90);
        render.addEvent(render.createFilterToken(FILTER_ID, null));
        awaitFrame(render);
        final float[] ratio = {0f};
        final CountDownLatch told = new CountDownLatch(1);
        // The listener may be called on another thread, so the ratio travels through an array and
        // a latch. The expected ratio is the photo's 64/48, and the degree is back to 0 even
        // though it was set to 90 after the checkpoint.
        render.undo(new SaveEvent.ViewSizeListener() {
            @Override
            public void onViewSizeChanged(float r) {
                ratio[0] = r;
                told.countDown();
            }
        });
        assertTrue(told.await(10, TimeUnit.SECONDS));
        assertEquals(64f / 48f, ratio[0], 1e-4f);
        assertEquals(0f, render.getLayoutHelper().getDegree(), 0f);
        assertEquals(Collections.singletonList(checkpoint), render.getEvents());
    }

    @Test
    public void saveReplaysTheParceledEdits() throws Exception {
        render = newRender();
        // No GL thread is started here: the edits are only collected, and SaveTask replays them
        // later on the calling thread.
        ReshapeEvent reshape = render.createReshapeEvent();
        reshape.mash(new PointF(30, 24), new PointF(40, 24), 40, 1);
        render.addEvent(render.createStickerEvent(new float[]{0.1f, 0.1f, 0.1f, 0.5f, 0.5f, 0.1f, 0.5f, 0.5f}, 0, STICKER_ID));
        render.addEvent(reshape);
        render.addEvent(render.createFilterToken(FILTER_ID, null));

        File output = File.createTempFile("saved", ".jpg");
        Bundle bundle = SaveTask.buildBundle(null, 100, photo, output, 0f, new float[]{0f, 0f, 1f, 1f}, render);
        Parcel parcel = Parcel.obtain();
        // The bundle goes through a real Parcel and is read back with Intent.CREATOR, so the
        // events arrive only if their parcel code round-trips. The class loader must be set before
        // getExtras so the event classes can be found.
        new Intent().putExtras(bundle).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        intent.setExtrasClassLoader(getClass().getClassLoader());
        ArrayList<GlQueneEvent> restored = intent.getExtras().getParcelableArrayList("freedon_events");
        assertEquals(3, restored.size());
        assertTrue(restored.get(0) instanceof StickerEvent);
        // The reshape is compared by its clip coordinates with zero tolerance, so the parcel must
        // carry them exactly.
        assertArrayEquals(reshape.getOffscreenArrayPair().getClipCoords(),
                ((ReshapeEvent) restored.get(1)).getOffscreenArrayPair().getClipCoords(), 0f);
        assertTrue(restored.get(2) instanceof FilterToken);

        // The log is cleared so the checks below see only the save's own requests, which must come
        // from the test thread.
        calls.clear();
        String saved = new SaveTask(bitmaps, filters).run(intent, null);

        // run returns the path that RawBitmapFiles.toDerFile derives from the output file. The
        // float pair read back from it is 64 and 48, the photo's full size.
        assertEquals(RawBitmapFiles.toDerFile(output).getAbsolutePath(), saved);
        float[] size = RawBitmapFiles.readFloatPair(new File(saved));
        assertEquals(64f, size[0], 0f);
        assertEquals(48f, size[1], 0f);
        assertTrue(calls.contains("bitmap " + STICKER_ID + " on " + Thread.currentThread().getName()));
        assertTrue(calls.contains("filter " + FILTER_ID + " on " + Thread.currentThread().getName()));
    }

    @Test
    public void editorViewCanBeAttachedAgain() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        WaaaTextureView view = new WaaaTextureView(activity);
        render = newRender();
        // The view is added, removed and added again. glThread is stored so tearDown stops it, and
        // any state other than NEW shows the thread was started.
        view.setMyGlRender(render);

        root.addView(view);
        root.removeView(view);
        root.addView(view);

        glThread = view.getGLTextureThread();
        assertNotEquals(Thread.State.NEW, glThread.getState());
    }

    /**
     * The rotate tool's flip stores its crop right to left: the token's helper reports it mirrored,
     * and the content ratio it gives stays the photo's (positive).
     */
    @Test
    public void flippedCropIsMirroredWithThePhotoRatio() {
        render = newRender();
        // With the crop {1,0,0,1} the helper reports a mirror, and its view ratio stays the
        // positive 64/48. Replacing the crop with {0,0,1,1} clears the mirror.
        RCToken token = render.createRotateCropToken(0f, new float[]{1f, 0f, 0f, 1f});
        ViewTransform helper = token.getXYHelper(render.getImageWidth(), render.getImageHeight());
        assertTrue(helper.isMirrored());
        assertEquals(64f / 48f, helper.getViewRatio(), 1e-6f);

        token.setAfterRect(new float[]{0f, 0f, 1f, 1f});
        assertFalse(token.getXYHelper(render.getImageWidth(), render.getImageHeight()).isMirrored());
    }
}
