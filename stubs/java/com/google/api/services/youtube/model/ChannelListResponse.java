// Stand-in for the YouTube Data API v3 model class ChannelListResponse (google-api-services-youtube).
package com.google.api.services.youtube.model;

import com.google.api.client.json.GenericJson;
import java.util.List;

public class ChannelListResponse extends GenericJson {
    public List<Channel> getItems() {
        return items(Channel.class);
    }
}
