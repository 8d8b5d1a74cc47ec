// Stand-in for the user-center account service (the app's "usercenter" hosts): a small HTTP server
// on 127.0.0.1 that keeps accounts, tokens, SMS/e-mail codes (logged, never sent), profiles,
// avatars, feedback with images, agreement pages, help-manual entries, uploaded crash logs and
// the drone records the app reports in memory, and answers the app's JSON POSTs with the reply fields and result codes the app reads.
// Point the app at it with the system property "fentarel.usercenter.url" (see url()).
package stubs.account;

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
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccountServer {

    public static final int OK = 10000;
    public static final int ALREADY_REGISTERED = 10104;
    public static final int SMS_HOURLY_LIMIT = 25801;
    public static final int BAD_PHONE = 23102;
    public static final int PHONE_NOT_REGISTERED = 25804;
    public static final int WRONG_CODE = 10804;
    public static final int WRONG_PASSWORD = 10203;
    public static final int NO_SUCH_USER = 10007;
    public static final int WRONG_OLD_PASSWORD = 10406;
    public static final int TOKEN_EXPIRED = 25701;
    public static final int FEEDBACK_PAGE_SIZE = 10;

    /** One account, keyed by e-mail address or phone number. */
    public static class Account {
        public String name;
        public String password;
        public String nickname = "";
        public String gender = "2";
        public String headIcon = "";
        public final List<JSONObject> feedback = new ArrayList<>();
    }

    /** Every request the server received: path and JSON body (or query for uploads). */
    public static class Received {
        public final String path;
        public final JSONObject body;

        Received(String path, JSONObject body) {
            this.path = path;
            this.body = body;
        }
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, String> tokens = new HashMap<>();
    public final Map<String, String> codes = new HashMap<>();
    public final Map<String, List<Long>> codeTimes = new HashMap<>();
    public final Map<String, byte[]> files = new HashMap<>();
    public final Map<String, String> pages = new HashMap<>();
    public final List<JSONObject> helpManual = new ArrayList<>();
    /** Drone records the app reported on connecting (serial number, product, versions, user). */
    public final List<JSONObject> drones = new ArrayList<>();
    public final List<Received> received = new CopyOnWriteArrayList<>();

    private final HttpServer server;
    private final Random random = new Random();
    private int fileCounter;

    public AccountServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        pages.put("useragreement", "User agreement");
        pages.put("privacypolicy", "Privacy policy");
    }

    /** Base URL of this server, e.g. http://127.0.0.1:40123. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts answering for the app: sets the base-URL setting the app's HTTP helpers read. */
    public AccountServer useForApp() {
        System.setProperty("fentarel.usercenter.url", url());
        return this;
    }

    private boolean stopped;

    /** Stops answering (the service is down); the app's requests then fail to connect. */
    public synchronized void stop() {
        if (!stopped) {
            stopped = true;
            server.stop(0);
        }
    }

    public synchronized Account addAccount(String name, String password) {
        Account a = new Account();
        a.name = name;
        a.password = password;
        accounts.put(name, a);
        return a;
    }

    /** Signs an account in as the app would and returns its token. */
    public synchronized String tokenFor(String name) {
        for (Map.Entry<String, String> e : tokens.entrySet()) {
            if (e.getValue().equals(name)) {
                return e.getKey();
            }
        }
        return newToken(name);
    }

    /** The last code "sent" to a phone number or e-mail address. */
    public synchronized String lastCode(String to) {
        return codes.get(to);
    }

    public Received last(String path) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).path.equals(path)) {
                return received.get(i);
            }
        }
        return null;
    }

    private String newToken(String name) {
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(System.nanoTime());
        tokens.put(token, name);
        return token;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] raw = readAll(ex.getRequestBody());
        if ("GET".equals(ex.getRequestMethod())) {
            serveFile(ex, path);
            return;
        }
        JSONObject reply;
        try {
            if (path.equals("/autoUploadFile")) {
                JSONObject q = query(ex.getRequestURI().getRawQuery());
                received.add(new Received(path, q));
                reply = uploadLog(q, raw);
            } else {
                JSONObject body = new JSONObject(new String(raw, StandardCharsets.UTF_8));
                received.add(new Received(path, body));
                synchronized (this) {
                    reply = answer(path, body);
                }
            }
        } catch (JSONException e) {
            reply = null;
        }
        if (reply == null) {
            send(ex, 404, "text/plain", "no such endpoint".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "application/json;charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject answer(String path, JSONObject b) throws JSONException {
        switch (path) {
            case "/checkToken":
                return result(tokens.containsKey(b.optString("token")) ? OK : TOKEN_EXPIRED);
            case "/login":
                return login(b.optString("username"), b.optString("password"));
            case "/phoneNumLogin":
                return login(b.optString("phoneNum"), b.optString("password"));
            case "/setAccount":
                return register(b.optString("username"), b.optString("password"));
            case "/setMessageAccount":
                if (!codeMatches(b.optString("phoneNum"), b.optString("messageCode"))) {
                    return result(WRONG_CODE);
                }
                return register(b.optString("phoneNum"), b.optString("password"));
            case "/gainMessageCode":
                return gainMessageCode(b);
            case "/messageCodeLogin": {
                String phone = b.optString("phoneNum");
                if (!accounts.containsKey(phone)) {
                    return result(PHONE_NOT_REGISTERED);
                }
                if (!codeMatches(phone, b.optString("messageCode"))) {
                    return result(WRONG_CODE);
                }
                codes.remove(phone);
                return userInfo(accounts.get(phone));
            }
            case "/findPassword": {
                String name = b.optString("username");
                if (!accounts.containsKey(name)) {
                    return result(NO_SUCH_USER);
                }
                sendCode(name);
                return result(OK);
            }
            case "/checkMessageCode":
                return checkCode(b.optString("phoneNum"), b.optString("messageCode"));
            case "/checkVerCode":
                return checkCode(b.optString("username"), b.optString("verCode"));
            case "/checkNewPassword":
                return resetPassword(b.optString("phoneNum"), b.optString("messageCode"), b.optString("newPassword"));
            case "/resetPassword":
                return resetPassword(b.optString("username"), b.optString("verCode"), b.optString("newPassword"));
            case "/modifyPassword": {
                Account a = byToken(b);
                if (a == null) {
                    return result(TOKEN_EXPIRED);
                }
                if (!a.password.equals(b.optString("password"))) {
                    return result(WRONG_OLD_PASSWORD);
                }
                a.password = b.optString("newPassword");
                tokens.remove(b.optString("token"));
                JSONObject r = result(OK);
                r.put("data", new JSONObject().put("token", newToken(a.name)));
                return r;
            }
            case "/completeUserInfo": {
                Account a = byToken(b);
                if (a == null) {
                    return result(TOKEN_EXPIRED);
                }
                a.nickname = b.optString("nickname");
                return result(OK);
            }
            case "/uploadUserHeadIcon": {
                Account a = byToken(b);
                if (a == null) {
                    return result(TOKEN_EXPIRED);
                }
                a.headIcon = storeFile("headIcon/" + b.optString("headIconName"), b.optString("headIconData"));
                JSONObject r = result(OK);
                r.put("data", new JSONObject().put("headIconUrl", a.headIcon));
                return r;
            }
            case "/sendFeedback":
                return sendFeedback(b);
            case "/getFeedBack":
                return getFeedback(b);
            case "/delAllFeedBack": {
                Account a = byToken(b);
                if (a == null) {
                    return result(TOKEN_EXPIRED);
                }
                a.feedback.clear();
                return result(OK);
            }
            case "/delFeedBack": {
                Account a = byToken(b);
                if (a == null) {
                    return result(TOKEN_EXPIRED);
                }
                String time = b.optString("createTime");
                for (Iterator<JSONObject> it = a.feedback.iterator(); it.hasNext(); ) {
                    if (it.next().optString("createTime").equals(time)) {
                        it.remove();
                    }
                }
                return result(OK);
            }
            case "/getLatestAgreementVersion": {
                String type = b.optString("type");
                if (!pages.containsKey(type)) {
                    return result(10008);
                }
                JSONObject r = result(OK);
                r.put("data", new JSONObject().put("url", url() + "/agreement/" + type + "/" + b.optString("language") + ".html"));
                return r;
            }
            case "/connectDrone": {
                if (b.optString("droneSn").isEmpty()) {
                    return result(10008);
                }
                drones.add(b);
                return result(OK);
            }
            case "/helpManual": {
                JSONArray list = new JSONArray();
                for (JSONObject entry : helpManual) {
                    if (entry.optString("productName").equals(b.optString("productName"))
                            && entry.optString("fileType").equals(b.optString("fileType"))
                            && entry.optString("language").equals(b.optString("language"))) {
                        list.put(entry);
                    }
                }
                JSONObject r = new JSONObject().put("status", "success").put("message", String.valueOf(OK));
                r.put("data", new JSONObject().put("helpList", list));
                return r;
            }
            default:
                return null;
        }
    }

    private JSONObject result(int code) throws JSONException {
        return new JSONObject().put("status", code == OK ? "success" : "error").put("message", code);
    }

    private Account byToken(JSONObject b) {
        String name = tokens.get(b.optString("token"));
        return name == null ? null : accounts.get(name);
    }

    private JSONObject login(String name, String password) throws JSONException {
        Account a = accounts.get(name);
        if (a == null) {
            return result(NO_SUCH_USER);
        }
        if (!a.password.equals(password)) {
            return result(WRONG_PASSWORD);
        }
        return userInfo(a);
    }

    private JSONObject userInfo(Account a) throws JSONException {
        JSONObject r = result(OK);
        r.put("data", new JSONObject().put("token", newToken(a.name)).put("nickname", a.nickname)
                .put("headIcon", a.headIcon).put("gender", a.gender).put("grade", 1));
        return r;
    }

    private JSONObject register(String name, String password) throws JSONException {
        if (accounts.containsKey(name)) {
            return result(ALREADY_REGISTERED);
        }
        addAccount(name, password);
        return result(OK);
    }

    private JSONObject gainMessageCode(JSONObject b) throws JSONException {
        String phone = b.optString("phoneNum");
        if (!phone.matches("\\d{6,15}")) {
            return result(BAD_PHONE);
        }
        String type = b.optString("gainType");
        boolean known = accounts.containsKey(phone);
        if ("Register".equals(type) && known) {
            return result(ALREADY_REGISTERED);
        }
        if (!"Register".equals(type) && !known) {
            return result(PHONE_NOT_REGISTERED);
        }
        List<Long> times = codeTimes.computeIfAbsent(phone, k -> new ArrayList<>());
        long now = System.currentTimeMillis();
        times.removeIf(t -> now - t > 3600_000L);
        if (times.size() >= 5) {
            return result(SMS_HOURLY_LIMIT);
        }
        times.add(now);
        sendCode(phone);
        return result(OK);
    }

    /** Sends (logs) a fresh code to a phone number or e-mail address, as the service does, and returns it. */
    public synchronized String sendCode(String to) {
        String code = String.format(Locale.US, "%06d", random.nextInt(1_000_000));
        codes.put(to, code);
        System.out.println("[account stand-in] code for " + to + ": " + code);
        return code;
    }

    private boolean codeMatches(String to, String code) {
        return code != null && code.equals(codes.get(to));
    }

    private JSONObject checkCode(String to, String code) throws JSONException {
        if (!codeMatches(to, code)) {
            return result(WRONG_CODE);
        }
        JSONObject r = result(OK);
        r.put("data", new JSONObject().put("verCode", code));
        return r;
    }

    private JSONObject resetPassword(String name, String code, String newPassword) throws JSONException {
        Account a = accounts.get(name);
        if (a == null) {
            return result(NO_SUCH_USER);
        }
        if (!codeMatches(name, code)) {
            return result(WRONG_CODE);
        }
        codes.remove(name);
        a.password = newPassword;
        return result(OK);
    }

    private JSONObject sendFeedback(JSONObject b) throws JSONException {
        Account a = byToken(b);
        if (a == null) {
            return result(TOKEN_EXPIRED);
        }
        JSONObject entry = new JSONObject();
        entry.put("username", a.name);
        entry.put("detail", b.optString("detail"));
        entry.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()));
        entry.put("reversionStatus", "");
        entry.put("reversionTime", "");
        entry.put("reversionQuestion", "");
        entry.put("uploadDevice", b.optString("uploadDevice"));
        entry.put("appVersion", b.optString("appVersion"));
        entry.put("productName", b.optString("productName"));
        entry.put("droneVersion", b.optString("droneVersion"));
        JSONObject pics = new JSONObject();
        for (int i = 1; i <= 9; i++) {
            String data = b.optString("fileData" + i, "");
            if (!data.isEmpty()) {
                pics.put("uploadFile" + i, storeFile("feedback/" + (++fileCounter) + ".jpg", data));
            }
        }
        entry.put("uploadFile", new JSONArray().put(pics));
        a.feedback.add(0, entry);
        return result(OK);
    }

    /** Files a feedback entry for an account as the app's feedback form would (no pictures). */
    public synchronized JSONObject addFeedback(String name, String detail, String createTime) throws JSONException {
        JSONObject entry = new JSONObject().put("username", name).put("detail", detail).put("createTime", createTime)
                .put("reversionStatus", "").put("reversionTime", "").put("reversionQuestion", "")
                .put("uploadFile", new JSONArray().put(new JSONObject()));
        accounts.get(name).feedback.add(0, entry);
        return entry;
    }

    /** Answers an operator's reply to a feedback entry (as the service desk would). */
    public synchronized void answerFeedback(String name, int index, String answer) throws JSONException {
        JSONObject entry = accounts.get(name).feedback.get(index);
        entry.put("reversionStatus", "Answered");
        entry.put("reversionQuestion", answer);
        entry.put("reversionTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
    }

    private JSONObject getFeedback(JSONObject b) throws JSONException {
        Account a = byToken(b);
        if (a == null) {
            return new JSONObject().put("status", "error").put("message", String.valueOf(TOKEN_EXPIRED));
        }
        int pageNo = Math.max(1, b.optInt("pageNo", 1));
        int count = a.feedback.size();
        int pageCount = Math.max(1, (count + FEEDBACK_PAGE_SIZE - 1) / FEEDBACK_PAGE_SIZE);
        JSONArray list = new JSONArray();
        for (int i = (pageNo - 1) * FEEDBACK_PAGE_SIZE; i < Math.min(count, pageNo * FEEDBACK_PAGE_SIZE); i++) {
            list.put(a.feedback.get(i));
        }
        JSONObject data = new JSONObject().put("pageCount", pageCount).put("pageNo", pageNo).put("feedBacktList", list);
        return new JSONObject().put("status", "success").put("message", String.valueOf(OK)).put("data", data);
    }

    private JSONObject uploadLog(JSONObject q, byte[] multipart) throws JSONException {
        String name = q.optString("fileName");
        if (name.isEmpty() || multipart.length == 0) {
            return result(10008);
        }
        files.put("crashlog/" + name, multipart);
        return result(OK);
    }

    private String storeFile(String name, String base64) {
        files.put(name, Base64.getMimeDecoder().decode(base64));
        return url() + "/" + name;
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        String name = path.substring(1);
        if (name.startsWith("agreement/")) {
            String[] parts = name.split("/");
            String text = parts.length > 1 ? pages.get(parts[1]) : null;
            if (text != null) {
                send(ex, 200, "text/html;charset=utf-8",
                        ("<html><body><h1>" + text + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        byte[] data = files.get(name);
        if (data == null) {
            send(ex, 404, "text/plain", new byte[0]);
        } else {
            send(ex, 200, name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream", data);
        }
    }

    private static JSONObject query(String raw) throws JSONException {
        JSONObject q = new JSONObject();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return java.net.URLDecoder.decode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
