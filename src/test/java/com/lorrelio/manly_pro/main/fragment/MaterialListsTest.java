/*
 * Robolectric tests that load the editor's material lists from a ContentServer started through
 * StandIn. Each test hosts one fragment in Host via host(), which sets its "type" argument and
 * commits it at once. Loading happens off the main thread, so waitFor polls a condition while
 * advancing the main looper, and row() scrolls and idles until a list row is laid out so it can be
 * clicked. Host's callbacks record every material, file and category the lists hand over, and the
 * tests read those records back. tearDown stops the server and closes the Realm instance after
 * every test.
 */
package com.lorrelio.manly_pro.main.fragment;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.main.fragment.double_list.MaterialsListFragment;
import com.lorrelio.manly_pro.main.fragment.double_list.MaterialsSelectionListener;
import com.lorrelio.manly_pro.main.fragment.double_list.adapter.BaseMaterialAdapter;
import com.lorrelio.manly_pro.main.fragment.sticker.StickerFragment;
import com.lorrelio.manly_pro.main.fragment.sticker.StickerListener;
import com.lorrelio.manly_pro.store.StoreActivity;
import com.lorrelio.manly_pro.testing.Editors;
import com.lorrelio.manly_pro.testing.StandIn;
import com.lorrelio.manly_pro.utils.RealmManager;
import com.lorrelio.manly_pro.utils.data_service.MaterialsInfoEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor's material lists against the stand-in server: the double list (MaterialsListFragment)
 * and the tattoo / accessories grid (sticker.StickerFragment), each hosted the way the editor
 * hosts them (the host implements their listener).
 */
@RunWith(RobolectricTestRunner.class)
public class MaterialListsTest {
    /**
     * Assigned by each test when it starts its server and stopped in tearDown; the null check
     * covers a test that fails before starting one.
     */
    private ContentServer server;

    /** Stands for the editor: records what the lists hand it. */
    public static class Host extends FragmentActivity implements MaterialsSelectionListener, StickerListener {
        /**
         * The three lists are filled in step by the callbacks, so index i in each refers to the
         * same hand-over; only the sticker callback adds to stickerTypes.
         */
        final List<MaterialsInfoEntity> chosen = new ArrayList<>();
        final List<File> files = new ArrayList<>();
        final List<String> stickerTypes = new ArrayList<>();

        @Override
        public synchronized void onMaterialChosen(MaterialsInfoEntity info, File file, boolean isFav, int[] locInScreen) {
            chosen.add(info);
            files.add(file);
        }

        @Override
        public void onDataLoaded(boolean hasData) {
        }

        @Override
        public MaterialsInfoEntity getCurrentMaterial() {
            // Reports that no material is currently applied.
            return null;
        }

        @Override
        public void onMaterialCleared() {
        }

        @Override
        public void onPageRefresh() {
        }

        @Override
        public synchronized void onStickerReady(MaterialsInfoEntity item, File materialFile, int stickerType, String category) {
            chosen.add(item);
            files.add(materialFile);
            stickerTypes.add(category);
        }

        @Override
        public void onCloseRequested() {
        }
    }

    @Before
    public void setUp() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "7a1c3e5f9b2d4086");
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        // Runs after every test, including one that failed before starting a server.
        RealmManager.getInstance().close();
    }

    /**
     * Checks the condition before each pause, so a condition that is already true returns at once.
     * Otherwise it sleeps about 20 ms and advances the looper 20 ms per round, until a 10-second
     * wall-clock deadline throws an AssertionError naming what.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out: " + what);
            Thread.sleep(20);
            // The sleep gives background threads real time to work, and idling the main looper
            // runs whatever they posted back, such as adapter updates.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static Host host(Fragment fragment, String type) {
        // setup() drives the activity through create, start and resume, so it can host a fragment
        // straight away.
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        Bundle arguments = new Bundle();
        // The fragments take their material type from this argument, so it must be set before the
        // fragment is added.
        arguments.putString("type", type);
        fragment.setArguments(arguments);
        // commitNow, rather than commit, lets the caller find the fragment's views by id as soon
        // as host() returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Returns null for a position that has not been laid out, which is why the scroll and the
        // 50 ms idle come first.
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void doubleListAppliesTheFirstMaterialAndFiltersBySubType() throws Exception {
        server = StandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        final Host host = host(new MaterialsListFragment(), "ColorLens");
        final RecyclerView strip = (RecyclerView) host.findViewById(R.id.recycler_classification);
        final RecyclerView list = (RecyclerView) host.findViewById(R.id.recycler_detail);

        // "none" + the four lenses; store and favourites + All + the two sub-types.
        waitFor("the lenses", new Callable<Boolean>() {
            public Boolean call() {
                // Both adapters must reach their counts, because the strip and the detail list
                // fill from separate data.
                return list.getAdapter().getItemCount() == 5 && strip.getAdapter().getItemCount() == 5;
            }
        });
        // The first lens is fetched and applied on its own.
        waitFor("the first lens applied", new Callable<Boolean>() {
            public Boolean call() {
                synchronized (host) {
                    return host.chosen.size() == 1;
                }
            }
        });
        // The applied lens must be material 113, and its file must already be on disk when the
        // callback fires.
        assertEquals(113, host.chosen.get(0).uniqueID);
        assertTrue(host.files.get(0).exists());

        // Sub-type "Vivid" (after store, favourites, All, Natural) narrows the list; its request ends.
        row(strip, 4).itemView.performClick();
        waitFor("the vivid lenses", new Callable<Boolean>() {
            public Boolean call() {
                BaseMaterialAdapter adapter = (BaseMaterialAdapter) list.getAdapter();
                // Waiting for the loading view to go GONE, and not only for the count, shows that
                // the sub-type request has finished.
                return adapter.getItemCount() == 3
                        && host.findViewById(R.id.detail_loading).getVisibility() == View.GONE;
            }
        });
        BaseMaterialAdapter vivid = (BaseMaterialAdapter) list.getAdapter();
        // Index 0 is the leading "none" entry, so the two Vivid lenses sit at indexes 1 and 2.
        assertEquals(115, ((MaterialsInfoEntity) vivid.getItem(1)).uniqueID);
        assertEquals(116, ((MaterialsInfoEntity) vivid.getItem(2)).uniqueID);

        // Favourites: none yet.
        row(strip, 1).itemView.performClick();
        // One idle is enough here: the empty view is expected without any server round trip being
        // waited for.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, host.findViewById(R.id.detail_no_data).getVisibility());

        // The store entry opens the store on the same type.
        row(strip, 0).itemView.performClick();
        // Returns the intent started by the store entry's click, so its target and extra can be
        // checked.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("ColorLens", store.getStringExtra("type"));
    }

    @Test
    public void stickerGridHandsADownloadedTattooToTheEditor() throws Exception {
        server = StandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        // Tattoo 111 was downloaded before.
        MaterialsInfoEntity downloaded = new MaterialsInfoEntity();
        // The URL is built on the server's own port, so getFile maps it to the same local file the
        // fragment computes for tattoo 111. Writing three bytes there makes that file exist.
        downloaded.originalUrl = "http://127.0.0.1:" + StandIn.port() + "/files/tattoo/tattoo_111.png";
        File file = MaterialsInfoEntity.getFile(app, downloaded);
        Files.write(file.toPath(), new byte[]{1, 2, 3});

        final Host host = host(new StickerFragment(), "tattoo");
        final RecyclerView grid = (RecyclerView) host.findViewById(R.id.sticker_recycler);
        final RecyclerView strip = (RecyclerView) host.findViewById(R.id.sticker_type_recycler);
        waitFor("the tattoos", new Callable<Boolean>() {
            public Boolean call() {
                // Four tattoos in the grid; the strip has store, favourites, All and two
                // sub-types.
                return grid.getAdapter().getItemCount() == 4 && strip.getAdapter().getItemCount() == 5;
            }
        });

        // The assertions follow the click without any wait, so tattoo 111, found already on disk,
        // is handed to the host directly with that same File.
        row(grid, 2).itemView.performClick();
        assertEquals(1, host.chosen.size());
        assertEquals(111, host.chosen.get(0).uniqueID);
        assertEquals(file, host.files.get(0));
        assertEquals("tattoo", host.stickerTypes.get(0));

        // Sub-type "Script" (after store, favourites, All, Tribal) keeps its two.
        row(strip, 4).itemView.performClick();
        waitFor("the script tattoos", new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getItemCount() == 2;
            }
        });
        row(strip, 0).itemView.performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("tattoo", store.getStringExtra("type"));
        // Opening the store starts another activity and leaves the host running.
        assertFalse(host.isFinishing());
    }

    @Test
    public void aRefreshedStickerGridTakesPageOneFromTheServerAndPagesOnFromIt() throws Exception {
        // 25 tattoos: a page of 20, then 5.
        File data = Files.createTempDirectory("sticker-data").toFile();
        File stock = new File("stubs/server/data");
        Files.copy(new File(stock, "subtypes.json").toPath(), new File(data, "subtypes.json").toPath());
        StringBuilder json = new StringBuilder("[");
        for (int i = 1; i <= 25; i++) {
            // The entries get ids 2001 to 2025, all in sub-type Tribal, each with its own
            // originalUrl t1.png to t25.png and a shared thumbnail.
            json.append(i > 1 ? "," : "").append("{\"uniqueID\":").append(2000 + i)
                    .append(",\"isVip\":0,\"thumbnailUrl\":\"files/tattoo/tattoo_109_thumb.png\",\"originalUrl\":\"files/tattoo/t")
                    .append(i).append(".png\",\"type\":\"tattoo\",\"subType\":\"Tribal\",\"width\":400,\"height\":400}");
        }
        Files.write(new File(data, "materials.json").toPath(), json.append("]").toString().getBytes("UTF-8"));
        server = StandIn.start(data);
        final StickerFragment grid = new StickerFragment();
        final Host host = host(grid, "tattoo");
        final RecyclerView list = (RecyclerView) host.findViewById(R.id.sticker_recycler);
        Callable<Boolean> pageOne = new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == 20;
            }
        };
        Callable<Boolean> pagesOneAndTwo = new Callable<Boolean>() {
            public Boolean call() {
                // Each poll scrolls to the last row, which makes the grid ask for the next page;
                // the count reaches 25 once page 2 (five items) is appended.
                list.scrollToPosition(list.getAdapter().getItemCount() - 1);
                return list.getAdapter().getItemCount() == 25;
            }
        };
        waitFor("page 1", pageOne);
        waitFor("page 2", pagesOneAndTwo);
        // At the end of the list it asks for page 3, which is empty.
        waitFor("page 3 asked for", new Callable<Boolean>() {
            public Boolean call() {
                // Scrolling to the last row again triggers the request for page 3; the private
                // currentPage field, read through Editors.field, shows it was made.
                list.scrollToPosition(24);
                return (int) Editors.field(grid, "currentPage") == 3;
            }
        });
        // Lets the empty page-3 answer be handled before the refresh starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        list.scrollToPosition(0);

        // The editor refreshes the grid as it opens the panel again: the server's page 1 replaces
        // the 25 cached, and scrolling brings page 2 again.
        grid.refreshMaterials();
        waitFor("page 1 again", pageOne);
        waitFor("page 2 again", pagesOneAndTwo);
    }
}
