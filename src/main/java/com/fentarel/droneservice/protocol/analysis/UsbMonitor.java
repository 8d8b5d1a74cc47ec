/*
 * Abstract broadcast receiver base with no members of its own.
 */
package com.fentarel.droneservice.protocol.analysis;

import android.content.BroadcastReceiver;

public abstract class UsbMonitor extends BroadcastReceiver {
}
