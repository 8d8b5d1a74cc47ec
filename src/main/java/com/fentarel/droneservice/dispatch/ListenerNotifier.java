/*
 * Task that hands one event value to every listener the service binder has registered under
 * eventId. The binder is held weakly, so a queued notifier does not keep it alive. A null value, a
 * collected binder or a missing listener list ends run silently. getId returns -1, so
 * RequestDispatcher.onData executes it directly without handler matching.
 */
package com.fentarel.droneservice.dispatch;

import com.fentarel.droneservice.DroneService;
import com.fentarel.droneservice.support.RcLog;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 将事件值通知给服务中为该事件注册的监听器
 */
public class ListenerNotifier<T> implements Task {
    private int eventId;
    private T value;
    private WeakReference<DroneService.ServiceBinder> serviceRef;

    public ListenerNotifier(int eventId, T value, DroneService.ServiceBinder serviceBinder) {
        this.eventId = eventId;
        this.value = value;
        this.serviceRef = new WeakReference<DroneService.ServiceBinder>(serviceBinder);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        try {
            if (value == null)
                return;
            DroneService.ServiceBinder serviceBinder = serviceRef.get();
            if (serviceBinder == null)
                return;
            List<Listener<T>> listeners = (List) serviceBinder.getCallbacks(eventId);
            if (listeners == null)
                return;
            for (Listener<T> listener : listeners) {
                listener.onListener(value);
            }
        } catch (Exception e) {
            // An exception from one listener skips the remaining listeners and is logged only at
            // debug level, which starts off.
            RcLog.debug("OnListenerHandler.error:", e);
        }
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    @Override
    public int getId() {
        return -1;
    }
}
