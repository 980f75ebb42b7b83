/*
 * Checks that EventLogger's reports reach the content server, whose getUsage(id, kind) counts
 * them. Here kind 0 follows downloads and kind 1 follows uses.
 */
package com.lorrelio.manly_pro.utils.data_service;

import com.lorrelio.manly_pro.testing.StandIn;
import com.lorrelio.manly_pro.utils.analytic.EventLogger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;

/** EventLogger's material reports reach the server's manly/materialUsed. */
@RunWith(RobolectricTestRunner.class)
public class MaterialUsageReportTest {
    private ContentServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void downloadsAndUsesAreCounted() throws Exception {
        server = StandIn.start();
        EventLogger.logResourceDownload(103);
        EventLogger.logResourceUse(104);
        EventLogger.logResourcesUse(Arrays.asList(103, 104));
        // The reports arrive asynchronously, so await runs the main looper for up to 10 s. 104
        // reaches 2 because it is counted once by logResourceUse and once by the list.
        StandIn.await("reports", () -> server.getUsage(103, 0) == 1 && server.getUsage(104, 1) == 2 && server.getUsage(103, 1) == 1);
        // Checked after the wait, so a wrong download count for 104 would already have arrived.
        assertEquals(0, server.getUsage(104, 0));
    }
}
