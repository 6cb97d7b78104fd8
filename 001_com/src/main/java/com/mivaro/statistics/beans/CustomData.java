/*
 * Immutable custom-metric record; time, key, type and value are strings fixed at construction and
 * reported in that order, with null values as empty slots.
 */
package com.mivaro.statistics.beans;

/**
 * 自定义数据：time|key|type|value
 */
public class CustomData extends BaseBean {
    private final String time;
    private final String key;
    private final String type;
    private final String value;

    public CustomData(String time, String key, String type, String value) {
        this.time = time;
        this.key = key;
        this.type = type;
        this.value = value;
    }

    @Override
    public String toString() {
        return join(time, key, type, value);
    }
}
