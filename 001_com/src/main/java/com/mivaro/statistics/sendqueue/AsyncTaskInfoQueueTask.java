/*
 * Binds the sendQueueAjax table name to ReportUploader.reportAjaxError. The constructor passes the
 * store, URL and sender to UploadTask unchanged, and sendData returns the upload call's boolean
 * result.
 */
package com.mivaro.statistics.sendqueue;

import com.mivaro.statistics.tools.LocalDataStore;
import com.mivaro.statistics.upload.ReportUploader;

/**
 * ajax错误数据发送队列（sendQueueAjax）
 */
public final class AsyncTaskInfoQueueTask extends UploadTask {

    public AsyncTaskInfoQueueTask(LocalDataStore database, String url, ReportUploader sender) {
        super(database, url, sender);
    }

    @Override
    public String getTableName() {
        return "sendQueueAjax";
    }

    @Override
    protected boolean sendData(String sysInfo, String typeData, String url) {
        return ReportUploader.reportAjaxError(sysInfo, typeData, url);
    }
}
