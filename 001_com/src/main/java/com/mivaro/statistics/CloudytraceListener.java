/*
 * Defines the callback that receives the outcome of fetching the custom sampling rule: the result
 * code, the rule key, and the normal and urgent sampling flags. It also holds a default
 * implementation that only logs the values, and a two-value success/failure result enum.
 */
package com.mivaro.statistics;

import com.mivaro.statistics.tools.StatLogger;

/**
 * 统计sdk 回调监听
 */
public interface CloudytraceListener {

    /**
     * 采样率获取结果回调，需在start之前设置
     */
    void getCustomSamplineRule(int resultCode, String key, boolean status, boolean statusUrgent);

    class CloudytraceSimpleListener implements CloudytraceListener {
        @Override
        public void getCustomSamplineRule(int resultCode, String key, boolean status, boolean statusUrgent) {
            // The label depends only on resultCode being 1, which logs as previously saved
            // locally; any other value logs as a server request.
            StatLogger.logInfo("采样率获取回调结果： resultCode " + resultCode + " ---->" + (resultCode == 1 ? "本地之前保存" : "服务端请求") + " 日志急时采样率:"
                            + statusUrgent + " 非急时采样率：" + status);
        }
    }

    enum CloudytraceListenerResult {
        // 成功
        SUCCESS(0),
        // 失败
        FAILED(1);

        private int code;

        CloudytraceListenerResult(int code) {
            this.code = code;
        }

        /**
         * Callers compare against this int because the callback receives a plain int rather than
         * the enum.
         */
        public final int getCode() {
            return code;
        }

    }

}
