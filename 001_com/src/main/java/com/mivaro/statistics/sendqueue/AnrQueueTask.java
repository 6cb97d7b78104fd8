/*
 * Binds the sendQueueAnr table name to ReportUploader.reportAnr. The constructor hands the store,
 * URL and sender to UploadTask, and sendData returns the uploader's result for the given system
 * info and type data.
 */
package com.mivaro.statistics.sendqueue;

import com.mivaro.statistics.tools.LocalDataStore;
import com.mivaro.statistics.upload.ReportUploader;

/**
 * ANR数据发送队列（sendQueueAnr）
 */
public final class AnrQueueTask extends UploadTask {

    public AnrQueueTask(LocalDataStore database, String url, ReportUploader sender) {
        super(database, url, sender);
    }

    @Override
    public String getTableName() {
        return "sendQueueAnr";
    }

    @Override
    protected boolean sendData(String sysInfo, String typeData, String url) {
        return ReportUploader.reportAnr(sysInfo, typeData, url);
    }
}
