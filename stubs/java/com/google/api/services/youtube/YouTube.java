// Stand-in for the YouTube Data API v3 client (google-api-services-youtube). Requests go as JSON
// over HTTP to the root URL from the setting youtube.root_url (the stand-in live server here).
package com.google.api.services.youtube;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.google.api.services.youtube.model.VideoListResponse;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class YouTube {
    private final String rootUrl = System.getProperty("youtube.root_url", "https://www.googleapis.com/");
    private final GoogleAccountCredential credential;

    YouTube(GoogleAccountCredential credential) {
        this.credential = credential;
    }

    public LiveBroadcasts liveBroadcasts() {
        return new LiveBroadcasts();
    }

    public LiveStreams liveStreams() {
        return new LiveStreams();
    }

    public Videos videos() {
        return new Videos();
    }

    public Channels channels() {
        return new Channels();
    }

    public static class Builder {
        private final GoogleAccountCredential credential;

        public Builder(HttpTransport transport, JsonFactory jsonFactory, GoogleAccountCredential credential) {
            this.credential = credential;
        }

        public Builder setApplicationName(String name) {
            return this;
        }

        public YouTube build() {
            return new YouTube(credential);
        }
    }

    /** One API call: method, path, query parameters and an optional JSON body. */
    public abstract class YouTubeRequest<T extends GenericJson> {
        private final String method;
        private final String path;
        private final GenericJson body;
        private final Class<T> type;
        protected final Map<String, String> query = new LinkedHashMap<>();

        YouTubeRequest(String method, String path, String part, GenericJson body, Class<T> type) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.type = type;
            query.put("part", part);
        }

        public T execute() throws IOException {
            StringBuilder url = new StringBuilder(rootUrl).append("youtube/v3/").append(path);
            char sep = '?';
            for (Map.Entry<String, String> e : query.entrySet()) {
                url.append(sep).append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
                sep = '&';
            }
            HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", "Bearer " + credential.getToken());
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0; ) {
                    buf.write(b, 0, n);
                }
                in.close();
            }
            String text = buf.toString("UTF-8");
            if (code >= 400) {
                throw new IOException(code + " " + text);
            }
            try {
                return GenericJson.wrap(new JSONObject(text), type);
            } catch (org.json.JSONException e) {
                throw new IOException(e);
            }
        }
    }

    public class LiveBroadcasts {
        public Insert insert(String part, LiveBroadcast content) {
            return new Insert(part, content);
        }

        public Bind bind(String id, String part) {
            return new Bind(id, part);
        }

        public Transition transition(String broadcastStatus, String id, String part) {
            return new Transition(broadcastStatus, id, part);
        }

        public List list(String part) {
            return new List(part);
        }

        public class Insert extends YouTubeRequest<LiveBroadcast> {
            Insert(String part, LiveBroadcast content) {
                super("POST", "liveBroadcasts", part, content, LiveBroadcast.class);
            }
        }

        public class Bind extends YouTubeRequest<LiveBroadcast> {
            Bind(String id, String part) {
                super("POST", "liveBroadcasts/bind", part, null, LiveBroadcast.class);
                query.put("id", id);
            }

            public Bind setStreamId(String streamId) {
                query.put("streamId", streamId);
                return this;
            }
        }

        public class Transition extends YouTubeRequest<LiveBroadcast> {
            Transition(String broadcastStatus, String id, String part) {
                super("POST", "liveBroadcasts/transition", part, null, LiveBroadcast.class);
                query.put("broadcastStatus", broadcastStatus);
                query.put("id", id);
            }
        }

        public class List extends YouTubeRequest<LiveBroadcastListResponse> {
            List(String part) {
                super("GET", "liveBroadcasts", part, null, LiveBroadcastListResponse.class);
            }

            public List setBroadcastStatus(String status) {
                query.put("broadcastStatus", status);
                return this;
            }

            public List setId(String id) {
                query.put("id", id);
                return this;
            }
        }
    }

    public class LiveStreams {
        public Insert insert(String part, LiveStream content) {
            return new Insert(part, content);
        }

        public List list(String part) {
            return new List(part);
        }

        public class Insert extends YouTubeRequest<LiveStream> {
            Insert(String part, LiveStream content) {
                super("POST", "liveStreams", part, content, LiveStream.class);
            }
        }

        public class List extends YouTubeRequest<LiveStreamListResponse> {
            List(String part) {
                super("GET", "liveStreams", part, null, LiveStreamListResponse.class);
            }

            public List setId(String id) {
                query.put("id", id);
                return this;
            }
        }
    }

    public class Videos {
        public List list(String part) {
            return new List(part);
        }

        public class List extends YouTubeRequest<VideoListResponse> {
            List(String part) {
                super("GET", "videos", part, null, VideoListResponse.class);
            }

            public List setId(String id) {
                query.put("id", id);
                return this;
            }
        }
    }

    public class Channels {
        public List list(String part) {
            return new List(part);
        }

        public class List extends YouTubeRequest<ChannelListResponse> {
            List(String part) {
                super("GET", "channels", part, null, ChannelListResponse.class);
            }

            public List setMine(Boolean mine) {
                query.put("mine", String.valueOf(mine));
                return this;
            }
        }
    }
}
