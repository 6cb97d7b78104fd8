/*
 * Sends queued socket records. `run` reads every row stored under "sendQueueSocket" and splits
 * each value into five "!@!"-separated fields. It removes each field's label and passes all five
 * with the url to `reportSocket`. A row is deleted when its value is empty, when it does not split
 * into exactly five parts, or after a report returns true. A row whose report fails stays for a
 * later run, and the cursor is closed in finally.
 */
package com.mivaro.statistics.sendqueue;

import android.database.Cursor;
import android.text.TextUtils;

import com.mivaro.statistics.tools.LocalDataStore;
import com.mivaro.statistics.upload.ReportUploader;

/**
 * Socket发送队列
 */
public final class SocketQueueTask extends UploadTask {

    public SocketQueueTask(LocalDataStore database, String url,
                           ReportUploader uploader) {
        super(database, url, uploader);
    }

    @Override
    public void run() {
        // 获取sendQueueSocket类型的数据
        Cursor c = database.queryByDataType("sendQueueSocket");
        try {
            if (c != null) {
                while (c.moveToNext()) {
                    String datas = c.getString(c
                            .getColumnIndex("value"));

                    // Rows with no value are removed so later runs do not read them again.
                    if (TextUtils.isEmpty(datas)) {
                        int id = c.getInt(c.getColumnIndex("_id"));
                        database.deleteById(id);
                        continue;
                    }

                    // split drops trailing empty strings, so a value ending in "!@!" gives fewer
                    // than five parts and its row is deleted.
                    String[] temp = datas.split("!@!");

                    if (temp.length != 5) {
                        int id = c.getInt(c.getColumnIndex("_id"));
                        database.deleteById(id);
                        continue;
                    }
                    // replace removes every occurrence of the label in the field, not only a
                    // leading one.
                    String sysData = temp[0].replace("sys_data:", "");
                    String socketDataBasic = temp[1].replace("socket_data_basic:", "");
                    String socketDataRw = temp[2].replace("socket_data_rw:", "");
                    String socketDataException = temp[3].replace("socket_data_exception:", "");
                    String socketDataTime = temp[4].replace("socket_data_time:", "");

                    // A false return keeps the row, so it is sent again on a later run.
                    if (uploader.reportSocket(sysData, socketDataBasic, socketDataRw, socketDataException, socketDataTime, url)) {
                        int id = c.getInt(c.getColumnIndex("_id"));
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
        return "sendQueueSocket";
    }

    @Override
    protected boolean sendData(String mPackageName, String event, String data) {
        return false;
    }
}
