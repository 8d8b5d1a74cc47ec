// Stand-in for the YouTube Data API v3 model class LiveBroadcastStatus (google-api-services-youtube).
package com.google.api.services.youtube.model;

import com.google.api.client.json.GenericJson;

public class LiveBroadcastStatus extends GenericJson {
    public LiveBroadcastStatus setPrivacyStatus(String value) {
        return put("privacyStatus", value);
    }

    public String getLifeCycleStatus() {
        return string("lifeCycleStatus");
    }
}
