/*
 * Runs StoreActivity against a local ContentServer started through StandIn and checks paging, the
 * VIP gate, downloads, favourites and the Realm cache. Loading and downloading finish off the main
 * thread, so waitFor polls a condition while sleeping in real time and advancing the main looper,
 * and fails after 10 s. The grid helpers read views and, by reflection, the adapter's private
 * materials list; dataWithAbs writes a data folder with any number of abs materials for the paging
 * test. tearDown stops the server left in the field and closes RealmManager, so a test that stops
 * its server itself sets the field to null.
 */
package com.lorrelio.manly_pro.store;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.home.HomeExtraActivity;
import com.lorrelio.manly_pro.main.fragment.sticker.StickerViewHolder;
import com.lorrelio.manly_pro.pro.ProActivity;
import com.lorrelio.manly_pro.testing.StandIn;
import com.lorrelio.manly_pro.utils.CachedMaterial;
import com.lorrelio.manly_pro.utils.FileDownloader;
import com.lorrelio.manly_pro.utils.KeyValueRecord;
import com.lorrelio.manly_pro.utils.RealmManager;
import com.lorrelio.manly_pro.utils.data_service.MaterialsInfoEntity;
import com.lorrelio.manly_pro.utils.data_service.TypeInfoEntity;
import com.lorrelio.manly_pro.widget.StoreScrollLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import contentserver.ContentServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store screen against the stand-in content server: the type's materials page by page, the
 * VIP gate, the download of a free item and the favourite heart kept in the Realm cache.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {
    /**
     * Set by each test that starts a server, and set back to null once a test stops it itself, so
     * tearDown never stops the same server twice.
     */
    private ContentServer server;

    @Before
    public void setUp() {
        // A device has an ANDROID_ID (the analytics of the store's events read it).
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "3c9d0e5a7b1f2468");
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        RealmManager.getInstance().close();
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The 10000 ms deadline uses wall-clock time; each round sleeps 20 ms so background
        // threads progress and then advances the looper 20 ms so their posted callbacks run. The
        // condition is checked first, so one that already holds returns without waiting.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out: " + what);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static RecyclerView grid(StoreActivity store) {
        return (RecyclerView) store.findViewById(R.id.store_recycler_list);
    }

    private static StickerViewHolder cell(StoreActivity store, int position) {
        RecyclerView grid = grid(store);
        // Scrolls first and idles 50 ms so the row is laid out; the cast result is null if the
        // position still has no bound holder.
        grid.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return (StickerViewHolder) grid.findViewHolderForAdapterPosition(position);
    }

    /** The material the grid shows at `position` (the adapter keeps them to itself). */
    @SuppressWarnings("unchecked")
    private static MaterialsInfoEntity entityAt(StoreActivity store, int position) throws Exception {
        // The field is looked up by the name "materials", so renaming it in MaterialsAdapter makes
        // these tests throw NoSuchFieldException.
        Field materials = MaterialsAdapter.class.getDeclaredField("materials");
        materials.setAccessible(true);
        return ((List<MaterialsInfoEntity>) materials.get(grid(store).getAdapter())).get(position);
    }

    private static StoreActivity openStore(String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreActivity.class);
        intent.putExtra("type", type);
        return Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
    }

    private static String serverUrl(String path) {
        return "http://127.0.0.1:" + StandIn.port() + "/files/" + path;
    }

    /** A data folder like stubs/server/data, with `count` abs materials instead of four. */
    private static File dataWithAbs(int count) throws Exception {
        // Copies the stock home, banners, types, subtypes and plusDesc files and the abs images,
        // then writes a new materials.json in place of the stock one.
        File data = Files.createTempDirectory("store-data").toFile();
        File stock = new File("stubs/server/data");
        for (String name : new String[]{"home.json", "banners.json", "types.json", "subtypes.json", "plusDesc.html"}) {
            Files.copy(new File(stock, name).toPath(), new File(data, name).toPath());
        }
        File abs = new File(data, "files/abs");
        abs.mkdirs();
        for (File file : new File(stock, "files/abs").listFiles()) {
            Files.copy(file.toPath(), new File(abs, file.getName()).toPath());
        }
        StringBuilder json = new StringBuilder("[");
        for (int i = 1; i <= count; i++) {
            // Cycles through the four stock abs images: i = 1 gives abs_102, i = 3 gives abs_104,
            // i = 4 gives abs_101; uniqueID is 1000 + i, so ids run from 1001 to 1000 + count.
            String file = "files/abs/abs_10" + (1 + i % 4);
            // Every entry is free (isVip 0) with subType Classic; a comma goes before each entry
            // from the second on, so the array stays valid JSON.
            json.append(i > 1 ? "," : "").append("{\"uniqueID\":").append(1000 + i)
                    .append(",\"isVip\":0,\"thumbnailUrl\":\"").append(file).append("_thumb.png\"")
                    .append(",\"thumbnailSmallUrl\":\"").append(file).append("_small.png\"")
                    .append(",\"originalUrl\":\"").append(file).append(".png\"")
                    .append(",\"type\":\"abs\",\"dataType\":\"image\",\"subType\":\"Classic\",\"width\":400,\"height\":400")
                    .append(",\"disPlayName\":\"Abs ").append(i).append("\",\"disPlayColor\":\"#c8875a\"}");
        }
        Files.write(new File(data, "materials.json").toPath(), json.append("]").toString().getBytes(StandardCharsets.UTF_8));
        return data;
    }

    @Test
    public void storeFromHomeListsTheFirstTypePageByPage() throws Exception {
        // With 25 materials, page 1 holds 1001 to 1020 and the drag must append page 2, 1021 to
        // 1025.
        server = StandIn.start(dataWithAbs(25));
        Application app = RuntimeEnvironment.getApplication();

        HomeExtraActivity home = Robolectric.buildActivity(HomeExtraActivity.class).setup().get();
        home.findViewById(R.id.home_store).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), opened.getComponent().getClassName());
        final StoreActivity store = Robolectric.buildActivity(StoreActivity.class, opened).setup().get();

        // No "type" extra: the first of the server's types (abs) shows, page 1 holds 20.
        waitFor("page 1", new Callable<Boolean>() {
            public Boolean call() {
                return grid(store).getAdapter().getItemCount() == 20;
            }
        });
        // The abs grid uses two columns, unlike the filter type, which
        // subTypeStripAndTypeBarSwitchTheGrid shows using one.
        assertEquals(2, ((GridLayoutManager) grid(store).getLayoutManager()).getSpanCount());
        assertEquals(1001, entityAt(store, 0).uniqueID);
        // After another second the count is still 20, so page 2 is not loaded until the drag asks
        // for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(20, grid(store).getAdapter().getItemCount());

        // Scrolled to the end, a drag over the layout asks for page 2, which is appended.
        cell(store, 19);
        StoreScrollLayout layout = (StoreScrollLayout) store.findViewById(R.id.scrollView);
        long t = SystemClock.uptimeMillis();
        // Down at y 300, moves to 250 and 150, up at 150: a 150 px upward drag over 150 ms,
        // delivered straight to the StoreScrollLayout.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 250, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 150, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 150, 0));
        waitFor("page 2", new Callable<Boolean>() {
            public Boolean call() {
                return grid(store).getAdapter().getItemCount() == 25;
            }
        });
        assertEquals(1021, entityAt(store, 20).uniqueID);
        assertEquals(1025, entityAt(store, 24).uniqueID);
    }

    /** The stock data: abs 101 free, 102 VIP, 103 free, 104 VIP. */
    private StoreActivity openAbsWithStockServer() throws Exception {
        // Starts the server with its stock data; the wait needs four rows and a first originalUrl
        // that starts with "http", not just any four rows.
        server = StandIn.start();
        final StoreActivity store = openStore("abs");
        waitFor("abs page 1", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return grid(store).getAdapter().getItemCount() == 4 && entityAt(store, 0).originalUrl.startsWith("http");
            }
        });
        return store;
    }

    @Test
    public void vipItemOpensProForAnUnpaidUser() throws Exception {
        StoreActivity store = openAbsWithStockServer();
        Application app = RuntimeEnvironment.getApplication();
        MaterialsInfoEntity vip = entityAt(store, 1);
        assertEquals(102, vip.uniqueID);

        StickerViewHolder cell = cell(store, 1);
        // The VIP cell shows icon_pro, and both the cell and its sign image open ProActivity.
        assertEquals(R.drawable.icon_pro, shadowOf(cell.signImage.getDrawable()).getCreatedFromResId());
        cell.itemView.performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ProActivity.class.getName(), next.getComponent().getClassName());
        cell.signImage.performClick();
        assertEquals(ProActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Nothing was fetched for it.
        assertFalse(FileDownloader.isDownloading(vip.originalUrl));
        // No download was started for the VIP item, no file exists for it, and the two taps queued
        // no third intent.
        assertFalse(MaterialsInfoEntity.getFile(app, vip).exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void freeItemDownloadsThenOpensThePhotoPicker() throws Exception {
        final StoreActivity store = openAbsWithStockServer();
        Application app = RuntimeEnvironment.getApplication();
        final MaterialsInfoEntity free = entityAt(store, 0);
        assertEquals(101, free.uniqueID);
        final File file = MaterialsInfoEntity.getFile(app, free);
        assertFalse(file.exists());

        StickerViewHolder cell = cell(store, 0);
        // An item not yet downloaded shows downloadstore_32; the tap starts the download and no
        // activity.
        assertEquals(R.drawable.downloadstore_32, shadowOf(cell.signImage.getDrawable()).getCreatedFromResId());
        cell.itemView.performClick();
        assertNull("a download opens nothing", shadowOf(app).getNextStartedActivity());
        waitFor("the download", new Callable<Boolean>() {
            public Boolean call() {
                // The file can exist before writing ends, so the wait also needs FileDownloader to
                // report the URL as no longer downloading.
                return file.exists() && !FileDownloader.isDownloading(free.originalUrl);
            }
        });
        // The saved bytes must equal the stock abs_101.png exactly.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/files/abs/abs_101.png").toPath()),
                Files.readAllBytes(file.toPath()));

        // Downloaded: the cell shows the heart, and a tap hands the material to the photo picker.
        cell = cell(store, 0);
        assertEquals(R.drawable.xml_like_stoe, shadowOf(cell.signImage.getDrawable()).getCreatedFromResId());
        cell.itemView.performClick();
        // PhotoSelectActivity receives the type, the local file path and the entity itself under
        // "passedentity".
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PhotoSelectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("abs", next.getStringExtra("type"));
        assertEquals(file.getPath(), next.getStringExtra("file"));
        MaterialsInfoEntity passed = next.getParcelableExtra("passedentity");
        assertEquals(101, passed.uniqueID);
        assertEquals(free.originalUrl, passed.originalUrl);
    }

    @Test
    public void aDownloadCutOffTurnsItsCellBack() throws Exception {
        StoreActivity store = openAbsWithStockServer();
        final MaterialsInfoEntity free = entityAt(store, 0);
        // The stock server is stopped and the field set to null so tearDown does not stop it
        // again; a plain ServerSocket then takes the same port.
        server.stop();
        server = null;
        // A server that takes the connection and drops it once the cell shows the download.
        final CountDownLatch drop = new CountDownLatch(1);
        final ServerSocket socket = new ServerSocket(StandIn.port());
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        // Each connection is accepted and held open until the latch opens, then
                        // closed without a response, so the download fails partway.
                        Socket connection = socket.accept();
                        drop.await();
                        connection.close();
                    }
                } catch (Exception closed) {
                }
            }
        }).start();
        try {
            cell(store, 0).itemView.performClick();
            // The progress bar is visible while the connection is held; once the latch opens, the
            // failure must set it back to INVISIBLE and bring back the download icon.
            assertEquals(View.VISIBLE, cell(store, 0).progressBar.getVisibility());
            drop.countDown();
            waitFor("the failure shown", new Callable<Boolean>() {
                public Boolean call() {
                    return !FileDownloader.isDownloading(free.originalUrl)
                            && cell(store, 0).progressBar.getVisibility() == View.INVISIBLE;
                }
            });
            StickerViewHolder cell = cell(store, 0);
            assertEquals(View.INVISIBLE, cell.progressBar.getVisibility());
            assertEquals(R.drawable.downloadstore_32, shadowOf(cell.signImage.getDrawable()).getCreatedFromResId());
        } finally {
            // Closes the socket whether or not the assertions pass, which frees the port and ends
            // the accept thread.
            socket.close();
        }
    }

    @Test
    public void favouriteAndCachedListSurviveARestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // abs 103 was downloaded before.
        MaterialsInfoEntity downloaded = new MaterialsInfoEntity();
        // Three bytes are written at the path getFile maps abs_103's server URL to, so the store
        // sees 103 as downloaded and shows the heart for it.
        downloaded.originalUrl = serverUrl("abs/abs_103.png");
        File file = MaterialsInfoEntity.getFile(app, downloaded);
        Files.write(file.toPath(), new byte[]{1, 2, 3});

        server = StandIn.start();
        ActivityController<StoreActivity> first = Robolectric.buildActivity(StoreActivity.class, new Intent(app, StoreActivity.class).putExtra("type", "abs")).setup();
        final StoreActivity store = first.get();
        waitFor("abs page 1", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return grid(store).getAdapter().getItemCount() == 4 && entityAt(store, 0).originalUrl.startsWith("http");
            }
        });
        // The types, sub-types and the page's rows reach the cache in the background.
        waitFor("the cache", new Callable<Boolean>() {
            public Boolean call() {
                // Opens the Realm before the queries and closes it after each poll; it waits for 4
                // cached abs materials, 2 KeyValueRecord rows keyed "abs" and 9 types.
                RealmManager.getInstance().getRealm(RuntimeEnvironment.getApplication());
                boolean cached = RealmManager.getInstance().queryList(CachedMaterial.class, "type", "abs", null).size() == 4
                        && RealmManager.getInstance().queryList(KeyValueRecord.class, "key", "abs", null).size() == 2
                        && RealmManager.getInstance().queryAll(TypeInfoEntity.class, null).size() == 9;
                RealmManager.getInstance().close();
                return cached;
            }
        });

        StickerViewHolder cell = cell(store, 2);
        assertEquals(103, entityAt(store, 2).uniqueID);
        // The heart starts unselected, and one tap selects it and marks the material as a
        // favourite.
        assertFalse(cell.signImage.isSelected());
        cell.signImage.performClick();
        assertTrue(cell(store, 2).signImage.isSelected());
        // The first activity is paused, stopped and destroyed, and the server is stopped, so the
        // second start can reach only the cache.
        first.pause().stop().destroy();
        server.stop();
        server = null;

        // A new start without the server: types, sub-types and materials come from the cache.
        final StoreActivity again = openStore("abs");
        // With no server, the 9 types, 3 sub-types and 4 materials, and the favourite flag on 103
        // only, must all come from the cache.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView types = (RecyclerView) again.findViewById(R.id.store_type_recycler);
        assertEquals(9, types.getAdapter().getItemCount());
        RecyclerView subTypes = (RecyclerView) again.findViewById(R.id.sub_type_recycler);
        assertEquals(3, subTypes.getAdapter().getItemCount());
        assertEquals(4, grid(again).getAdapter().getItemCount());
        assertEquals(103, entityAt(again, 2).uniqueID);
        assertEquals(1, entityAt(again, 2).isFavourite);
        assertEquals(0, entityAt(again, 0).isFavourite);
        assertTrue(cell(again, 2).signImage.isSelected());

        // Tapping the heart again clears it in the cache too.
        cell(again, 2).signImage.performClick();
        RealmManager.getInstance().getRealm(app);
        // The Realm is opened around the query; no cached material may still have isFavourite
        // equal to 1.
        assertEquals(0, RealmManager.getInstance().queryListByInt(CachedMaterial.class, "isFavourite", 1, null).size());
        RealmManager.getInstance().close();
    }

    @Test
    public void subTypeStripAndTypeBarSwitchTheGrid() throws Exception {
        // Three sub-types are expected: All, Classic and Shredded.
        final StoreActivity store = openAbsWithStockServer();
        final RecyclerView subTypes = (RecyclerView) store.findViewById(R.id.sub_type_recycler);
        waitFor("abs sub-types", new Callable<Boolean>() {
            public Boolean call() {
                return subTypes.getAdapter().getItemCount() == 3;
            }
        });

        // "Shredded" (after All and Classic) keeps 103 and 104.
        subTypes.scrollToPosition(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // The tap goes to the third sub-type, at position 2; the grid must change to 103 and 104
        // only.
        subTypes.findViewHolderForAdapterPosition(2).itemView.performClick();
        waitFor("shredded", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return grid(store).getAdapter().getItemCount() == 2 && entityAt(store, 0).uniqueID == 103;
            }
        });
        assertEquals(104, entityAt(store, 1).uniqueID);

        // The type bar's "filter" (eighth of the server's types) shows filters one per row.
        RecyclerView types = (RecyclerView) store.findViewById(R.id.store_type_recycler);
        // Position 7 of the type bar is "filter"; after the tap the grid holds 4 filter entries in
        // a single column.
        types.scrollToPosition(7);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        types.findViewHolderForAdapterPosition(7).itemView.performClick();
        waitFor("filters", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return grid(store).getAdapter().getItemCount() == 4 && "filter".equals(entityAt(store, 0).type);
            }
        });
        assertEquals(1, ((GridLayoutManager) grid(store).getLayoutManager()).getSpanCount());
    }
}
