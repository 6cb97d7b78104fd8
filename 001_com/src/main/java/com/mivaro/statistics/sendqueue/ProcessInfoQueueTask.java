/*
 * Binds the sendQueueAcs table name to ReportUploader.reportAcs. The constructor passes the store,
 * URL and sender to UploadTask unchanged, and sendData returns the upload call's boolean result.
 */
package com.mivaro.statistics.sendqueue;

import com.mivaro.statistics.tools.LocalDataStore;
import com.mivaro.statistics.upload.ReportUploader;

/**
 * 冷启动数据发送队列（sendQueueAcs）
 */
public final class ProcessInfoQueueTask extends UploadTask {

    public ProcessInfoQueueTask(LocalDataStore database, String url, ReportUploader sender) {
        super(database, url, sender);
    }

    @Override
    public String getTableName() {
        return "sendQueueAcs";
    }

    @Override
    protected boolean sendData(String sysInfo, String typeData, String url) {
        return ReportUploader.reportAcs(sysInfo, typeData, url);
    }
}
