/*
 * Binds the sendQueueFst table name to ReportUploader.reportFst. The constructor passes the store,
 * URL and sender to UploadTask unchanged, and sendData returns the upload call's boolean result.
 */
package com.mivaro.statistics.sendqueue;

import com.mivaro.statistics.tools.LocalDataStore;
import com.mivaro.statistics.upload.ReportUploader;

/**
 * 模块耗时数据发送队列（sendQueueFst）
 */
public final class ThreadInfoQueueTask extends UploadTask {

    public ThreadInfoQueueTask(LocalDataStore database, String url, ReportUploader sender) {
        super(database, url, sender);
    }

    @Override
    public String getTableName() {
        return "sendQueueFst";
    }

    @Override
    protected boolean sendData(String sysInfo, String typeData, String url) {
        return ReportUploader.reportFst(sysInfo, typeData, url);
    }
}
