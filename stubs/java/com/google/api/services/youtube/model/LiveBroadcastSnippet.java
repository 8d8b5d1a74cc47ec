// Stand-in for the YouTube Data API v3 model class LiveBroadcastSnippet (google-api-services-youtube).
package com.google.api.services.youtube.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.DateTime;

public class LiveBroadcastSnippet extends GenericJson {
    public LiveBroadcastSnippet setTitle(String value) {
        return put("title", value);
    }

    public LiveBroadcastSnippet setDescription(String value) {
        return put("description", value);
    }

    public LiveBroadcastSnippet setScheduledStartTime(DateTime value) {
        return put("scheduledStartTime", value.toString());
    }

    public LiveBroadcastSnippet setPublishedAt(DateTime value) {
        return put("publishedAt", value.toString());
    }

    public LiveBroadcastSnippet setActualStartTime(DateTime value) {
        return put("actualStartTime", value.toString());
    }
}
