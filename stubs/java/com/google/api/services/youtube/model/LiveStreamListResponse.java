// Stand-in for the YouTube Data API v3 model class LiveStreamListResponse (google-api-services-youtube).
package com.google.api.services.youtube.model;

import com.google.api.client.json.GenericJson;
import java.util.List;

public class LiveStreamListResponse extends GenericJson {
    public List<LiveStream> getItems() {
        return items(LiveStream.class);
    }
}
