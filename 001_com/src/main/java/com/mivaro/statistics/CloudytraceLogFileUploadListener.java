/*
 * Defines the callback that receives the result of a log-file compress-and-upload as a bare int
 * code. UploadLogFileResult maps each code to a message. Codes 0–2 mark completion, a successful
 * zip, or a deferred upload. Codes in the 101–103 range reject the input directory or file, and
 * codes in the 201–204 range report zip, page-info write or delete failures. The nested simple
 * listener only logs the code.
 */
package com.mivaro.statistics;

import com.mivaro.statistics.tools.StatLogger;

/**
 * @Class: CloudytraceLogFileUploadListener
 * @Description: (日志文件上传 结果回调监听)
 */

public interface CloudytraceLogFileUploadListener {

    /**
     * @param : codeResult 结果回调
     * @return: void
     */
    void getUploadLogFileResult(int codeResult);

    /**
     * Implementers receive only the int, so they should match it with getCode(); getMsg supplies a
     * readable description.
     */
    enum UploadLogFileResult {
        /*压缩+上传 全过程执行完毕：删除 成功*/
        SUCCESS(0, "上传成功"),
        /*压缩+上传 中压缩成功 回调*/
        ZIP_SUCCESS(1, "压缩成功"),
        /*压缩+上传 中压缩后 当前环境不符合上传条件*/
        UPLOAD_IT_LATER(2, "当前环境不符合上传条件"),
        /*根目录路径为空*/
        EMPTY_DIRECTORY(101, "目录为空"),
        /*日志根目录或文件不存在*/
        FILE_NO_EXIST(102, "文件不存在"),
        /*给定日志文件过大*/
        LOG_FILE_TOO_LARGE(103, "文件过大"),
        /*压缩失败*/
        ZIP_FAILED(201, "压缩失败"),
        /*待上传 压缩文件数据 过大*/
        ZIP_TOO_LARGE(202, "压缩文件过大"),
        /*pageInfo写入失败*/
        PACKAGE_WRITE_FAILED(203, "pageInfo写入失败"),
        /* 删除失败*/
        DELETE_FAILED(204, "删除失败");

        private int code;
        private String msg;

        UploadLogFileResult(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        public final int getCode() {
            return code;
        }

        public final String getMsg() {
            return msg;
        }

    }

    class CloudytraceSimpleLogFileUploadListener implements CloudytraceLogFileUploadListener {
        @Override
        public void getUploadLogFileResult(int codeResult) {
            // Only the raw number is logged; the matching text is available from
            // UploadLogFileResult.getMsg.
            StatLogger.logDebug("日志上传结果回调：" + codeResult);
        }
    }
}
