/*
 * Binds the sendQueueSlowPerf table name to ReportUploader.reportSlowPerf. The constructor passes
 * the store, URL and sender to UploadTask unchanged, and sendData returns the upload call's
 * boolean result.
 */
package com.mivaro.statistics.sendqueue;

import com.mivaro.statistics.tools.LocalDataStore;
import com.mivaro.statistics.upload.ReportUploader;

/**
 * 慢函数数据发送队列（sendQueueSlowPerf）
 */
public final class CpuHangQueueTask extends UploadTask {

    public CpuHangQueueTask(LocalDataStore database, String url, ReportUploader sender) {
        super(database, url, sender);
    }

    @Override
    public String getTableName() {
        return "sendQueueSlowPerf";
    }

    @Override
    protected boolean sendData(String sysInfo, String typeData, String url) {
        return ReportUploader.reportSlowPerf(sysInfo, typeData, url);
    }
}
