/*
 * Binds the sendQueuecus table name to ReportUploader.reportCustom. The constructor passes the
 * store, URL and sender to UploadTask unchanged, and sendData returns the upload call's boolean
 * result.
 */
package com.mivaro.statistics.sendqueue;

import com.mivaro.statistics.tools.LocalDataStore;
import com.mivaro.statistics.upload.ReportUploader;

/**
 * 自定义数据发送队列（sendQueuecus）
 */
public final class AppBackgroundQueueTask extends UploadTask {

    public AppBackgroundQueueTask(LocalDataStore database, String url, ReportUploader sender) {
        super(database, url, sender);
    }

    @Override
    public String getTableName() {
        return "sendQueuecus";
    }

    @Override
    protected boolean sendData(String sysInfo, String typeData, String url) {
        return ReportUploader.reportCustom(sysInfo, typeData, url);
    }
}
