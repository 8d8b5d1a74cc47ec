// Stand-in for the YouTube Data API v3 model class VideoLiveStreamingDetails (google-api-services-youtube).
package com.google.api.services.youtube.model;

import com.google.api.client.json.GenericJson;
import java.math.BigInteger;

public class VideoLiveStreamingDetails extends GenericJson {
    public BigInteger getConcurrentViewers() {
        return json.has("concurrentViewers") ? new BigInteger(json.optString("concurrentViewers")) : null;
    }
}
