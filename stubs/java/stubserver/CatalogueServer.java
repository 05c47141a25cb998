/*
 * Stand-in for the app's server, which cannot be had here: a small HTTP server on this machine
 * that serves the catalogue in stubs/server/catalogue.json and the media files in
 * stubs/server/media. "{host}" in the catalogue stands for this server's media address.
 *
 *   GET /music?start=N            music sections from the Nth on, a page at a time
 *   GET /video?start=N            the same for videos
 *   GET /section?name=S&type=T    the items of one section, music (T=0) or video (T=1)
 *   GET /media/FILE               a media file
 *
 * Start it with: mvn -B -q compile exec:java@server
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CatalogueServer {

    public static final int PORT = 8089;
    static final int PAGE_SIZE = 10;

    /**
     * Starts the server on 127.0.0.1 at the given port, serving the given stubs/server folder.
     */
    public static HttpServer start(final File folder, int port) throws IOException {
        final String host = "http://127.0.0.1:" + port + "/media/";
        String text = new String(Files.readAllBytes(new File(folder, "catalogue.json").toPath()), StandardCharsets.UTF_8);
        final JsonObject catalogue = new Gson().fromJson(text.replace("{host}", host), JsonObject.class);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                if (path.equals("/music") || path.equals("/video")) {
                    send(exchange, 200, page(catalogue.getAsJsonArray(path.substring(1)), Integer.parseInt(query.get("start"))));
                } else if (path.equals("/section")) {
                    String kind = "1".equals(query.get("type")) ? "video" : "music";
                    send(exchange, 200, section(catalogue.getAsJsonArray(kind), query.get("name")));
                } else if (path.startsWith("/media/") && new File(folder, "media/" + new File(path).getName()).isFile()) {
                    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    send(exchange, 200, Files.readAllBytes(new File(folder, "media/" + new File(path).getName()).toPath()));
                } else {
                    send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.start();
        return server;
    }

    /**
     * The items grouped into rows by section, in catalogue order, PAGE_SIZE rows from start.
     */
    static byte[] page(JsonArray items, int start) {
        Map<String, JsonArray> rows = new LinkedHashMap<>();
        for (JsonElement item : items) {
            String section = item.getAsJsonObject().get("section").getAsString();
            if (!rows.containsKey(section)) {
                rows.put(section, new JsonArray());
            }
            rows.get(section).add(item);
        }
        JsonArray page = new JsonArray();
        int index = 0;
        for (JsonArray row : rows.values()) {
            if (index >= start && index < start + PAGE_SIZE) {
                page.add(row);
            }
            index++;
        }
        return json(page);
    }

    static byte[] section(JsonArray items, String name) {
        JsonArray section = new JsonArray();
        for (JsonElement item : items) {
            if (item.getAsJsonObject().get("section").getAsString().equalsIgnoreCase(name)) {
                section.add(item);
            }
        }
        return json(section);
    }

    private static byte[] json(JsonElement element) {
        return element.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> values = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "stubs/server"), PORT);
        System.out.println("Catalogue server on http://127.0.0.1:" + PORT + "/");
    }
}
