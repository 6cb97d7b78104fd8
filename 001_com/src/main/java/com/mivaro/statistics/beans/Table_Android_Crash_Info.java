/*
 * Mutable two-field record filled through setters and rendered by the shared join, time before
 * text; a field never set is passed as null.
 */
package com.mivaro.statistics.beans;

/**
 * 一条Native崩溃记录：time|text
 */
public class Table_Android_Crash_Info extends BaseBean {
    private String time;
    private String text;

    public void setTime(String time) {
        this.time = time;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return join(time, text);
    }
}
