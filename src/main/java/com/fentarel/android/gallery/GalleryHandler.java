package com.fentarel.android.gallery;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Wraps a Handler. Every message's arg1 tags its payload: 0 none, 1 int in arg2, 2 boolean in
 * arg2, 3 a key in arg2 for a stored object. getIntArg, getBoolArg and takeObject rely on this
 * tag.
 */
public abstract class GalleryHandler {

  /**
   * message args wrapper.
   */
  public static class MessageArgs {
    public MessageArgs(int a1, int a2, Object extra) {
      this.arg1 = a1;
      this.arg2 = a2;
      this.extra = extra;
    }

    public int arg1;
    public int arg2;
    public Object extra;
  }

  /**
   * integer/object pair.
   */
  public static class IntObjectPair {
    public IntObjectPair(int key, Object value) {
      this.key = key;
      this.value = value;
    }

    public int key;
    public Object value;
  }

  /**
   * int/int pair.
   */
  public static class IntPair {
    public IntPair(int i1, int i2) {
      this.first = i1;
      this.second = i2;
    }

    public int first;
    public int second;
  }

  /**
   * object/object pair.
   */
  public static class ObjectPair {
    public ObjectPair(Object o1, Object o2) {
      this.first = o1;
      this.second = o2;
    }

    public Object first;
    public Object second;
  }

  /**
   * long/long pair
   */
  public static class LongPair {
    public LongPair(long i1, long i2) {
      this.first = i1;
      this.second = i2;
    }

    public long first;
    public long second;
  }

  public static class FlaggedValue {
    public FlaggedValue(boolean flag, Object obj) {
      this.flag = flag;
      this.value = obj;
    }

    public boolean flag;
    public Object value;
  }

  /**
   * Create a new instance working on the given looper thread.
   */
  public GalleryHandler(@NonNull Looper looper) {
    // handleMessage always runs on the given looper's thread.
    this.handler = new Handler(looper) {
      @Override
      public void handleMessage(Message msg) {
        GalleryHandler.this.handleMessage(msg);
      }
    };
  }

  /**
   * Create a new instance working on the main looper thread.
   */
  public GalleryHandler() {
    this(Looper.getMainLooper());
  }

  public void sendMessage(int what) {
    if (handler != null) {
      Message.obtain(handler, what, 0, 0).sendToTarget();
    } else {
      Log.w("Gallery", "mHandler may not be initialized done!");
    }
  }

  public void sendMessageInt(int what, int value) {
    if (handler != null) {
      Message.obtain(handler, what, 1, value).sendToTarget();
    } else {
      Log.w("Gallery", "mHandler may not be initialized done!");
    }
  }

  public void sendMessageBool(int what, boolean flag) {
    if (handler != null) {
      Message.obtain(handler, what, 2, flag ? 1 : 0).sendToTarget();
    } else {
      Log.w("Gallery", "mHandler may not be initialized done!");
    }
  }

  public void sendMessageObject(int what, Object obj) {
    if (handler == null) {
      Log.w("Gallery", "mHandler may not be initialized done!");
      return;
    }

    // A null object is dropped and no message is sent.
    if (obj == null) {
      return; //return directly!
    }

    Message.obtain(handler, what, 3, storePending(what, obj)).sendToTarget();
  }

  /**
   * The object is kept in pendingObjects rather than in the Message, and arg2 carries the key
   * returned here. It stays there until takeObject or a cancel removes it.
   */
  private int storePending(int what, Object obj) {
    PendingMessage msg = new PendingMessage(what, obj);
    synchronized (pendingObjects) {
      // Incremented under the lock so concurrent senders store under distinct keys.
      messageCounter++;
      int key = messageCounter;
      pendingObjects.put(key, msg);
      return key;
    }
  }

  public void sendDelayed(int what, long delay) {
    if (handler != null) {
      Message msg = handler.obtainMessage(what, 0, 0);
      handler.sendMessageDelayed(msg, delay);
    } else {
      Log.w("Gallery", "mHandler may not be initialized done!");
    }
  }

  public void sendDelayedInt(int what, int value, long delay) {
    if (handler != null) {
      Message msg = handler.obtainMessage(what, 1, value);
      handler.sendMessageDelayed(msg, delay);
    } else {
      Log.w("Gallery", "mHandler may not be initialized done!");
    }
  }

  public void sendDelayedBool(int what, boolean flag, long delay) {
    if (handler != null) {
      Message msg = handler.obtainMessage(what, 2, flag ? 1 : 0);
      handler.sendMessageDelayed(msg, delay);
    } else {
      Log.w("Gallery", "mHandler may not be initialized done!");
    }
  }

  public void sendDelayedObject(int what, Object obj, long delay) {
    if (handler == null) {
      Log.w("Gallery", "mHandler may not be initialized done!");
      return;
    }

    // A null object or a negative delay is dropped without sending.
    if (obj == null || delay < 0) {
      return; //return directly!
    }

    Message mm = handler.obtainMessage(what, 3, storePending(what, obj));
    handler.sendMessageDelayed(mm, delay);
  }

  /**
   * Take out the packed object, or null
   * if can not find the object associated with the message.
   * @param msg where the integer represents the key to access the stored object.
   */
  protected Object takeObject(Message msg) {
    // Only object messages (arg1 == 3) carry a key. Taking removes the entry, so a second call for
    // the same message returns null.
    if (msg.arg1 != 3) {
      return null;
    }

    int tag = msg.arg2;
    PendingMessage pm = null;

    synchronized (pendingObjects) {
      pm = (PendingMessage) pendingObjects.remove(tag);
    }

    return pm != null ? pm.payload : null;
  }

  /**
   * Get the integer value packed when send by calling either {@link #sendMessageInt}
   * or {@link #sendDelayedInt(int,int,long)}
   * @param msg the message object of handling.
   * @param defInt the value will be returned if not found the integer value actually
   *               sent.
   * @return integer value
   */
  protected int getIntArg(Message msg, int defInt) {
    return msg.arg1 == 1 ? msg.arg2 : defInt;
  }

  /**
   * Get the boolean value packed when send by calling either {@link #sendMessageBool(int, boolean)}
   * or {@link #sendDelayedBool}
   * @param msg handled message
   * @param defFlag default flag.
   * @return flag sent.
   */
  protected boolean getBoolArg(Message msg, boolean defFlag) {
    return msg.arg1 == 2 ? msg.arg2 == 1 : defFlag;
  }

  public void cancel(int what) {
    if (handler == null) {
      return;
    }

    // Clears both the queued messages and their stored payloads. Removing only the messages would
    // leave payloads in the map for good.
    handler.removeMessages(what);
    synchronized (pendingObjects) {
      for (Iterator<Map.Entry<Integer, Object>> it = pendingObjects.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry<Integer, Object> entry = it.next();
        PendingMessage pm = cast(entry.getValue());

        if (pm.what == what) {
          it.remove();
        }
      }
    }
  }

  /**
   * Test if there are pending messages with the same 'what' value as given.
   * @param what specify the value of what.
   * @return true on found.
   */
  public boolean hasPending(int what) {
    // Checks only the queue, not the stored payloads.
    return this.handler != null && handler.hasMessages(what);
  }

  public void cancelAll() {
    if (handler == null) {
      return;
    }

    // A null token removes every queued callback and message.
    handler.removeCallbacksAndMessages(null);
    synchronized (pendingObjects) {
      pendingObjects.clear();
    }
  }

  /**
   * Unchecked cast. A wrong type fails with ClassCastException where the result is assigned.
   */
  public static <T> T cast(Object o) {
    return (T) o;
  }

  public abstract void handleMessage(Message msg);

  private Handler handler;
  private final HashMap<Integer, Object> pendingObjects = new HashMap<>();
  private int messageCounter;

  private class PendingMessage {

    public PendingMessage(int what, Object payload) {
      this.what = what;
      this.payload = payload;
    }

    public int what;
    public Object payload;
  }
}
