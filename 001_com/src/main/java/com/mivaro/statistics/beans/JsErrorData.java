/*
 * Immutable record of one script error reported from a WebView; all nine values are strings fixed
 * in the constructor.
 */
package com.mivaro.statistics.beans;

/**
 * WebView 中的 js 错误：九个字段以 "|" 连接
 */
public class JsErrorData extends BaseBean {
    private final String time;
    private final String href;
    private final String webviewKey;
    private final String webviewId;
    private final String filename;
    private final String lineno;
    private final String colno;
    private final String msg;
    private final String stacks;

    public JsErrorData(String time, String href, String webviewKey, String webviewId, String filename,
                       String lineno, String colno, String msg, String stacks) {
        this.time = time;
        this.href = href;
        this.webviewKey = webviewKey;
        this.webviewId = webviewId;
        this.filename = filename;
        this.lineno = lineno;
        this.colno = colno;
        this.msg = msg;
        this.stacks = stacks;
    }

    @Override
    public String toString() {
        // Report order equals constructor parameter order, so line and column numbers arrive
        // already as text, and a null stack trace becomes an empty last field.
        return join(time, href, webviewKey, webviewId, filename, lineno, colno, msg, stacks);
    }
}
