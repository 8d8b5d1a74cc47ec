// Stand-in for the YouTube Data API v3 model class LiveBroadcast (google-api-services-youtube).
package com.google.api.services.youtube.model;

import com.google.api.client.json.GenericJson;

public class LiveBroadcast extends GenericJson {
    public LiveBroadcast setKind(String value) {
        return put("kind", value);
    }

    public LiveBroadcast setSnippet(LiveBroadcastSnippet value) {
        return put("snippet", value);
    }

    public LiveBroadcast setStatus(LiveBroadcastStatus value) {
        return put("status", value);
    }

    public String getId() {
        return string("id");
    }

    public LiveBroadcastStatus getStatus() {
        return model("status", LiveBroadcastStatus.class);
    }

    public LiveBroadcastContentDetails getContentDetails() {
        return model("contentDetails", LiveBroadcastContentDetails.class);
    }
}
