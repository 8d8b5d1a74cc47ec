/*
 * Runs Baidu's wake-word detection through a "wp" EventManager. The constructor hands a Handler to
 * a RecogWakeupListener, wraps it in a WakeupEventAdapter and registers it. Messages reaching the
 * Handler with what 7001, 7003 and 7004 become onWakeupStop, onWakeup and onWakeupError(11).
 * startWakeup and stopWakeup send wp.start and wp.stop, guarded by the running flag. release
 * stops, unregisters and clears the static instanceActive flag so that another instance can be
 * built.
 */
package com.fentarel.speechmanager.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.baidu.speech.wakeup.RecogWakeupListener;
import com.baidu.speech.wakeup.WakeupEventAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BaiduWakeupEngine
{

    public static interface WakeupListener
    {
        public void onWakeupStop();
        public void onWakeupError(int err);
        public void onWakeup();
    }
    
    // 离线唤醒类
    private EventManager eventManager;
    private EventListener eventListener;
    private boolean running ;

    private static boolean instanceActive  = false;
    private WakeupListener listener;
    protected Handler handler ;
    
    public BaiduWakeupEngine(Context context, WakeupListener listener)
    {
    	// Unlike the speech engine, a second live instance is refused with an exception.
    	if (instanceActive) {
    		Log.d("BaiduWakeup", "还未调用release()，请勿新建一个新类");
            throw new RuntimeException("还未调用release()，请勿新建一个新类");
    	}
    	
    	instanceActive = true;
    	running = false;
    	this.listener = listener;
    	// Bound to the constructing thread's Looper, so listener callbacks run on that thread; any
    	// other what value is ignored.
    	handler = new Handler(){
    		@Override
    		public void handleMessage(Message msg) {
    			super.handleMessage(msg);
    			if (msg.what == 7001) {
    				if (BaiduWakeupEngine.this.listener != null)
    					BaiduWakeupEngine.this.listener.onWakeupStop();
    			} else if (msg.what == 7003) {
    				if (BaiduWakeupEngine.this.listener != null)
    					BaiduWakeupEngine.this.listener.onWakeup();
    			} else if (msg.what == 7004){
    				if (BaiduWakeupEngine.this.listener != null)
    					BaiduWakeupEngine.this.listener.onWakeupError(11);
    			}
    		}
    	};
        RecogWakeupListener wrappedEventListener = new RecogWakeupListener(handler);
        this.eventListener = new WakeupEventAdapter(wrappedEventListener); // as EventListener
        eventManager = EventManagerFactory.create(context, "wp");
        eventManager.registerListener(eventListener);
    }
    
    public void startWakeup()
    {
    	Log.v("BaiduWakeup", "wakeup engine starting... state = " + running);
    	if (running)
    		return;
    	
        Map<String, Object> params = new HashMap<String, Object>();
        // The wake-word model is read from the app's assets as WakeUp.bin.
        params.put("kws-file", "assets:///WakeUp.bin");
        params.put("appid", "YOUR_APP_ID");
        params.put("key", "YOUR_API_KEY");
        params.put("secret", "YOUR_SECRET_KEY");
        String json = new JSONObject(params).toString(); // json 格式字符串
        eventManager.send("wp.start", json, null, 0, 0);
        running = true;
    }

    public void stopWakeup()
    {
    	Log.v("BaiduWakeup", "wakeup engine stopping... state = " + running);
    	if (!running)
    		return;
    	
        Log.d("BaiduWakeup", "唤醒结束");
        // running is cleared after the stop command, so a second stopWakeup sends nothing.
        eventManager.send("wp.stop", null, null, 0, 0);
        running = false;
    }
        
    // 停止离线唤醒监听
    public void release()
    {
        // Stopping first means a running detector gets wp.stop before the listener is
        // unregistered.
        stopWakeup();
    	eventManager.unregisterListener(eventListener); // 解除注册
    	eventManager = null;
    	// Clearing the static flag is what lets the constructor succeed again.
    	instanceActive = false;
    	running = false;
    }    
    

}
