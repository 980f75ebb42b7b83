/*
 * Tests of HomeConfigLoader: it fetches the home config from the local ContentServer, publishes
 * the entries to the static HomeConfigs.entries that FeedbackPrompter reads, and writes the answer
 * to jsoncache/home.json. Loading runs asynchronously, so each test polls with StandIn.await.
 * setUp clears the static entries so a test only sees what its own load set, and tearDown stops
 * whichever server the test left running. The last two tests cover the fallback: when the server
 * is gone or answers with an error, the cached file supplies the entries and stays unchanged.
 */
package com.lorrelio.manly_pro.home;

import android.content.Context;

import com.lorrelio.manly_pro.config.HomeConfigs;
import com.lorrelio.manly_pro.entity.HomeConfigEntity;
import com.lorrelio.manly_pro.logo.LogoActivity;
import com.lorrelio.manly_pro.testing.StandIn;
import com.lorrelio.manly_pro.utils.FeedbackPrompter;
import com.lorrelio.manly_pro.utils.PrefsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The home config: from the stand-in server (stubs/server/data/home.json) to its readers, and its cache. */
@RunWith(RobolectricTestRunner.class)
public class HomeConfigLoaderTest {
    private ContentServer server;
    private StandIn.Failing failing;

    @Before
    public void setUp() {
        // HomeConfigs.entries is static and survives between tests; null marks it as not loaded,
        // which the awaits below poll for.
        HomeConfigs.entries = null;
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        if (failing != null) failing.stop();
    }

    private static File cacheFile() {
        // The same private directory and file name the loader writes its cache to, as the
        // assertions on its contents show.
        return new File(RuntimeEnvironment.getApplication().getDir("jsoncache", Context.MODE_PRIVATE), "home.json");
    }

    private static String value(String key) {
        for (HomeConfigEntity e : HomeConfigs.entries) {
            // Returns the value of the first entry with a matching key, or null when no entry has
            // that key.
            if (key.equals(e.key)) return e.value;
        }
        return null;
    }

    @Test
    public void launchLoadsServerConfigIntoPromptsAndCachesIt() throws Exception {
        server = StandIn.start();
        // Launching LogoActivity is what starts the config load in this test.
        Robolectric.buildActivity(LogoActivity.class).setup();
        StandIn.await("config", () -> HomeConfigs.entries != null);
        StandIn.await("cache", () -> cacheFile().exists());

        // home.json of the stand-in: manly_commentX = 3, manly_commentY = 4, manly_commentZ = 6
        PrefsUtils.setSaveCount(3);
        assertTrue(FeedbackPrompter.shouldShowRatingPrompt());
        PrefsUtils.setSaveCount(5);
        assertFalse(FeedbackPrompter.shouldShowRatingPrompt());
        assertFalse(FeedbackPrompter.shouldShowCommentPrompt());
        PrefsUtils.setSaveCount(7);
        assertTrue(FeedbackPrompter.shouldShowRatingPrompt());
        assertTrue(FeedbackPrompter.shouldShowCommentPrompt());
        String cached = new String(Files.readAllBytes(cacheFile().toPath()), StandardCharsets.UTF_8);
        assertTrue(cached, cached.contains("manly_commentZ"));
    }

    @Test
    public void serverDownUsesTheCache() throws Exception {
        server = StandIn.start();
        new HomeConfigLoader().loadHomeConfig();
        // Requires a non-empty file, since existence alone could pass while the file is still
        // empty.
        StandIn.await("cache", () -> cacheFile().exists() && cacheFile().length() > 0);
        // Stopping the server and clearing the entries means the second load can only get its
        // entries from the cache.
        server.stop();
        server = null;
        HomeConfigs.entries = null;

        new HomeConfigLoader().loadHomeConfig();
        StandIn.await("config from cache", () -> HomeConfigs.entries != null);
        assertEquals("3", value("manly_commentX"));
    }

    @Test
    public void errorAnswersKeepTheCachedConfig() throws Exception {
        // The cached manly_commentX is 9, which differs from the server's 3, so reading 9 later
        // shows the entries came from the cache.
        String cached = "{\"code\":1,\"data\":{\"config\":[{\"key\":\"manly_commentX\",\"value\":\"9\",\"desc\":\"\"}]}}";
        FileOutputStream out = new FileOutputStream(cacheFile());
        out.write(cached.getBytes(StandardCharsets.UTF_8));
        out.close();

        // Three failing answers: a JSON body with code 0, an HTTP 500, and a body that is not
        // JSON.
        for (String[] answer : new String[][]{{"200", "{\"code\":0,\"message\":\"maintenance\"}"}, {"500", "Internal error"}, {"200", "<html>proxy</html>"}}) {
            HomeConfigs.entries = null;
            failing = new StandIn.Failing(Integer.parseInt(answer[0]), answer[1]);
            new HomeConfigLoader().loadHomeConfig();
            // Waits until the request reaches the failing server, then sleeps 300 ms to give the
            // loader time to handle the answer before the checks.
            StandIn.await("request", () -> failing.requests.get() > 0);
            Thread.sleep(300);
            failing.stop();
            failing = null;

            assertEquals(answer[1], "9", value("manly_commentX"));
            // The cache must still match the seeded text exactly, so an error answer never
            // overwrites it.
            assertEquals(answer[1], cached, new String(Files.readAllBytes(cacheFile().toPath()), StandardCharsets.UTF_8));
            // The prompt check relies on the cached value 9 reaching FeedbackPrompter.
            PrefsUtils.setSaveCount(9);
            assertTrue(FeedbackPrompter.shouldShowRatingPrompt());
        }
    }
}
