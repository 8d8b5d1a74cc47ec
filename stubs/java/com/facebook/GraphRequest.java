// Stand-in for the Facebook SDK's GraphRequest: a Graph API POST sent to the graph root from the
// setting facebook.graph_url (the stand-in live server here), form-encoded, with the access
// token. The callback runs on the main thread.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

public class GraphRequest {
    private final AccessToken token;
    private final String path;
    private final JSONObject graphObject;
    private final Callback callback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private GraphRequest(AccessToken token, String path, JSONObject graphObject, Callback callback) {
        this.token = token;
        this.path = path;
        this.graphObject = graphObject;
        this.callback = callback;
    }

    public static GraphRequest newPostRequest(AccessToken token, String graphPath, JSONObject graphObject, Callback callback) {
        return new GraphRequest(token, graphPath, graphObject, callback);
    }

    public void executeAsync() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GraphResponse response = post();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onCompleted(response);
                        }
                    }
                });
            }
        }, "GraphRequest").start();
    }

    private GraphResponse post() {
        try {
            StringBuilder form = new StringBuilder();
            for (Iterator<String> it = graphObject.keys(); it.hasNext(); ) {
                String k = it.next();
                form.append(URLEncoder.encode(k, "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(graphObject.get(k)), "UTF-8")).append('&');
            }
            if (token != null) {
                form.append("access_token=").append(URLEncoder.encode(token.getToken(), "UTF-8"));
            }
            String root = System.getProperty("facebook.graph_url", "https://graph.facebook.com/");
            HttpURLConnection c = (HttpURLConnection) new URL(root + path.replaceFirst("^/", "")).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; in != null && (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            String text = buf.toString("UTF-8");
            return code < 400 ? new GraphResponse(new JSONObject(text), null) : new GraphResponse(null, code + " " + text);
        } catch (Exception e) {
            return new GraphResponse(null, String.valueOf(e));
        }
    }
}
