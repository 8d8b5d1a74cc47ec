// Stand-in for the maker's firmware server (firmwareset list and firmware downloads), on 127.0.0.1.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serves GET /firmwareset?typename=..&limit=1 listing the firmware files it holds (with their real
 * MD5 and size) and GET /files/NAME with a file's bytes. Every request path is recorded.
 */
public class FirmwareServer {
    private final HttpServer server;
    private final List<JSONObject> firmware = new ArrayList<>();
    private final List<File> files = new ArrayList<>();
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** HTTP status for the firmwareset list; 200 serves it. */
    public volatile int listStatus = 200;
    /** Milliseconds slept after each 1 KB of a file. */
    public volatile int delayPerKb = 0;
    /** Serves each file with its last byte changed, as a transfer gone wrong. */
    public volatile boolean corrupt = false;

    public FirmwareServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Adds a firmware file: component "DRONE" or "CONTROLLER". */
    public void add(String component, String wifiband, File file, String version, int upgradeTime) throws Exception {
        byte[] data = Files.readAllBytes(file.toPath());
        String md5 = String.format("%32s", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)).toString(16)).replace(' ', '0');
        JSONObject entry = new JSONObject();
        entry.put("component", component);
        entry.put("wifiband", wifiband);
        entry.put("name", file.getName());
        entry.put("upgradeTime", upgradeTime);
        entry.put("version", version);
        entry.put("fileSize", data.length);
        entry.put("md5", md5);
        entry.put("url", baseUrl() + "files/" + file.getName());
        entry.put("encrypt", false);
        firmware.add(entry);
        files.add(file);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        requests.add(path + (query == null ? "" : "?" + query));
        try {
            if (path.endsWith("/firmwareset")) {
                if (listStatus != 200) {
                    exchange.sendResponseHeaders(listStatus, -1);
                    return;
                }
                send(exchange, list().toString().getBytes(StandardCharsets.UTF_8), 0);
            } else if (path.startsWith("/files/")) {
                String name = path.substring("/files/".length());
                for (File file : files) {
                    if (file.getName().equals(name)) {
                        byte[] data = Files.readAllBytes(file.toPath());
                        if (corrupt) {
                            data[data.length - 1] ^= 0x5a;
                        }
                        send(exchange, data, delayPerKb);
                        return;
                    }
                }
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private JSONObject list() throws JSONException {
        JSONArray notice = new JSONArray();
        notice.put(new JSONObject().put("zh", "固件更新"));
        notice.put(new JSONObject().put("en", "Firmware update"));
        JSONObject edition = new JSONObject();
        edition.put("firmware", new JSONArray(firmware));
        edition.put("notice", notice);
        JSONObject set = new JSONObject().put("editition", new JSONArray().put(edition));
        JSONObject data = new JSONObject().put("firmwareset", new JSONArray().put(set));
        return new JSONObject().put("status", "success").put("data", data);
    }

    private static void send(HttpExchange exchange, byte[] data, int delayPerKb) throws IOException {
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int off = 0; off < data.length; off += 1024) {
                out.write(data, off, Math.min(1024, data.length - off));
                out.flush();
                if (delayPerKb > 0) {
                    try {
                        Thread.sleep(delayPerKb);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }
}
