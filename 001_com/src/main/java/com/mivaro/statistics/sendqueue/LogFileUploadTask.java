/*
 * Packages one log directory into a zip for upload. `run` first checks the directory. It then
 * builds a JSON of system data, merged into `extraParams` when that is a `HashMap`, and writes it
 * as packageInfo.json inside the directory. After trimming the shared cloudyTrace_files cache it
 * zips the directory, checks the zip size, records the package's data key under
 * "sendQueueLogFile", and then either signals the callback or uploads at once. Every failure
 * result goes through `notifyResult`. Unless `fixedName` is set, that appends a line to a
 * timestamped SDKLog.log, queues that directory for upload and tells the listener the code.
 */
package com.mivaro.statistics.sendqueue;

import android.text.TextUtils;

import com.mivaro.statistics.CloudytraceLogFileUploadListener;
import com.mivaro.statistics.CloudytraceLogFileUploadListener.UploadLogFileResult;
import com.mivaro.statistics.beans.LogFileInfo;
import com.mivaro.statistics.device.FileUtils;
import com.mivaro.statistics.device.JsonSerializer;
import com.mivaro.statistics.device.ZipUtils;
import com.mivaro.statistics.tools.LocalDataStore;
import com.mivaro.statistics.tools.StatLogger;
import com.mivaro.statistics.tools.StatisticsService;
import com.mivaro.statistics.tools.StatisticsUtils;
import com.mivaro.statistics.upload.ReportUploader;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LogFileUploadTask extends UploadTask {
    /**
     * When this is a `HashMap`, `run` merges system data into it in place, so the caller's map is
     * changed. It is also passed on with every error-log upload.
     */
    private Object extraParams;
    /**
     * Gives the log path and data key. `run` fills in its package JSON and, after a good zip, its
     * zip path.
     */
    private LogFileInfo packageInfo;
    /**
     * Stays 0 until a zip passes the size check; then it holds the value returned by
     * saveDataToFile and is passed to uploadLogFile.
     */
    private long rowId;

    /**
     * Used only when the package is not final: `run` then stops after zipping and leaves the
     * upload to whoever implements `onReady`.
     */
    public interface UploadCallback {
        void onReady();// 压缩完成，执行回调。
    }

    private UploadCallback callback;
    /**
     * True selects the default zip name, turns `writeErrorLog` into a no-op, and stops
     * `notifyResult` from reaching the listener.
     */
    private boolean fixedName;
    private CloudytraceLogFileUploadListener uploadListener;

    // 运行本类中的错误信息
    private boolean writeErrorLog(String msg, boolean fixedName) {
        // Returns true only when the line was appended and the upload was requested; returns false
        // at once when `fixedName` is set, and on any exception.
        boolean res = false;

        if (fixedName) {
            return res;
        }


        try {

            StringBuffer sdkLog = new StringBuffer();

            // Each line is a millisecond timestamp, a tab, the process id in parentheses, a fixed
            // tag, then the message.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            sdkLog.append(formatter.format(Calendar.getInstance().getTimeInMillis()).toString()).append("\t").append("(")
                    .append(android.os.Process.myPid()).append(") ERR/16842961 ").append(msg);

            String log = sdkLog.toString();
            StatLogger.logDebug("UploadLogFile:写入错误日志：" + log);

            String errorFilePath = FileUtils.getCacheDirectory(StatisticsService.getInstance().getContext(), "cloudyTrace_log").getAbsolutePath() + File.separator;

            // The error log goes into a directory named by the current timestamp, and that whole
            // directory is what gets uploaded.
            String dirName = StatisticsUtils.currentTimestamp();
            String errorDirPath = errorFilePath + dirName;
            String fileName = errorDirPath + File.separator + "SDKLog.log";

            // A non-empty return from appendToFile is taken as success; only then is the directory
            // handed to uploadLog.
            if (!TextUtils.isEmpty(FileUtils.appendToFile(log, fileName))) {
                StatisticsService.getInstance().uploadLog(errorDirPath, extraParams, false, true, true, false, true, null);
                res = true;
            }


        } catch (Exception e) {
            StatLogger.logError(e);
        }

        return res;
    }


    public LogFileUploadTask(LocalDataStore database, String url, ReportUploader uploader, LogFileInfo packageInfo, Object extraParams, boolean fixedName, UploadCallback callback, CloudytraceLogFileUploadListener uploadListener) {
        super(database, url, uploader);
        this.packageInfo = packageInfo;
        this.extraParams = extraParams;
        this.callback = callback;
        this.fixedName = fixedName;
        this.uploadListener = uploadListener;
    }

    @Override
    public void run() {

        File packageInfoJsonFile = null;
        File zipFile = null;

        try {
            String logPath = packageInfo.getLogPath();
            File logDir = new File(logPath);
            if (isLogDirValid(logDir)) {
                String packageInfoJson = "";
                // This local shadows the field but refers to the same object, so putAll below
                // changes the field's map too.
                Object extraParams = this.extraParams;
                Map sysDataMap = StatisticsService.getInstance().getSysData().toMap();
                // Any non-`HashMap` `extraParams`, even another `Map` type, is left out of the
                // JSON; only system data is written.
                if (extraParams == null || ((extraParams instanceof HashMap) == false)) {
                    packageInfoJson = JsonSerializer.toJson(sysDataMap);
                } else {
                    Map paramsMap = (HashMap) extraParams;
                    // Keys present in both maps end up with the system data value, because
                    // sysDataMap is applied last.
                    paramsMap.putAll(sysDataMap);
                    packageInfoJson = JsonSerializer.toJson(paramsMap);
                }
                StatLogger.logDebug("解析传入的map参数，并转化成json:" + packageInfoJson);
                this.packageInfo.setPackageJson(packageInfoJson);

                String zipName = "";
                //生成zip包名称
                if (fixedName) {
                    // With `fixedName` the name does not depend on the log directory; otherwise it
                    // is built from the directory's own name.
                    zipName = FileUtils.getCacheDirectory(StatisticsService.getInstance().getContext(), "cloudyTrace_files").getAbsolutePath() + File.separator + StatisticsService.getInstance().buildDefaultZipName();
                } else {
                    zipName = FileUtils.getCacheDirectory(StatisticsService.getInstance().getContext(), "cloudyTrace_files").getAbsolutePath() + File.separator + StatisticsService.getInstance().buildZipName(logDir.getName());
                }


                // 压缩前清理缓存目录，使其大小不超过上限
                String cacheDirPath = FileUtils.getCacheDirectory(StatisticsService.getInstance().getContext(), "cloudyTrace_files").getAbsolutePath();
                File cacheDir = new File(cacheDirPath);
                // If the cache cannot be brought under the limit, `run` returns before writing
                // anything, with no result reported and nothing to clean up.
                if (!trimCache(cacheDir)) {
                    return;
                }
                StatLogger.logDebug("UploadLogFile:压缩目标文件存在,是个目录");

                // 将packageInfo写入文件
                String _packageInfo = FileUtils.writeFile(packageInfoJson, packageInfo.getLogPath(), "packageInfo.json");
                StatLogger.logDebug("UploadLogFile:开始写入" + _packageInfo);
                packageInfoJsonFile = new File(_packageInfo);

                // 如果packageInfo写入失败，回调失败结果
                if (TextUtils.isEmpty(_packageInfo) || !packageInfoJsonFile.exists()) {
                    notifyResult(UploadLogFileResult.PACKAGE_WRITE_FAILED);
                    StatLogger.logError("UploadLogFile:写入packageInfo失败，path:" + _packageInfo);
                } else {

                    StatLogger.logDebug("UploadLogFile:写入packageInfo.json成功");
                    StatLogger.logDebug("UploadLogFile:开始压缩文件 " + zipName);
                    // An `IOException` here jumps to the catch, which reports ZIP_FAILED and then
                    // falls through to the cleanup that deletes both files.
                    ZipUtils.zipFile(logDir.getPath(), zipName);
                    zipFile = new File(zipName);
                    // 判断压缩包是否过大，过大则回调
                    if (isZipSizeValid(zipFile)) {
                        StatLogger.logDebug("UploadLogFile:压缩成功 " + zipName);
                        this.packageInfo.setZipPath(zipName);
                        // The "sendQueueLogFile" key matches `getTableName`.
                        this.rowId = StatisticsService.getInstance().saveDataToFile(packageInfo.getDataKey(), "sendQueueLogFile");

                        StatLogger.logDebug("存入数据库id:" + rowId);
                        // 删除packageInfo.json
                        FileUtils.deleteFile(packageInfoJsonFile);
                        StatLogger.logDebug("UploadLogFile:开始删除packageInfo.json:" + !packageInfoJsonFile.exists());

                        // 压缩结果回调
                        notifyResult(UploadLogFileResult.ZIP_SUCCESS);
                        // Both branches return, skipping the cleanup below, so after a good zip
                        // the zip file is kept for the upload. A final package, or a missing
                        // callback, is uploaded right away with the system data string.
                        if (callback != null && !packageInfo.isFinal()) {
                            callback.onReady();
                            return;
                        }
                        else {
                            String model = (StatisticsService.getInstance().getSysData()).toString();
                            uploadLogFile(rowId, this.packageInfo, model, uploadListener, fixedName);
                            return;
                        }
                    } else {
                        // `isZipSizeValid` has already reported the result; the oversize zip is
                        // deleted by the cleanup below.
                        StatLogger.logError("UploadLogFile:压缩包大小超过限制");
                    }
                }
            } else {
                StatLogger.logError("上传目录不是有效文件夹：" + logPath);
            }
        } catch (IOException e) {
            notifyResult(UploadLogFileResult.ZIP_FAILED);
            StatLogger.logError(e);
        }

        // Reached only on failure paths; either reference may still be null, depending on how far
        // `run` got.
        if (zipFile != null) {
            FileUtils.deleteFile(zipFile);
            StatLogger.logDebug("UploadLogFile:开始删除zip包 " + zipFile + ":" + !zipFile.exists());
        }
        if (packageInfoJsonFile != null) {
            FileUtils.deleteFile(packageInfoJsonFile);
            StatLogger.logDebug("UploadLogFile:开始删除packageInfo.json: " + packageInfoJsonFile + ":" + !packageInfoJsonFile.exists());
        }
    }

    /**
     * A missing folder or any exception counts as over the limit, so `trimCache` keeps trying to
     * delete.
     */
    private static boolean isWithinCacheLimit(File cacheDir) {
        try {
            // 文件夹不存在
            if (!cacheDir.exists() || !cacheDir.isDirectory()) {
                return false;
            }
            long cacheSize = FileUtils.getFolderSize(cacheDir);
            boolean withinLimit = cacheSize <= StatisticsService.getInstance().getMaxLogSize();
            StatLogger.logDebug("UploadLogFile:文件夹大小 " + cacheSize + " 缓存区大小：" + StatisticsService.getInstance().getMaxLogSize() + (withinLimit ? "符合阀值" : "不符合阀值"));
            return withinLimit;
        } catch (Exception e) {
            StatLogger.logError(e);
            return false;
        }
    }

    /**
     * Deletes the first entry of listFilesByTime, logged as the oldest, one per pass, until the
     * folder fits. It returns false as soon as a pass deletes nothing, so it can only return true
     * for an existing directory. Example: limit 10 MB, folder 12 MB, first file 3 MB: one deletion
     * leaves 9 MB and it returns true.
     */
    private static boolean trimCache(File cacheDir) {
        while (!isWithinCacheLimit(cacheDir)) {
            boolean deleted = false;
            List<File> fileList = FileUtils.listFilesByTime(cacheDir.getAbsolutePath());
            if (!fileList.isEmpty()) {
                File fileToDelete = fileList.get(0);
                StatLogger.logDebug("删除创建时间最早的文件：" + (fileToDelete.getAbsolutePath() + " 创建时间：" +
                        fileToDelete.lastModified()));
                deleted = fileToDelete.delete();
            }
            if (!deleted) {
                return false;
            }
        }
        StatLogger.logDebug("缓存目录大小合格，开始压缩文件放入存储");
        return true;
    }

    private void notifyResult(UploadLogFileResult result) {
        // Every result except ZIP_SUCCESS also goes to the error log, which `writeErrorLog` skips
        // when `fixedName` is set.
        if (result != UploadLogFileResult.ZIP_SUCCESS) {
            String msg = "UploadLogFile:resultCode:" + result.getCode() + " resultMsg:" + result.getMsg() + " 日志路径：" + packageInfo.getLogPath();
            writeErrorLog(msg, fixedName);
        }

        if (uploadListener != null) {
            if (!fixedName) {
                uploadListener.getUploadLogFileResult(result.getCode());
            }
        }

    }

    /**
     * The limit is 5 * 1024 * 1024 = 5,242,880 bytes, and the comparison is strict, so a zip of
     * exactly that size is rejected. A missing file or a directory is reported as ZIP_FAILED.
     */
    private boolean isZipSizeValid(File zipFile) {
        try {
            if (!zipFile.exists() || !zipFile.isFile()) {// null or directory
                notifyResult(UploadLogFileResult.ZIP_FAILED);
                return false;
            }
            boolean valid = zipFile.length() < 5 * 1024 * 1024;// 5M
            StatLogger.logDebug("UploadLogFile:文件大小 " + zipFile.length());
            if (!valid) {// over size
                notifyResult(UploadLogFileResult.ZIP_TOO_LARGE);
            }
            return valid;
        } catch (Exception e) {
            StatLogger.logError(e);
            return false;
        }
    }

    private boolean isLogDirValid(File logDir) {
        try {
            // 文件夹不存在
            if (!logDir.exists() || !logDir.isDirectory()) {
                notifyResult(UploadLogFileResult.FILE_NO_EXIST);
                return false;
            }
            // 文件夹内有效日志过大
            long logDirSize = FileUtils.getFolderSizeWithinLimit(logDir, 10L * 1024 * 1024, 500);
            StatLogger.logDebug("UploadLogFile:文件夹大小 " + logDirSize);
            boolean withinLimit = logDirSize > 0;
            if (!withinLimit) {
                // 日志为空
                if (logDirSize == 0) {
                    notifyResult(UploadLogFileResult.EMPTY_DIRECTORY);
                }
                // 日志过大
                else {
                    notifyResult(UploadLogFileResult.LOG_FILE_TOO_LARGE);
                }
            }
            return withinLimit;
        } catch (Exception e) {
            StatLogger.logError(e);
            return false;
        }
    }

    @Override
    public String getTableName() {
        return "sendQueueLogFile";
    }

    @Override
    protected boolean sendData(String mPackageName, String event,
                               String data) {
        return false;
    }

}
