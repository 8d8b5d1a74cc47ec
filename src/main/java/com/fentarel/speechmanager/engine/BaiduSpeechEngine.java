/*
 * Drives Baidu's speech recognition through an "asr" EventManager. startRecognition sends
 * asr.start with a JSON map of parameters, and stop and cancel send asr.stop and asr.cancel.
 * BaiduRecognizerCallback, wrapped in a RecogEventAdapter, turns SDK status callbacks into
 * SpeechListener calls. The listening flag gates the commands so that start is ignored while a
 * session runs and stop or cancel only while none does; both the public methods and the callbacks
 * clear it. The static instanceActive flag is shared by all instances, and release nulls
 * eventManager, so it must come last.
 */
package com.fentarel.speechmanager.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.baidu.speech.recog.RecogEventAdapter;
import com.baidu.speech.recog.RecogResult;
import com.baidu.speech.recog.StatusRecogListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BaiduSpeechEngine
{
    public static interface SpeechListener
    {
        void onReady();
        
        void onSpeechEnd();
        
        void onAsrExit();
        
        void onExit();
        
        void onResults(ArrayList results, boolean isFull);
        
        void onError(int errCode, String desc, int cmd);
    }
    
    private static boolean kwsLoaded = false;
    private EventManager eventManager;
    private EventListener eventListener;
    private boolean listening;
    /**
     * Static and volatile: set by every constructor and cleared by any instance's release. A
     * second construction only logs a warning and does not stop.
     */
    private static volatile boolean instanceActive = false;
    private SpeechListener listener;
    // The listener restarts after each type-2 error and counts those retries itself.
    private final int maxRetries = 0;
    /**
     * Consecutive-error count, reset by partial results, final results, the finish event and each
     * reported error.
     */
    private int errorCount = 0;
    protected Handler handler;
    
    public BaiduSpeechEngine(Context context, SpeechListener listener)
    {
        if (instanceActive)
        {
            Log.d("BaiduSpeechEngine", "还未调用release()，请勿新建一个新类");
        }
        
        instanceActive = true;
        
        // The no-argument Handler binds to the constructing thread's Looper, so construct on a
        // thread that has one; messages go to the handleEngineMessage hook.
        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                handleEngineMessage(msg);
            }
        };
        this.listener = listener;
        BaiduRecognizerCallback recognizerCallback = new BaiduRecognizerCallback(handler);
        RecogEventAdapter eventListener = new RecogEventAdapter(recognizerCallback);
        eventManager = EventManagerFactory.create(context, "asr");
        eventManager.registerListener(eventListener);
        this.eventListener = eventListener;
    }
    
    public void startRecognition()
    {
        // Repeated starts are ignored. listening is cleared by stop, cancel, release and the
        // final-result, error, finish and exit callbacks.
        if (listening)
            return;
        
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("appid", "YOUR_APP_ID");
        params.put("key", "YOUR_API_KEY");
        params.put("secret", "YOUR_SECRET_KEY");
        
        params.put("accept-audio-volume", false); // 是否需要语音音量数据回调
        params.put("disable-punctuation", true); // SDK禁用标点符号功能
        params.put("vad.endpoint-timeout", 800);
        params.put("_tips_sound", false);
        
        // JSONObject keeps the booleans and numbers as JSON types rather than strings.
        String json = new JSONObject(params).toString();
        eventManager.send("asr.start", json, null, 0, 0);
        listening = true;
    }
    
    public void stopRecognition()
    {
        if (!listening)
            return;
        
        // Because instanceActive is static, a release on any instance makes stop throw on another
        // instance that is still listening.
        if (!instanceActive)
            throw new RuntimeException("release() was called");
        
        eventManager.send("asr.stop", "{}", null, 0, 0);
        listening = false;
    }
    
    public void cancelRecognition()
    {
        if (!listening)
            return;
        
        if (!instanceActive)
            throw new RuntimeException("release() was called");
        
        eventManager.send("asr.cancel", "{}", null, 0, 0);
        listening = false;
    }
    
    public void release()
    {
        // A second release returns here because eventManager is already null.
        if (eventManager == null)
            return;
        // A running session is cancelled while the listener is still registered.
        if (listening)
            eventManager.send("asr.cancel", "{}", null, 0, 0);
        if (kwsLoaded)
        {
            eventManager.send("asr.kws.unload", null, null, 0, 0);
            kwsLoaded = false;
        }
        eventManager.unregisterListener(eventListener); // 解除注册
        eventManager = null;
        instanceActive = false;
        listening = false;
    }
    
    /**
     * Empty hook for subclasses; the base class ignores every handler message.
     */
    protected void handleEngineMessage(Message msg)
    {
    }
    
    public class BaiduRecognizerCallback extends StatusRecogListener
    {
        
        private Handler handler;
        
        public BaiduRecognizerCallback(Handler handler)
        {
            this.handler = handler;
        }
        
        @Override
        public void onAsrLongFinish()
        {
            super.onAsrLongFinish();
            if (listener != null)
                listener.onExit();
        }
        
        @Override
        public void onAsrEnd()
        {
            super.onAsrEnd();
            if (listener != null)
                listener.onSpeechEnd();
        }
        
        @Override
        public void onAsrBegin()
        {
            super.onAsrBegin();
            
        }
        
        @Override
        public void onAsrPartialResult(String[] results, RecogResult params)
        {
            super.onAsrPartialResult(results, params);
            // Any result clears the error count.
            errorCount = 0;
            
            // 临时识别结果
            if (listener != null)
            {
                // Copies the String[] into a list so both result kinds reach the listener in the
                // same form.
                ArrayList resultsArray = new ArrayList();
                for (int i = 0; i < results.length; i++)
                    resultsArray.add(results[i]);
                listener.onResults(resultsArray, false);
            }
            Log.d("BaiduSpeechEngine", "ASR partial result");
        }
        
        @Override
        public void onAsrFinalResult(String[] results, RecogResult params)
        {
            super.onAsrFinalResult(results, params);
            errorCount = 0;
            // 最终识别结果
            
            Log.d("BaiduSpeechEngine", "ASR Final result");
            if (listener != null)
            {
                ArrayList resultsArray = new ArrayList();
                for (int i = 0; i < results.length; i++)
                    resultsArray.add(results[i]);
                // listening is cleared before the listener runs, so it can call startRecognition
                // at once; without a listener the flag stays set until finish or exit.
                listening = false;
                listener.onResults(resultsArray, true);
            }
        }
        
        @Override
        public void onAsrFinishError(int errorType, int errorCode, String errorMessage, RecogResult params)
        {
            super.onAsrFinishError(errorType, errorCode, errorMessage, params);
            // Errors arriving after stop, cancel or a final result are dropped, because one of
            // those already cleared listening.
            if (!listening)
                return;
            
            listening = false;
            // errorType 0 is never reported.
            if (errorType != 0)
            {
                // type 2 is retried by the listener, every other type is reported at once
                if (errorType == 2)
                    errorCount++;
                else
                    errorCount = maxRetries + 1;
                
                // With maxRetries 0, every type-2 error is reported, and other types go straight
                // past the limit.
                if (errorCount <= maxRetries)
                    return;
                
                if (listener != null)
                {
                    // errorType is passed as the error code, the SDK errorCode is not forwarded,
                    // and cmd is always 0.
                    listener.onError(errorType, errorMessage, 0);
                }
                errorCount = 0;
            }
        }
        
        @Override
        public void onAsrMessage(String message)
        {
            super.onAsrMessage(message);
        }
        
        @Override
        public void onAsrFinish(RecogResult params)
        {
            super.onAsrFinish(params);
            errorCount = 0;
            // A session that finished without error is reported even after its final result
            // already cleared listening.
            if (listener != null)
                listener.onReady();
            if (!listening)
                return;
            
            // The finish event counts only while listening and ends that session.
            listening = false;
        }
        
        @Override
        public void onAsrReady()
        {
            super.onAsrReady();
        }
        
        @Override
        public void onAsrExit()
        {
            super.onAsrExit();
            Log.d("BaiduSpeechEngine", "ASR Exit");
            // Exit clears listening unconditionally, so startRecognition is accepted again
            // afterwards.
            listening = false;
            if (listener != null)
                listener.onAsrExit();
        }
        
        @Override
        public void onOfflineLoaded()
        {
        }
        
        @Override
        public void onOfflineUnLoaded()
        {
        }
    }
    
}
