/*
 * Stand-in for the app's content server (the remote REST service behind
 * com.lorrelio.manly_pro.utils.data_service.DataService and utils.analytic.MaterialUsageApi, which
 * cannot be had here). A small HTTP server on the JDK's com.sun.net.httpserver that answers the
 * same endpoints under /api/ from the JSON files of a data folder (stubs/server/data), and serves
 * the files that material entries and banners name under /files/.
 *
 *   GET /api/getHomeList?version=N           home config {code, message, data:{config:[{key,value,desc}]}}
 *   GET /api/manly/getHomeListNew             banners {code, message, data:[{uniqueID,type,imageUrl}]}
 *   GET /api/getTypes                         material types {code, message, data:[{uniqueID,desc}]}
 *   GET /api/getSubTypes?page&pageSize&type   sub-types of a type, paged
 *   GET /api/manly/getMaterials?page&pageSize&type[&subtype]
 *                                             materials of a type (and sub-type), paged:
 *                                             data:{list, page, pageSize, total}; without page or
 *                                             pageSize: suggestions (most downloaded/used first)
 *   GET /api/manly/materialUsed?type=0|1&id=N | &ids=a_b_c
 *                                             counts downloads (0) and uses (1) of materials
 *   GET /api/manly/plusDesc                   the Pro description page (HTML)
 *   GET /files/...                            files of data/files, with Content-Length
 *
 * Relative file paths in the data become absolute URLs on the host the request was sent to.
 * Run: java -cp gson-2.8.2.jar stubs/server/java/contentserver/ContentServer.java [port] [dataDir]
 */
package contentserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public class ContentServer {

    /** Materials per answer when suggestions are asked (no page or pageSize). */
    static final int SUGGESTION_COUNT = 10;

    private static final String[] URL_FIELDS = {"thumbnailUrl", "thumbnailSmallUrl", "originalUrl", "imageUrl"};

    private final File dataDir;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Gson gson = new Gson();
    /** Counts by material id: [downloads, uses]. */
    private final Map<Integer, AtomicInteger[]> usage = new ConcurrentHashMap<>();

    public ContentServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        if (!new File(dataDir, "materials.json").isFile()) {
            throw new IOException("no data folder at " + dataDir.getAbsolutePath());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleApi(exchange);
            }
        });
        server.createContext("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleFile(exchange);
            }
        });
        server.setExecutor(executor);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Downloads (type 0) or uses (type 1) counted for a material. */
    public int getUsage(int materialId, int type) {
        AtomicInteger[] counts = usage.get(materialId);
        return counts == null ? 0 : counts[type].get();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        ContentServer contentServer = new ContentServer(port, data);
        contentServer.start();
        System.out.println("content server on http://127.0.0.1:" + contentServer.getPort() + "/api/ serving " + data.getAbsolutePath());
    }

    // ---- API ----

    /** A request the server refuses, answered as {code:0, message} with an HTTP status. */
    static class ApiException extends Exception {
        final int status;

        ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                throw new ApiException(405, "only GET");
            }
            String path = exchange.getRequestURI().getPath().substring("/api/".length());
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String base = baseUrl(exchange);
            JsonElement data;
            switch (path) {
                case "getHomeList":
                    data = homeList(query);
                    break;
                case "manly/getHomeListNew":
                    data = absolute(readArray("banners.json"), base);
                    break;
                case "getTypes":
                    data = readArray("types.json");
                    break;
                case "getSubTypes":
                    data = page(filter(readArray("subtypes.json"), "type", required(query, "type"), null, null),
                            intParam(query, "page", 1), intParam(query, "pageSize", 20));
                    break;
                case "manly/getMaterials":
                    data = absolute(materials(query), base);
                    break;
                case "manly/materialUsed":
                    data = materialUsed(query);
                    break;
                case "manly/plusDesc":
                    sendFile(exchange, new File(dataDir, "plusDesc.html"));
                    return;
                default:
                    throw new ApiException(404, "no such endpoint: " + path);
            }
            JsonObject body = new JsonObject();
            body.addProperty("code", 1);
            body.addProperty("message", "ok");
            body.add("data", data);
            send(exchange, 200, "application/json; charset=UTF-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
        } catch (ApiException e) {
            JsonObject body = new JsonObject();
            body.addProperty("code", 0);
            body.addProperty("message", e.getMessage());
            send(exchange, e.status, "application/json; charset=UTF-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The config entries {key, value, desc}; version is the app's version code (checked, not used). */
    private JsonElement homeList(Map<String, String> query) throws IOException, ApiException {
        intParam(query, "version", 0);
        JsonArray config = new JsonArray();
        for (JsonElement e : readObject("home.json").getAsJsonArray("config")) {
            JsonObject entry = e.getAsJsonObject();
            JsonObject out = new JsonObject();
            out.add("key", entry.get("key"));
            out.add("value", entry.get("value"));
            out.add("desc", entry.get("desc"));
            config.add(out);
        }
        JsonObject data = new JsonObject();
        data.add("config", config);
        return data;
    }

    private JsonElement materials(Map<String, String> query) throws IOException, ApiException {
        String type = query.get("type");
        if (!query.containsKey("page") || !query.containsKey("pageSize")) {
            return suggestions(readArray("materials.json"), type);
        }
        JsonArray all = filter(readArray("materials.json"), "type", required(query, "type"), "subType", query.get("subtype"));
        return page(all, intParam(query, "page", 1), intParam(query, "pageSize", 20));
    }

    /**
     * The most downloaded and used materials (of the type, when one is given), new ones first
     * among equals, then by id.
     */
    private JsonElement suggestions(JsonArray materials, String type) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : materials) {
            JsonObject m = e.getAsJsonObject();
            if (type == null || type.isEmpty() || type.equals(m.get("type").getAsString())) {
                list.add(m);
            }
        }
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int byCount = Integer.compare(score(b), score(a));
                if (byCount != 0) return byCount;
                int byNew = Integer.compare(intField(b, "isNew"), intField(a, "isNew"));
                if (byNew != 0) return byNew;
                return Integer.compare(intField(a, "uniqueID"), intField(b, "uniqueID"));
            }
        });
        JsonArray out = new JsonArray();
        for (int i = 0; i < list.size() && i < SUGGESTION_COUNT; i++) {
            out.add(list.get(i));
        }
        JsonObject data = new JsonObject();
        data.add("list", out);
        data.addProperty("total", out.size());
        return data;
    }

    private int score(JsonObject material) {
        int id = intField(material, "uniqueID");
        return getUsage(id, 0) + getUsage(id, 1);
    }

    private JsonElement materialUsed(Map<String, String> query) throws IOException, ApiException {
        int type = intParam(query, "type", -1);
        if (type != 0 && type != 1) {
            throw new ApiException(400, "type must be 0 (download) or 1 (use)");
        }
        List<Integer> ids = new ArrayList<>();
        try {
            if (query.containsKey("id")) {
                ids.add(Integer.parseInt(query.get("id")));
            } else if (query.containsKey("ids")) {
                for (String id : query.get("ids").split("_")) {
                    ids.add(Integer.parseInt(id));
                }
            } else {
                throw new ApiException(400, "id or ids required");
            }
        } catch (NumberFormatException e) {
            throw new ApiException(400, "bad id: " + e.getMessage());
        }
        Map<Integer, Boolean> known = new HashMap<>();
        for (JsonElement e : readArray("materials.json")) {
            known.put(intField(e.getAsJsonObject(), "uniqueID"), Boolean.TRUE);
        }
        int counted = 0;
        for (int id : ids) {
            if (!known.containsKey(id)) {
                continue;
            }
            AtomicInteger[] counts = usage.get(id);
            if (counts == null) {
                usage.putIfAbsent(id, new AtomicInteger[]{new AtomicInteger(), new AtomicInteger()});
                counts = usage.get(id);
            }
            counts[type].incrementAndGet();
            counted++;
        }
        if (counted == 0) {
            throw new ApiException(404, "no such material");
        }
        JsonObject data = new JsonObject();
        data.addProperty("counted", counted);
        return data;
    }

    /** The entries whose key equals value (and key2 equals value2 when value2 is given). */
    private static JsonArray filter(JsonArray entries, String key, String value, String key2, String value2) {
        JsonArray out = new JsonArray();
        for (JsonElement e : entries) {
            JsonObject o = e.getAsJsonObject();
            if (!o.has(key) || !value.equals(o.get(key).getAsString())) {
                continue;
            }
            if (value2 != null && !value2.isEmpty()
                    && (!o.has(key2) || o.get(key2).isJsonNull() || !value2.equals(o.get(key2).getAsString()))) {
                continue;
            }
            out.add(o);
        }
        return out;
    }

    /** Page `page` (from 1) of `pageSize` entries: {list, page, pageSize, total}. */
    private static JsonObject page(JsonArray entries, int page, int pageSize) throws ApiException {
        if (page < 1 || pageSize < 1) {
            throw new ApiException(400, "page and pageSize start at 1");
        }
        JsonArray list = new JsonArray();
        long from = (long) (page - 1) * pageSize;
        for (long i = from; i < entries.size() && i < from + pageSize; i++) {
            list.add(entries.get((int) i));
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        data.addProperty("page", page);
        data.addProperty("pageSize", pageSize);
        data.addProperty("total", entries.size());
        return data;
    }

    /** Copies the data with relative file paths turned into URLs on base. */
    private static JsonElement absolute(JsonElement data, String base) {
        if (data.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement e : data.getAsJsonArray()) {
                out.add(absolute(e, base));
            }
            return out;
        }
        if (data.isJsonObject()) {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject().entrySet()) {
                JsonElement value = e.getValue();
                if (isUrlField(e.getKey()) && value.isJsonPrimitive() && !value.getAsString().contains("://")) {
                    out.addProperty(e.getKey(), base + value.getAsString());
                } else {
                    out.add(e.getKey(), absolute(value, base));
                }
            }
            return out;
        }
        return data;
    }

    private static boolean isUrlField(String name) {
        for (String f : URL_FIELDS) {
            if (f.equals(name)) return true;
        }
        return false;
    }

    private String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "127.0.0.1:" + getPort();
        }
        return "http://" + host + "/";
    }

    // ---- files ----

    private void handleFile(HttpExchange exchange) throws IOException {
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8").substring(1);
        File root = new File(dataDir, "files").getCanonicalFile();
        File file = new File(dataDir, path).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
            send(exchange, 404, "text/plain; charset=UTF-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        sendFile(exchange, file);
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        String name = file.getName().toLowerCase();
        String type = name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".html") ? "text/html; charset=UTF-8"
                : "application/octet-stream";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, file.length());
        OutputStream out = exchange.getResponseBody();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    // ---- data and parameters ----

    private JsonArray readArray(String name) throws IOException {
        return read(name).getAsJsonArray();
    }

    private JsonObject readObject(String name) throws IOException {
        return read(name).getAsJsonObject();
    }

    /** Read on every request, so edits to the data folder show at once. */
    private JsonElement read(String name) throws IOException {
        Reader reader = new InputStreamReader(new FileInputStream(new File(dataDir, name)), StandardCharsets.UTF_8);
        try {
            return new JsonParser().parse(reader);
        } finally {
            reader.close();
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            query.put(key, value);
        }
        return query;
    }

    private static String required(Map<String, String> query, String name) throws ApiException {
        String value = query.get(name);
        if (value == null || value.isEmpty()) {
            throw new ApiException(400, name + " required");
        }
        return value;
    }

    private static int intParam(Map<String, String> query, String name, int defaultValue) throws ApiException {
        String value = query.get(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ApiException(400, name + " must be a number");
        }
    }

    private static int intField(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsInt() : 0;
    }
}
