// Stand-in for google-http-client's HttpTransport type (requests here go over HttpURLConnection).
package com.google.api.client.http;

public abstract class HttpTransport {
}
