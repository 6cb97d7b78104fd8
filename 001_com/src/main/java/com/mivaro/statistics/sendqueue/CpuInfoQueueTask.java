/*
 * Binds the sendQueueWebView table name to ReportUploader.reportWebView. The constructor passes
 * the store, URL and sender to UploadTask unchanged, and sendData returns the upload call's
 * boolean result.
 */
package com.mivaro.statistics.sendqueue;

import com.mivaro.statistics.tools.LocalDataStore;
import com.mivaro.statistics.upload.ReportUploader;

/**
 * WebView性能数据发送队列（sendQueueWebView）
 */
public final class CpuInfoQueueTask extends UploadTask {

    public CpuInfoQueueTask(LocalDataStore database, String url, ReportUploader sender) {
        super(database, url, sender);
    }

    @Override
    public String getTableName() {
        return "sendQueueWebView";
    }

    @Override
    protected boolean sendData(String sysInfo, String typeData, String url) {
        return ReportUploader.reportWebView(sysInfo, typeData, url);
    }
}
