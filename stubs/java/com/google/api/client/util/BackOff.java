// Stand-in for google-http-client's BackOff type.
package com.google.api.client.util;

public interface BackOff {
}
