/*
 * Binds the sendQueueJs table name to ReportUploader.reportJsError. The constructor passes the
 * store, URL and sender to UploadTask unchanged, and sendData returns the uploader's boolean
 * result.
 */
package com.mivaro.statistics.sendqueue;

import com.mivaro.statistics.tools.LocalDataStore;
import com.mivaro.statistics.upload.ReportUploader;

/**
 * js错误数据发送队列（sendQueueJs）
 */
public final class RomInfoQueueTask extends UploadTask {

    public RomInfoQueueTask(LocalDataStore database, String url, ReportUploader sender) {
        super(database, url, sender);
    }

    @Override
    public String getTableName() {
        return "sendQueueJs";
    }

    @Override
    protected boolean sendData(String sysInfo, String typeData, String url) {
        return ReportUploader.reportJsError(sysInfo, typeData, url);
    }
}
