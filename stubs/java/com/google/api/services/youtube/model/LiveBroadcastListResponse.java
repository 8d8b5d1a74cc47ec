// Stand-in for the YouTube Data API v3 model class LiveBroadcastListResponse (google-api-services-youtube).
package com.google.api.services.youtube.model;

import com.google.api.client.json.GenericJson;
import java.util.List;

public class LiveBroadcastListResponse extends GenericJson {
    public List<LiveBroadcast> getItems() {
        return items(LiveBroadcast.class);
    }
}
