/*
 * Base Runnable that resends records queued in LocalDataStore. run reads rows of the type named by
 * getTableName and splits each value at "!@!" into a system-info part and a typed data part. It
 * passes both parts to the subclass's sendData and deletes the row only when sendData reports
 * success. Empty or malformed rows are deleted outright. uploadLogFile serves log-file subclasses:
 * it defers off Wi-Fi unless the file is marked for immediate sending, checks the zip's size,
 * uploads it through ReportUploader, and then removes files and the record. Outcomes go to an
 * optional listener.
 */
package com.mivaro.statistics.sendqueue;

import android.database.Cursor;
import android.text.TextUtils;

import com.mivaro.statistics.CloudytraceLogFileUploadListener;
import com.mivaro.statistics.beans.LogFileInfo;
import com.mivaro.statistics.device.DeviceInfo;
import com.mivaro.statistics.device.FileUtils;
import com.mivaro.statistics.tools.LocalDataStore;
import com.mivaro.statistics.tools.StatLogger;
import com.mivaro.statistics.tools.StatisticsService;
import com.mivaro.statistics.upload.ReportUploader;

import java.io.File;
import java.io.IOException;

public abstract class UploadTask implements Runnable {

    /**
     * Shared with subclasses and used for every delete.
     */
    public LocalDataStore database;
    protected String url;
    protected ReportUploader uploader;

    public UploadTask(LocalDataStore database, String url,
            ReportUploader uploader) {
        this.database = database;
        this.url = url;
        this.uploader = uploader;
    }

    @Override
    public void run() {
        // Rows are selected by the table name supplied by the subclass.
        Cursor curCur = database.queryByDataType(getTableName());
        try {
            if (null != curCur) {
                while (curCur.moveToNext()) {
                    String value = getStringValue(curCur, "value");
                    int id = getIntValue(curCur, "_id");

                    if (TextUtils.isEmpty(value)) {
                        // getIntValue returns -1 when "_id" is absent, and that guard stops a
                        // delete with a meaningless id.
                        if (id > 0) {
                            database.deleteById(id);
                        }
                        continue;
                    }

                    String[] sendDatas = value.split("!@!");

                    if (sendDatas.length != 2) {
                        if (id > 0) {
                            database.deleteById(id);
                        }
                        continue;
                    }

                    // Strips the fixed prefixes, e.g. "sys_data:X" becomes "X" and "<table>:Y"
                    // becomes "Y".
                    String sysInfo = sendDatas[0].replace("sys_data:", "");
                    String typeData = sendDatas[1].replace(getTableName() + ":", "");
                    StatLogger.logDebug("开始发送残留数据：sysInfo_" + sysInfo);
                    StatLogger.logDebug("开始发送残留数据：typeData_" + typeData);

                    // A failed send leaves the row in place, so it is retried on the next run.
                    if (sendData(sysInfo, typeData, url)) {
                        if (id > 0) {
                            database.deleteById(id);
                        }
                    }
                }
            }
        } catch (Exception e) {
            StatLogger.logError(e);
        } finally {
            if (curCur != null) {
                curCur.close();
            }
        }
    }

    /**
     * Returns -1 when the column does not exist in the cursor.
     */
    public static int getIntValue(Cursor cur, String key) {
        int index = cur.getColumnIndex(key);
        if (index >= 0) {
            return cur.getInt(index);
        }
        return -1;
    }

    /**
     * Returns "" for a missing column; a NULL column value comes back as null, and both count as
     * empty for TextUtils.isEmpty.
     */
    public static String getStringValue(Cursor cur, String key) {
        int index = cur.getColumnIndex(key);
        if (index >= 0) {
            return cur.getString(index);
        }
        return "";
    }

    public abstract String getTableName();

    protected abstract boolean sendData(String sysInfo, String typeData, String url);

    /**
     * 发送日志文件
     */
    public final boolean uploadLogFile(final long logId,
                                 LogFileInfo fileInfo,
                                 String sysInfo,
                                 CloudytraceLogFileUploadListener listener,
                                 boolean isStatisticsServiceInit)
            throws IOException {


        final String netWorkType = DeviceInfo.getNetworkType(StatisticsService.getInstance().getContext());
        StatLogger.logDebug("UploadLogFile:检测网络环境：当前网络" + netWorkType + " 是否立即发送：" + fileInfo.isSendImmediately());
        // Off Wi-Fi with isSendImmediately false, e.g. on mobile data, the upload is deferred:
        // UPLOAD_IT_LATER is reported and the record and files are left untouched. On mobile data
        // with isSendImmediately true, the upload proceeds.
        if (!TextUtils.equals(netWorkType, DeviceInfo.NetworkType.NETWORK_WIFI) && !fileInfo.isSendImmediately()) {
            notifyResult(CloudytraceLogFileUploadListener.UploadLogFileResult.UPLOAD_IT_LATER, listener, isStatisticsServiceInit);
            return false;
        }

        StatLogger.logDebug("UploadLogFile:网络验证通过开始压缩文件。。。");
        boolean result = false;

        // The source log is removed only after a successful upload and only if isDeleteSource is
        // set.
        File source = new File(fileInfo.getLogPath());
        File zip = new File(fileInfo.getZipPath());

        // A missing or oversized zip skips the upload; the else branch removes the zip and the
        // record and returns false.
        boolean isFileSizeValid = QueueLogFileUploader.isFileSizeValid(zip);

        if (isFileSizeValid) {
            result = uploader.reportLogFile(sysInfo, zip, url);
            if (result) {
                // SUCCESS is reported before cleanup, so a listener may then also receive
                // DELETE_FAILED for the same upload.
                notifyResult(CloudytraceLogFileUploadListener.UploadLogFileResult.SUCCESS, listener, isStatisticsServiceInit);
                StatLogger
                        .logDebug("UploadLogFile:上传成功 " + fileInfo.getZipPath());
                if (fileInfo.isDeleteSource()) {
                    if (!FileUtils.deleteFile(source)) {
                        notifyResult(CloudytraceLogFileUploadListener.UploadLogFileResult.DELETE_FAILED, listener, isStatisticsServiceInit);
                    }
                    StatLogger.logDebug("UploadLogFile:开始删除源文件夹 " + source + ":" + !source.exists());
                }
                // The zip and the queue record are removed after every successful upload, whether
                // or not the source was kept.
                FileUtils.deleteFile(zip);
                StatLogger.logDebug("UploadLogFile:开始删除zip包 " + zip + ":" + !zip.exists());
                StatLogger.logDebug("UploadLogFile:开始删除数据记录" + logId);
                database.deleteById(logId);
            } else {
                // On failure the zip and record remain, so a later run retries the upload.
                StatLogger.logDebug("UploadLogFile:上传失败 " + fileInfo.getZipPath());
            }
        }else{
            FileUtils.deleteFile(zip);
            StatLogger.logDebug("UploadLogFile:开始删除zip包 " + zip + ":" + !zip.exists());
            database.deleteById(logId);
            StatLogger.logDebug("UploadLogFile:开始删除数据记录 " + logId);
        }
        return result;
    }

    /**
     * Callbacks are sent only when a listener exists and isStatisticsServiceInit is false;
     * QueueLogFileUploader always passes false.
     */
    private static void notifyResult(final CloudytraceLogFileUploadListener.UploadLogFileResult result, final CloudytraceLogFileUploadListener listener, final boolean isStatisticsServiceInit) {
        if(listener != null && !isStatisticsServiceInit){
            listener.getUploadLogFileResult(result.getCode());
        }
    }
}
