// Stand-in for the YouTube Data API v3 model class LiveStreamSnippet (google-api-services-youtube).
package com.google.api.services.youtube.model;

import com.google.api.client.json.GenericJson;

public class LiveStreamSnippet extends GenericJson {
    public LiveStreamSnippet setTitle(String value) {
        return put("title", value);
    }
}
