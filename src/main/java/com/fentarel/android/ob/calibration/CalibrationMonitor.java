/*
 * Reports calibration progress to a UI Handler as Messages. run() sends a FixedValueRequestOne
 * through MavCommandSender: success reports the hold-still stage, and completion posts a 3-second
 * check that reports failure if the monitor is inactive by then. dispatchLogLine turns recognised
 * calibration log lines into stage messages, and each stage or failure sender drops an exact
 * repeat of the last message. All state is static, so every instance shares one handler and one
 * active flag; setHandler with a handler opens a session and setHandler(null) ends it.
 */
package com.fentarel.android.ob.calibration;

import android.os.Handler;
import android.os.Message;

import com.fentarel.android.ob.util.MavCommandSender;
import com.fentarel.android.sdk.command.FixedValueRequestOne;
import com.fentarel.android.sdk.command.LimitRequest;

public class CalibrationMonitor extends Thread  {
    private static Handler handler;
    static boolean active = false;
    private static int lastWhat;
    private static int lastArg1;

    /**
     * Set when sendReset runs; while it is set, clearing the handler sends no LimitRequest.
     */
    private static boolean resetPending = false;

    public void setHandler(Handler h) {
        handler = h;
        if (null == h)
        {
            active = false;
            if (!resetPending)
            {
                MavCommandSender.getInstance().send(new MavCommandSender.ResultCallback() {
                }, new LimitRequest());
            }
        }
        else {
            resetPending = false;
            active = true;
            // Zeroing the record means the first message of a new session is never dropped,
            // because the senders use a what of 1, 2 or 3.
            lastWhat = 0;
            lastArg1 = 0;
        }
    }

    @Override
    public void run() {
        MavCommandSender.ResultCallback monitor = new MavCommandSender.ResultCallback() {
            @Override
            public void onSuccess(Object successInfo) {
                sendHoldStill();
            }

            @Override
            public void onComplete() {
                if(null != handler) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // active is set by setHandler and sendHoldStill, and cleared by
                            // setHandler(null), sendProgressComplete and sendFailed.
                            if (active == false) {
                                sendFailed(0);
                            }
                        }
                    }, 3000);
                }
            }
        };

        FixedValueRequestOne setOneRequst = new FixedValueRequestOne();
        MavCommandSender caller = MavCommandSender.getInstance();
        caller.send(monitor, setOneRequst);
    }
  public static void dispatchLogLine(String line)
  {
    // Lines are ignored when there is no handler and while the monitor is inactive, such as after
    // completion or failure.
    if(!active || null == handler)
    {
      return;
    }

    line = line.trim();

    // Prefixes are tested in order and the first match wins; any other line is dropped.
    if(line.startsWith("[cal] hold vehicle still on a pending side"))
    {
      sendHoldStill();
    }
    else if(line.startsWith("[cal] Continue rotation for down"))
    {
      sendRotateDown();
    }
    else if(line.startsWith("[cal] Continue rotation for back"))
    {
      sendRotateBack();
    }
    else if(line.startsWith("[cal] Continue rotation for right"))
    {
      sendRotateRight();
    }
    else if(line.startsWith("[cal] progress <100>"))
    {
      sendProgressComplete();
    }
    else if(line.startsWith("[cal] calibration failed:"))
    {
      sendFailed(0);
    }
  }


  /**
   * Stage messages use what 1, with arg1 1 for down, 2 back, 3 right, 4 complete and 5 hold still;
   * what 2 is reset and what 3 is failure.
   */
  public static void sendHoldStill()
  {
      int msgCode = 1;
      // Set before the repeat check, so even a dropped repeat marks the monitor active.
      active = true;
    Message msg = Message.obtain();
    msg.what = msgCode;
    msg.arg1 = 5;

    // Only an exact repeat of the last what and arg1 is dropped, so the sequence down, down, back
    // sends two messages.
    if(lastWhat == msg.what && lastArg1 == msg.arg1)
    {
      return;
    }

    lastWhat = msg.what;
    lastArg1 = msg.arg1 ;

    if(null != handler)
    {
      handler.sendMessage(msg);
    }
  }

  public static void sendRotateDown()
  {
      int msgCode = 1;
    Message msg = Message.obtain();
    msg.what = msgCode;
    msg.arg1 = 1;

    if(lastWhat == msg.what && lastArg1 == msg.arg1)
    {
      return;
    }

    lastWhat = msg.what;
    lastArg1 = msg.arg1 ;

    if(null != handler)
    {
      handler.sendMessage(msg);
    }
  }

  public static void sendRotateBack()
  {
      int msgCode = 1;
    Message msg = Message.obtain();
    msg.what = msgCode;
    msg.arg1 = 2;

    if(lastWhat == msg.what && lastArg1 == msg.arg1)
    {
      return;
    }

    lastWhat = msg.what;
    lastArg1 = msg.arg1 ;

    if(null != handler)
    {
      handler.sendMessage(msg);
    }
  }

  public static void sendRotateRight()
  {
      int msgCode = 1;
    Message msg = Message.obtain();
    msg.what = msgCode;
    msg.arg1 = 3;

    if(lastWhat == msg.what && lastArg1 == msg.arg1)
    {
      return;
    }

    lastWhat = msg.what;
    lastArg1 = msg.arg1 ;

    if(null != handler)
    {
      handler.sendMessage(msg);
    }
  }

  public static void sendProgressComplete()
  {
      // Cleared first, so later log lines are ignored even if this message is dropped as a repeat.
      active = false;
      int msgCode = 1;
    Message msg = Message.obtain();
    msg.what = msgCode;
    msg.arg1 = 4;

    if(lastWhat == msg.what && lastArg1 == msg.arg1)
    {
      return;
    }

    lastWhat = msg.what;
    lastArg1 = msg.arg1 ;

    if(null != handler)
    {
      handler.sendMessage(msg);
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          sendReset();
        }
      }, 1000);
    }
  }

  public static void sendReset()
  {
      // Set even when the reset is dropped, so a later setHandler(null) sends no LimitRequest.
      resetPending = true;
      int msgCode = 2;
    Message msg = Message.obtain();
    msg.what = msgCode;

    // Compares only what and never records the reset, so the next message is still checked against
    // the one sent before it.
    if(lastWhat == msg.what)
    {
      return;
    }

    if(null != handler)
    {
      handler.sendMessage(msg);
    }
  }

  public static void sendFailed(int arg1)
  {
      active = false;
      int msgCode = 3;
    Message msg = Message.obtain();
    msg.what = msgCode;
    msg.arg1 = arg1;

    // A repeated failure with the same arg1 is dropped until setHandler zeroes the record.
    if(lastWhat == msg.what && lastArg1 == msg.arg1)
    {
      return;
    }

    lastWhat = msg.what;
    lastArg1 = msg.arg1 ;

    if(null != handler)
    {
      handler.sendMessage(msg);
    }
  }
}
