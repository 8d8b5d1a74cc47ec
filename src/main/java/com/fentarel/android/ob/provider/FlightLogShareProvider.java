/*
 * Exposes app files to other apps through content URIs by inheriting FileProvider without changes.
 */
package com.fentarel.android.ob.provider;

import android.support.v4.content.FileProvider;

public class FlightLogShareProvider extends FileProvider {
}
