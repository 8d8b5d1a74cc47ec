// Stand-in for google-http-client's JsonFactory type (models here parse themselves with org.json).
package com.google.api.client.json;

public abstract class JsonFactory {
}
