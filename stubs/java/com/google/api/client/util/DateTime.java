// Stand-in for google-http-client's DateTime: RFC 3339 text of a UTC instant.
package com.google.api.client.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTime {
    private final long value;

    public DateTime(long value) {
        this.value = value;
    }

    @Override
    public String toString() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(value));
    }
}
