/*
 * Receives errors that the analyzer reports instead of throwing them.
 */
package com.fentarel.droneservice.protocol.analysis;

public interface ErrorListener {
  void onError(Throwable error);
}
