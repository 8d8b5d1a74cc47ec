// Stand-in for google-http-client's ExponentialBackOff (requests here are not retried).
package com.google.api.client.util;

public class ExponentialBackOff implements BackOff {
}
