/*
 * Binds the sendQueueAdr table name to ReportUploader.reportAdr. The constructor passes the store,
 * URL and sender to UploadTask unchanged, and sendData returns the uploader's boolean result.
 */
package com.mivaro.statistics.sendqueue;

import com.mivaro.statistics.tools.LocalDataStore;
import com.mivaro.statistics.upload.ReportUploader;

/**
 * ADR数据发送队列（sendQueueAdr）
 */
public final class MemoryLeakQueueTask extends UploadTask {

    public MemoryLeakQueueTask(LocalDataStore database, String url, ReportUploader sender) {
        super(database, url, sender);
    }

    @Override
    public String getTableName() {
        return "sendQueueAdr";
    }

    @Override
    protected boolean sendData(String sysInfo, String typeData, String url) {
        return ReportUploader.reportAdr(sysInfo, typeData, url);
    }
}
