package com.mivaro.statistics.sendqueue;

import android.database.Cursor;
import android.text.TextUtils;

import com.mivaro.statistics.CloudytraceLogFileUploadListener;
import com.mivaro.statistics.beans.LogFileInfo;
import com.mivaro.statistics.tools.LocalDataStore;
import com.mivaro.statistics.tools.StatLogger;
import com.mivaro.statistics.upload.ReportUploader;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * 发送离线日志文件 QueueLogFileUploader
 */

public final class QueueLogFileUploader extends UploadTask {

    /**
     * Stays null with the three-argument constructor, in which case notifyResult reports nothing.
     */
    private CloudytraceLogFileUploadListener listener;

    public QueueLogFileUploader(
            LocalDataStore database,
            String url,
            ReportUploader uploader,
            CloudytraceLogFileUploadListener listener) {
        super(database, url, uploader);
        this.listener = listener;
    }

    public QueueLogFileUploader(
            LocalDataStore database,
            String url,
            ReportUploader uploader) {
        super(database, url, uploader);
    }

    /**
     * Also used as the prefix stripped from the second field of each stored value.
     */
    @Override
    public final String getTableName() {
        return "sendQueueLogFile";
    }


    /**
     * This class overrides run and never calls sendData, so this result is not consulted here.
     */
    @Override
    protected final boolean sendData(String sysData, String typeData, String url) {
        return false;
    }


    @Override
    public final void run() {
        // The cursor is closed in finally on every path.
        Cursor curCur = database.queryByDataType(getTableName());
        try {
            if (null != curCur) {
                while (curCur.moveToNext()) {
                    // Declared outside the inner try so the catch below can delete the record; it
                    // is still -1 if reading the value throws before the id is read.
                    int id = -1;
                    try {
                        String value = getStringValue(curCur, "value");
                        id = getIntValue(curCur, "_id");


                        if (TextUtils.isEmpty(value)) {
                            database.deleteById(id);
                            continue;
                        }
                        StatLogger.logDebug("从数据库取出单条LogFileInfo信息：" + value);
                        // For "sys_data:A!@!sendQueueLogFile:B" the split yields two parts, giving
                        // sysData "A" and file data "B"; any other part count drops the record.
                        String[] sendDatas = value.split("!@!");
                        StatLogger.logDebug("解析LogFileInfo信息：" + Arrays.toString(sendDatas));

                        if (sendDatas.length != 2) {
                            StatLogger.logDebug("字段损坏开始删除数据记录" + id);
                            database.deleteById(id);
                            continue;
                        }
                        String sysData = sendDatas[0].replace("sys_data:", "");
                        String sendLogFiledata = sendDatas[1].replace(getTableName() + ":", "");


                        StatLogger.logDebug("LogFile:systemInfo:" + sysData + "  LogFileData:" + sendLogFiledata);

                        LogFileInfo fileInfo = LogFileInfo.parse(sendLogFiledata);
                        // A record whose log-file part can't be parsed is deleted.
                        if (fileInfo != null) {
                            File file = new File(fileInfo.getZipPath());
                            StatLogger.logDebug("LogFile:检测" + fileInfo.getZipPath() + "文件是否存在");
                            // Only existence is checked here; uploadLogFile separately enforces
                            // the size limit.
                            if (file.exists()) {
                                boolean result = false;
                                try {
                                    StatLogger.logDebug("LogFile:文件存在,开始上传");

                                    // Deletion on success, or on an oversized zip, happens inside
                                    // uploadLogFile; a false return without deletion leaves the
                                    // record for retry.
                                    result = uploadLogFile(id, fileInfo, sysData, listener, false);

                                } catch (IOException e) {
                                    StatLogger.logError("Error on uploadFile:", e);
                                    StatLogger.logDebug("LogFile:开始删除数据记录" + id);
                                    database.deleteById(id);
                                } catch (Exception e) {
                                    StatLogger.logError("Error on uploadFile:", e);
                                }


                            } else {
                                // 文件已经不存在，删除数据库中数据。
                                StatLogger.logDebug("LogFile:文件不存在,开始删除数据记录" + id);
                                database.deleteById(id);
                            }
                        } else {
                            database.deleteById(id);
                        }
                    } catch (Exception e) {
                        StatLogger.logError(e);
                        StatLogger.logDebug("UploadLogFile:开始删除数据记录" + id);
                        database.deleteById(id);
                    }
                }
            }
        } catch (Exception ex) {
            StatLogger.logError(ex);
        } finally {
            if (curCur != null) {
                curCur.close();
            }
        }
    }


    /**
     * Returns true only for an existing regular file strictly under 5,242,880 bytes. For example,
     * 5,242,879 bytes passes and 5,242,880 fails. A missing file, a directory or any exception
     * gives false.
     */
    public static boolean isFileSizeValid(File file) {
        try {
            if (!file.exists() || !file.isFile()) {
                return false;
            }
            boolean flag = false;
            // 文件小于5M才能上传
            if (file.length() < 5242880L) {
                flag = true;
            }
            StatLogger.logDebug("UploadLogFile:文件大小 " + file.length());

            return flag;
        } catch (Exception e) {
            StatLogger.logError(e);
        }

        return false;
    }
}
