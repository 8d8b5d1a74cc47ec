// Stand-in for the YouTube Data API v3 model class Video (google-api-services-youtube).
package com.google.api.services.youtube.model;

import com.google.api.client.json.GenericJson;

public class Video extends GenericJson {
    public VideoLiveStreamingDetails getLiveStreamingDetails() {
        return model("liveStreamingDetails", VideoLiveStreamingDetails.class);
    }
}
