// Stand-in for the live-video services' APIs (YouTube Data API v3 live calls, Facebook Graph
// live_videos), on 127.0.0.1. It creates broadcasts and streams from what the app sends, gives
// each stream an ingest address on the stand-in RTMP server, and reports a stream "active" once
// that server has a publisher for its key.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LiveServer {
    private final HttpServer server;
    private final RtmpServer rtmp;
    public final Map<String, JSONObject> broadcasts = new LinkedHashMap<>();
    public final Map<String, JSONObject> streams = new LinkedHashMap<>();
    /** Facebook live videos by id, with the form fields the app posted. */
    public final Map<String, Map<String, String>> facebookVideos = new LinkedHashMap<>();
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public volatile int concurrentViewers = 0;
    private int nextId = 1;

    public LiveServer(RtmpServer rtmp) throws IOException {
        this.rtmp = rtmp;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        String body = read(ex.getRequestBody());
        requests.add(method + " " + path);
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (path.startsWith("/youtube/v3/") && (auth == null || !auth.startsWith("Bearer local-"))) {
                send(ex, 401, new JSONObject().put("error", "unauthorized"));
                return;
            }
            switch (path) {
                case "/youtube/v3/channels":
                    send(ex, 200, list(Collections.singletonList(new JSONObject().put("id", "channel-1"))));
                    break;
                case "/youtube/v3/liveBroadcasts":
                    if (method.equals("POST")) {
                        JSONObject b = new JSONObject(body);
                        b.put("id", "broadcast-" + nextId++);
                        b.getJSONObject("status").put("lifeCycleStatus", "created");
                        b.put("contentDetails", new JSONObject());
                        broadcasts.put(b.getString("id"), b);
                        send(ex, 200, b);
                    } else {
                        List<JSONObject> items = new ArrayList<>();
                        for (JSONObject b : broadcasts.values()) {
                            if (q.get("id") == null || q.get("id").equals(b.getString("id"))) {
                                items.add(0, b);
                            }
                        }
                        send(ex, 200, list(items));
                    }
                    break;
                case "/youtube/v3/liveBroadcasts/bind": {
                    JSONObject b = broadcasts.get(q.get("id"));
                    b.getJSONObject("contentDetails").put("boundStreamId", q.get("streamId"));
                    send(ex, 200, b);
                    break;
                }
                case "/youtube/v3/liveBroadcasts/transition": {
                    JSONObject b = broadcasts.get(q.get("id"));
                    String to = q.get("broadcastStatus");
                    JSONObject stream = streams.get(b.getJSONObject("contentDetails").optString("boundStreamId"));
                    if (!to.equals("complete") && (stream == null || !streamStatus(stream).equals("active"))) {
                        send(ex, 403, new JSONObject().put("error", "redundantTransition"));
                        return;
                    }
                    b.getJSONObject("status").put("lifeCycleStatus", to);
                    send(ex, 200, b);
                    break;
                }
                case "/youtube/v3/liveStreams":
                    if (method.equals("POST")) {
                        JSONObject s = new JSONObject(body);
                        String id = "stream-" + nextId++;
                        s.put("id", id);
                        s.getJSONObject("cdn").put("ingestionInfo", new JSONObject()
                                .put("ingestionAddress", "rtmp://127.0.0.1:" + rtmp.port() + "/live2")
                                .put("streamName", id + "-key"));
                        streams.put(id, s);
                        send(ex, 200, s);
                    } else {
                        List<JSONObject> items = new ArrayList<>();
                        JSONObject s = streams.get(q.get("id"));
                        if (s != null) {
                            s.put("status", new JSONObject().put("streamStatus", streamStatus(s)));
                            items.add(s);
                        }
                        send(ex, 200, list(items));
                    }
                    break;
                case "/youtube/v3/videos": {
                    List<JSONObject> items = new ArrayList<>();
                    if (broadcasts.containsKey(q.get("id"))) {
                        items.add(new JSONObject().put("id", q.get("id")).put("liveStreamingDetails",
                                new JSONObject().put("concurrentViewers", String.valueOf(concurrentViewers))));
                    }
                    send(ex, 200, list(items));
                    break;
                }
                default:
                    if (path.endsWith("/live_videos") && method.equals("POST")) {
                        Map<String, String> fields = form(body);
                        fields.putAll(q);
                        if (!fields.containsKey("access_token")) {
                            send(ex, 400, new JSONObject().put("error", new JSONObject().put("message", "An access token is required")));
                            return;
                        }
                        String id = "video-" + nextId++;
                        facebookVideos.put(id, fields);
                        send(ex, 200, new JSONObject().put("id", id)
                                .put("secure_stream_url", "rtmp://127.0.0.1:" + rtmp.port() + "/rtmp/" + id + "-key"));
                    } else {
                        send(ex, 404, new JSONObject().put("error", "not found"));
                    }
            }
        } catch (JSONException | RuntimeException e) {
            send(ex, 400, "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}");
        } finally {
            ex.close();
        }
    }

    private String streamStatus(JSONObject stream) {
        String key = stream.optJSONObject("cdn").optJSONObject("ingestionInfo").optString("streamName");
        for (String p : rtmp.published) {
            if (p.endsWith("/" + key)) {
                return "active";
            }
        }
        return "ready";
    }

    private static JSONObject list(List<JSONObject> items) {
        try {
            return new JSONObject().put("items", new JSONArray(items));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String raw) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty() || raw.startsWith("{")) {
            return m;
        }
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
        return m;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        return buf.toString("UTF-8");
    }

    private static void send(HttpExchange ex, int code, Object json) throws IOException {
        byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
