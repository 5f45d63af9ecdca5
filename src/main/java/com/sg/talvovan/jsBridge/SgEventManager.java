/*
 * In-process publish and subscribe bus. Listeners register under an event name, java2Java delivers
 * an SgEvent to that name's listeners, and java2Js wraps a command and its data into JSON for
 * listeners of "JAVA_2_JS". Messages aimed at JS are queued until a "JAVA_2_JS" listener is added,
 * then replayed in arrival order. All state lives in one lazily created shared instance, and
 * dispatch runs synchronously on the caller's thread.
 */
package com.sg.talvovan.jsBridge;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.sg.talvovan.util.SgLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

/**
 * 观察者模式 负责 java子模块间及java2js的通信
 */

public class SgEventManager {
    private static final String TAG = "sgdebug.SgEventManager";
    private static SgEventManager sgEventManager;

    /**
     * Becomes true on the first JAVA_2_JS registration and is never reset, even if that listener
     * is later removed.
     */
    private boolean jsReady=false;

    /**
     * Used as a list: push appends and remove(0) takes the oldest entry, so replay is first-in
     * first-out despite the Stack type.
     */
    private final Stack<HashMap<String,Object>> eventStack=new Stack<>();

    /**
     * 该容器保存所有的注册事件，
     */
    private final Map<String, Collection<SgListener>> listeners = new HashMap<>();

    //单例
    private SgEventManager() {
    }

    /**
     * Counts registrations across all names, so a listener added under two names counts twice.
     */
    public int getSize(){
        int size=0;
        for (String type:listeners.keySet()) {
            size+=listeners.get(type).size();
        }
        return size;
    }
    public Map<String, Collection<SgListener>> getListeners(){
        // Returns the live map, so callers see and can change registrations directly.
        return listeners;
    }

    //双重锁定保证单例
    public static SgEventManager getMyEventManager() {
        if (sgEventManager == null) {
            synchronized (SgEventManager.class) {
                if (sgEventManager == null) {
                    sgEventManager = new SgEventManager();

                }
            }
        }
        return sgEventManager;
    }


    /**
     * 添加监听器
     *
     * @param event      事件名称
     * @param sgListener 监听器
     * @return
     */
    public SgListener addListener(String event, SgListener sgListener) {

        Log.d(TAG, "addListener: " + event);
        // Each name has its own HashSet, so adding an equal listener again has no effect. A null
        // event or listener registers nothing.
        if (sgListener != null && event != null) {
            Collection<SgListener> collection = listeners
                    .get(event);
            if (collection == null) {
                collection = new HashSet<>();
                listeners.put(event, collection);
            }
            collection.add(sgListener);
        }

        // Registering for JAVA_2_JS opens the gate and immediately flushes queued messages, on
        // this thread, to every JAVA_2_JS listener, including the one just added.
        if (event != null && event.equals("JAVA_2_JS")) {
            jsReady = true;
            sendEventInStackWhenJsReady();
        }

        return sgListener;
    }


    private void sendEventInStackWhenJsReady() {
        while (!eventStack.isEmpty()) {
            Log.d(TAG, "sendEventInStackWhenJsReady");
            HashMap<String, Object> data = eventStack.remove(0);
            postMsg((String) data.get("source"), data.get("data"));
        }
    }

    /**
     * Removes the listener from every name it was registered under. The break is required because
     * changing the set while its iterator is live would make the next step throw
     * ConcurrentModificationException.
     */
    public void removeListener(SgListener sgListener) {
        if (listeners != null && sgListener != null) {
            // 遍历所有事件的listener，找到后移除
            for (String key : listeners.keySet()) {
                Collection<SgListener> sgListeners = listeners
                        .get(key);
                Iterator<SgListener> iterator = sgListeners.iterator();
                while (iterator.hasNext()) {
                    SgListener sgLis = iterator.next();
                    if (sgLis == sgListener) {
                        sgListeners.remove(sgLis);
                        break;
                    }
                }

            }
        }
    }


    public static void java2Js(String source) {
        // Sends an empty-string payload.
        java2Js(source, "");
    }

    public static void java2Js(String source, Object data) {
        SgEventManager manager = getMyEventManager();
        // Until a JAVA_2_JS listener has ever been added, the message is only queued. Afterwards
        // it goes straight out through postMsg.
        if (!manager.jsReady) {
            HashMap<String, Object> item = new HashMap<>();
            item.put("source", source);
            item.put("data", data);
            manager.eventStack.push(item);
            Log.d(TAG, "java2Js: js not ready ->" + source);
            return;
        }
        postMsg(source, data);
    }

    public static void java2Java(String source, Object data ) {
        // Delivers data unwrapped to the listeners registered under source. With none registered,
        // the event is silently dropped.
        SgLog.d(TAG, "java2Java: "+ source+", "+data);
        SgEventManager manager = getMyEventManager();
        SgEvent sgEvent= new SgEvent(data);
        sgEvent.setSource(source);

        if (manager.listeners == null) {
            return;
        }
        manager.notifyListeners(sgEvent,sgEvent.getSource());
    }

    public static SgEvent postMsg(String source, Object data ) {
        // Skips the readiness queue that java2Js uses. The payload is a JSON string with cmd set
        // to source and data set to data, sent to JAVA_2_JS listeners.
        SgLog.d(TAG, "postMsg: "+ source+", "+data);
        SgEventManager manager = getMyEventManager();
        JSONObject body = new JSONObject();
        body.put("cmd", source);
        body.put("data", data);
        SgEvent sgEvent= new SgEvent(body.toJSONString());
        sgEvent.setSource("JAVA_2_JS");

        if (manager.listeners == null) {
            return sgEvent;
        }
        manager.notifyListeners(sgEvent,sgEvent.getSource());
        return sgEvent;
    }

    /**
     * @param sgEvent
     * @param eventName 取自sgEvent中的source属性
     */
    private void notifyListeners(SgEvent sgEvent, String eventName) {
        Collection<SgListener> collection = listeners.get(eventName);
        SgLog.d(SgEventManager.class.getName(), eventName+"--->"+sgEvent.getData());

        if (collection == null) {
            return;
        }
        // Iterating over a copy lets a listener add or remove listeners inside onChange without
        // breaking this loop.
        Iterator<SgListener> iterator = new ArrayList<>(collection).iterator();
        while (iterator.hasNext()) {
            SgListener sgListener = iterator.next();
            sgListener.onChange(sgEvent);
        }
    }
}
