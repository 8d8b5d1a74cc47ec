// Stand-in for the YouTube Data API v3 model class LiveBroadcastContentDetails (google-api-services-youtube).
package com.google.api.services.youtube.model;

import com.google.api.client.json.GenericJson;

public class LiveBroadcastContentDetails extends GenericJson {
    public String getBoundStreamId() {
        return string("boundStreamId");
    }
}
