/*
 * Binds the sendQueuecusHttpError table name to ReportUploader.reportAllHttpError, so this queue
 * uploads HTTP error data. The constructor passes its arguments to UploadTask unchanged, and
 * sendData returns the upload result.
 */
package com.mivaro.statistics.sendqueue;

import com.mivaro.statistics.tools.LocalDataStore;
import com.mivaro.statistics.upload.ReportUploader;

/**
 * http错误数据发送队列（sendQueuecusHttpError）
 */
public final class NativeCrashQueueTask extends UploadTask {

    public NativeCrashQueueTask(LocalDataStore database, String url, ReportUploader sender) {
        super(database, url, sender);
    }

    @Override
    public String getTableName() {
        return "sendQueuecusHttpError";
    }

    @Override
    protected boolean sendData(String sysInfo, String typeData, String url) {
        return ReportUploader.reportAllHttpError(sysInfo, typeData, url);
    }
}
