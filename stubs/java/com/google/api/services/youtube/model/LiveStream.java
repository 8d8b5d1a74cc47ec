// Stand-in for the YouTube Data API v3 model class LiveStream (google-api-services-youtube).
package com.google.api.services.youtube.model;

import com.google.api.client.json.GenericJson;

public class LiveStream extends GenericJson {
    public LiveStream setKind(String value) {
        return put("kind", value);
    }

    public LiveStream setSnippet(LiveStreamSnippet value) {
        return put("snippet", value);
    }

    public LiveStream setCdn(CdnSettings value) {
        return put("cdn", value);
    }

    public String getId() {
        return string("id");
    }

    public CdnSettings getCdn() {
        return model("cdn", CdnSettings.class);
    }

    public LiveStreamStatus getStatus() {
        return model("status", LiveStreamStatus.class);
    }
}
