/*
 * Binds the sendQueueCodePerf table name to ReportUploader.reportCodePerf. The constructor passes
 * the store, URL and sender to UploadTask unchanged, and sendData returns the upload call's
 * boolean result.
 */
package com.mivaro.statistics.sendqueue;

import com.mivaro.statistics.tools.LocalDataStore;
import com.mivaro.statistics.upload.ReportUploader;

/**
 * 代码性能数据发送队列（sendQueueCodePerf）
 */
public final class StrictModeQueueTask extends UploadTask {

    public StrictModeQueueTask(LocalDataStore database, String url, ReportUploader sender) {
        super(database, url, sender);
    }

    @Override
    public String getTableName() {
        return "sendQueueCodePerf";
    }

    @Override
    protected boolean sendData(String sysInfo, String typeData, String url) {
        return ReportUploader.reportCodePerf(sysInfo, typeData, url);
    }
}
