// Stand-in for the YouTube Data API v3 model class IngestionInfo (google-api-services-youtube).
package com.google.api.services.youtube.model;

import com.google.api.client.json.GenericJson;

public class IngestionInfo extends GenericJson {
    public String getIngestionAddress() {
        return string("ingestionAddress");
    }

    public String getStreamName() {
        return string("streamName");
    }
}
