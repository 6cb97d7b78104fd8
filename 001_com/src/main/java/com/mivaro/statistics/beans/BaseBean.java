/*
 * Shared base whose join builds each subclass's report line.
 */
package com.mivaro.statistics.beans;

/**
 * 上报数据的基类：toString() 为上报格式，字段以 "|" 连接，null 记为空串；多条数据再以 "#@#" 连接
 */
public abstract class BaseBean {

    /**
     * Nulls still get their separator, so the field count never changes: join("a", null, 5) gives
     * "a||5", and no arguments give "".
     */
    protected static String join(Object... fields) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sb.append('|');
            }
            if (fields[i] != null) {
                sb.append(fields[i]);
            }
        }
        return sb.toString();
    }
}
