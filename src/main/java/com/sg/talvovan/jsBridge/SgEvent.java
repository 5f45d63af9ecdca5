/*
 * Carries one payload object, fixed at construction, and a source name that the sender may set
 * afterwards.
 */
package com.sg.talvovan.jsBridge;

/**
 * 事件：数据及事件名称(source)
 */
public class SgEvent {
    private final Object data;
    private String source;

    public SgEvent(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
