/*
 * Stores six performance values as strings in a fixed array order.
 */
package com.mivaro.statistics.beans;

/**
 * 自定义性能数据：time|type|transfer|http|cost|tcp
 */
public class PerfData extends BaseBean {
    private final String[] fields;

    public PerfData(String time, String type, String transfer, String http, String cost, String tcp) {
        this.fields = new String[] {time, type, transfer, http, cost, tcp};
    }

    @Override
    public String toString() {
        // The cast passes the array as the varargs array itself, so each entry becomes one field.
        return join((Object[]) fields);
    }
}
