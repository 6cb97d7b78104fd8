/*
 * Binds the sendQueuecrash table name to ReportUploader.reportCrash. The constructor passes the
 * store, URL and sender to UploadTask unchanged, and sendData returns the upload call's boolean
 * result.
 */
package com.mivaro.statistics.sendqueue;

import com.mivaro.statistics.tools.LocalDataStore;
import com.mivaro.statistics.upload.ReportUploader;

/**
 * Java崩溃数据发送队列（sendQueuecrash）
 */
public final class JavaCrashQueueTask extends UploadTask {

    public JavaCrashQueueTask(LocalDataStore database, String url, ReportUploader sender) {
        super(database, url, sender);
    }

    @Override
    public String getTableName() {
        return "sendQueuecrash";
    }

    @Override
    protected boolean sendData(String sysInfo, String typeData, String url) {
        return ReportUploader.reportCrash(sysInfo, typeData, url);
    }
}
