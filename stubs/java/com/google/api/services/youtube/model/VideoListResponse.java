// Stand-in for the YouTube Data API v3 model class VideoListResponse (google-api-services-youtube).
package com.google.api.services.youtube.model;

import com.google.api.client.json.GenericJson;
import java.util.List;

public class VideoListResponse extends GenericJson {
    public List<Video> getItems() {
        return items(Video.class);
    }
}
