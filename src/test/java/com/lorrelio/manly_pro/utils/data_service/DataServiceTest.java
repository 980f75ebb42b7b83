/*
 * Checks the store calls against the content server that StandIn starts on the server_url port,
 * using two DataService clients from RESTfulFactory. createJson gives raw JSON objects that
 * JsonParser turns into lists; create gives typed HttpResponse objects. The first test reads the
 * lists and pages served from stubs/server/data. The second feeds error bodies and non-JSON text
 * to the parser, and puts a server that answers HTML on the same port.
 */
package com.lorrelio.manly_pro.utils.data_service;

import com.lorrelio.manly_pro.testing.StandIn;
import com.lorrelio.manly_pro.utils.JsonParser;
import com.lorrelio.manly_pro.utils.apimanager.HttpResponse;
import com.lorrelio.manly_pro.utils.apimanager.RESTfulFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The store's calls (types, sub-types, material pages) as the app reads their answers. */
@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {
    /**
     * Set only by the first test; the second test starts its own Failing server and stops it
     * itself.
     */
    private ContentServer server;

    @After
    public void tearDown() {
        // The null check covers the test that never starts a ContentServer.
        if (server != null) server.stop();
    }

    @Test
    public void storeCallsReadTheServersLists() throws Exception {
        // Retries the bind every 500 ms while another run still holds the port, so a busy port
        // delays the test instead of failing it at once.
        server = StandIn.start();
        DataService json = RESTfulFactory.getInstance().createJson(DataService.class);
        DataService gson = RESTfulFactory.getInstance().create(DataService.class);

        // toBlocking().first() waits for the first item the Rx call emits, which makes each call
        // synchronous for the assertions.
        List<TypeInfoEntity> types = JsonParser.parseList(TypeInfoEntity.class, json.getTypes().toBlocking().first().toString());
        assertEquals(9, types.size());
        assertEquals("abs", types.get(0).getDesc());

        List<SubTypeInfoEntity> subTypes = JsonParser.parseSubTypes(json.getSubType(1, 20, "tattoo").toBlocking().first().toString());
        assertEquals(2, subTypes.size());
        assertEquals("tattoo", subTypes.get(0).type);
        assertEquals("Tribal", subTypes.get(0).desc);

        // abs has 101..104; page 2 of 3 holds the fourth
        HttpResponse<MaterialsListInfoEntity> page2 = gson.getMaterials(2, 3, "abs").toBlocking().first();
        assertEquals(1, page2.getData().list.size());
        assertEquals(104, page2.getData().list.get(0).uniqueID);
        // The expected prefix is built from StandIn.port(), so the check follows whatever port
        // server_url names.
        assertTrue(page2.getData().list.get(0).originalUrl.startsWith("http://127.0.0.1:" + StandIn.port() + "/files/abs/"));

        // The fourth argument narrows abs to one sub-type, and index 1 checks that the second item
        // is filtered too, not only the first.
        List<MaterialsInfoEntity> shredded = gson.getMaterials(1, 20, "abs", "Shredded").toBlocking().first().getData().list;
        assertEquals(2, shredded.size());
        assertEquals("Shredded", shredded.get(1).subType);

        List<MaterialsInfoEntity> suggested = gson.getSuggestedMaterials(null).toBlocking().first().getData().list;
        assertEquals(10, suggested.size());
    }

    @Test
    public void badBodiesGiveEmptyListsOrNull() throws Exception {
        // A body with an error code and no data gives an empty list, not an exception.
        assertEquals(0, JsonParser.parseList(TypeInfoEntity.class, "{\"code\":0,\"message\":\"down\"}").size());
        assertEquals(0, JsonParser.parseSubTypes("{\"code\":1,\"data\":{}}").size());
        assertEquals(0, JsonParser.parseSubTypes("not json").size());

        // Binds the same port, so the app's client reaches it unchanged. Status 200 makes the HTML
        // body, not the status, the thing that fails.
        StandIn.Failing failing = new StandIn.Failing(200, "<html>proxy</html>");
        try {
            JSONObject body = RESTfulFactory.getInstance().createJson(DataService.class).getTypes().toBlocking().first();
            // The JSON client emits null for a body it cannot read as JSON.
            assertNull(body);
        } finally {
            // Stopped in finally so the port is free for later tests even when the assertion
            // fails.
            failing.stop();
        }
    }
}
