// Stand-in for the YouTube Data API v3 model class CdnSettings (google-api-services-youtube).
package com.google.api.services.youtube.model;

import com.google.api.client.json.GenericJson;

public class CdnSettings extends GenericJson {
    public CdnSettings setResolution(String value) {
        return put("resolution", value);
    }

    public CdnSettings setIngestionType(String value) {
        return put("ingestionType", value);
    }

    public IngestionInfo getIngestionInfo() {
        return model("ingestionInfo", IngestionInfo.class);
    }
}
