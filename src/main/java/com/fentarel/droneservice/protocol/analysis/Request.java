/*
 * Handler registered per message id; its dispatcher passes it packets or errors and calls finish
 * when stopping.
 */
package com.fentarel.droneservice.protocol.analysis;

public abstract class Request {

  public abstract int getId();

  public abstract void handle(final AbstractAnalyzer.Packet packet);

  public abstract void onError(Throwable error);

  public void finish() {

  }

  public static abstract class Response extends Request {

    public int id;

    public Response(int id) {
      this.id = id;
    }
  }

}
