/*
 * Sends queued performance records. `run` reads every row stored under "sendQueuesys" and splits
 * each value on "!@!" into sys, run, http, perf and time fields. It removes each field's label and
 * passes them with the url to `reportMonitorData`. Rows that are empty or do not have exactly five
 * parts are deleted, as are rows whose report succeeds. Rows whose report fails are kept for a
 * later run, and the cursor is closed in finally.
 */
package com.mivaro.statistics.sendqueue;

import android.database.Cursor;
import android.text.TextUtils;

import com.mivaro.statistics.tools.LocalDataStore;
import com.mivaro.statistics.upload.ReportUploader;

/**
 * 性能统计数据发送队列
 */
public final class SysQueueTask extends UploadTask {
    public SysQueueTask(LocalDataStore database, String url,
                        ReportUploader uploader) {
        super(database, url, uploader);
    }

    @Override
    public void run() {
        Cursor c = database.queryByDataType("sendQueuesys");

        try {
            if (c != null) {
                while (c.moveToNext()) {
                    String datas = getStringValue(c, "value");
                    // The id is read before any check, so every delete below uses this row's id.
                    final int id = getIntValue(c, "_id");

                    if (TextUtils.isEmpty(datas)) {
                        database.deleteById(id);
                        continue;
                    }

                    // Trailing empty fields are dropped by split, so such records fail the length
                    // check and are deleted.
                    String[] temp = datas.split("!@!");

                    if (temp.length != 5) {
                        database.deleteById(id);
                        continue;
                    }
                    String sysData = temp[0].replace("sys_data:", "");
                    String startRun = temp[1].replace("run_data:", "");
                    String startHttp = temp[2].replace("http_data:", "");
                    String startPerf = temp[3].replace("perf_data:", "");
                    String startTime = temp[4].replace("time_data:", "");
                    // Only a true return deletes the row; on false it is retried on a later run.
                    if (uploader.reportMonitorData(sysData, startRun,
                            startHttp, startPerf, startTime, url)) {
                        database.deleteById(id);
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public String getTableName() {
        return "sendQueuesys";
    }

    @Override
    protected boolean sendData(String mPackageName, String key, String value) {
        return false;
    }
}
