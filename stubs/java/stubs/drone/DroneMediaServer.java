/*
 * Stand-in for the drone camera's media server (port 9800 on the drone; the app's GalleryManager
 * FileDownloader speaks HTTP to it). It serves a folder of this machine as the camera's storage:
 * <root>/<storage id>/ holds the media files and, next to each, an optional <base>.THM thumbnail.
 *   GET  /list?storage=&mask=   the media list as {"image":..,"media":[{fileName, fileSize,
 *                               fileType, createDate "yyyy:MM:dd HH:mm:ss", thumbnail{..}}]}
 *   GET  /file?storage=&name=   the named file
 *   POST /delete?storage=       body {"media":[names]}: deletes them (and their thumbnails)
 * Listens on 127.0.0.1 only. Run: java -cp target/classes stubs.drone.DroneMediaServer <root> [port]
 */
package stubs.drone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DroneMediaServer {
    private static final String[] MEDIA = {".jpg", ".jpeg", ".dng", ".mp4", ".mov"};

    private final File root;
    private final HttpServer server;

    public DroneMediaServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/list", this::list);
        server.createContext("/file", this::file);
        server.createContext("/delete", this::delete);
    }

    public DroneMediaServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private File storage(HttpExchange exchange) {
        String id = query(exchange).get("storage");
        return new File(root, id == null ? "0" : id);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    try {
                        values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return values;
    }

    private static boolean isMedia(String name) {
        String lower = name.toLowerCase(Locale.US);
        for (String ext : MEDIA) {
            if (lower.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    private static String base(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String entry(File file, String thumbnail) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
        String name = file.getName();
        return "{\"fileName\":" + quote(name)
                + ",\"fileSize\":" + quote(String.valueOf(file.length()))
                + ",\"fileType\":" + quote(name.substring(name.lastIndexOf('.') + 1).toUpperCase(Locale.US))
                + ",\"createDate\":" + quote(format.format(new Date(file.lastModified())))
                + (thumbnail == null ? "" : ",\"thumbnail\":" + thumbnail) + "}";
    }

    private void list(HttpExchange exchange) throws IOException {
        File[] files = storage(exchange).listFiles();
        if (files == null) {
            reply(exchange, 404, new byte[0]);
            return;
        }
        Arrays.sort(files);
        StringBuilder media = new StringBuilder();
        for (File file : files) {
            if (!file.isFile() || !isMedia(file.getName())) {
                continue;
            }
            File thumb = new File(file.getParentFile(), base(file.getName()) + ".THM");
            media.append(media.length() == 0 ? "" : ",").append(entry(file, entry(thumb.isFile() ? thumb : file, null)));
        }
        reply(exchange, 200, ("{\"image\":\"media\",\"media\":[" + media + "]}").getBytes("UTF-8"));
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = query(exchange).get("name");
        File file = name == null ? null : new File(storage(exchange), new File(name).getName());
        if (file == null || !file.isFile()) {
            reply(exchange, 404, new byte[0]);
            return;
        }
        reply(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private void delete(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                body.write(buffer, 0, read);
            }
        }
        int status = 200;
        Matcher list = Pattern.compile("\"media\"\\s*:\\s*\\[(.*)\\]").matcher(body.toString("UTF-8"));
        if (!list.find()) {
            status = 400;
        } else {
            Matcher names = Pattern.compile("\"([^\"]+)\"").matcher(list.group(1));
            while (names.find()) {
                File file = new File(storage(exchange), new File(names.group(1)).getName());
                if (!file.delete()) {
                    status = 404;
                }
                new File(file.getParentFile(), base(file.getName()) + ".THM").delete();
            }
        }
        reply(exchange, status, new byte[0]);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        File root = new File(args.length > 0 ? args[0] : ".");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9800;
        DroneMediaServer server = new DroneMediaServer(root, port).start();
        System.out.println("drone media server on 127.0.0.1:" + server.getPort() + " serving " + root.getAbsolutePath());
    }
}
