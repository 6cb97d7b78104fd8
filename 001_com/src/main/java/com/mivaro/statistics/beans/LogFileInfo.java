/*
 * Describes one log upload job and serializes it to a pipe-separated key so it can be queued and
 * rebuilt later. getDataKey writes the six values and parse reverses it. The zip path starts empty
 * until setZipPath fills it, and the package JSON is not part of the key.
 */
package com.mivaro.statistics.beans;

/**
 * 一次日志文件上传任务。getDataKey() 存入发送队列，parse 读回：
 * time|logPath|zipPath|sendImmediately|deleteSource|final
 */
public class LogFileInfo {
    private final String time;
    private final String logPath;
    private final boolean sendImmediately;
    private final boolean deleteSource;
    private final boolean isFinal;
    private String zipPath = "";
    private String packageJson;

    public LogFileInfo(String time, String logPath, boolean sendImmediately, boolean deleteSource, boolean isFinal) {
        this.time = time;
        this.logPath = logPath;
        this.sendImmediately = sendImmediately;
        this.deleteSource = deleteSource;
        this.isFinal = isFinal;
    }

    /** 读回 getDataKey() 的内容，格式不符时返回 null */
    public static LogFileInfo parse(String dataKey) {
        // The -1 limit keeps empty fields, so "t|/logs||false|true|false" splits into six parts
        // with an empty third.
        String[] f = dataKey == null ? new String[0] : dataKey.split("\\|", -1);
        // Any other count, such as one caused by a log path that contains "|", gives null.
        if (f.length != 6) {
            return null;
        }
        // parseBoolean yields true only for "true" in any letter case, so any other flag text
        // reads as false.
        LogFileInfo info = new LogFileInfo(f[0], f[1], Boolean.parseBoolean(f[3]), Boolean.parseBoolean(f[4]), Boolean.parseBoolean(f[5]));
        info.setZipPath(f[2]);
        return info;
    }

    public String getDataKey() {
        return time + "|" + logPath + "|" + zipPath + "|" + sendImmediately + "|" + deleteSource + "|" + isFinal;
    }

    /** 要压缩上传的日志目录 */
    public String getLogPath() {
        return logPath;
    }

    public String getZipPath() {
        return zipPath;
    }

    public void setZipPath(String zipPath) {
        this.zipPath = zipPath;
    }

    public void setPackageJson(String packageJson) {
        this.packageJson = packageJson;
    }

    public boolean isSendImmediately() {
        return sendImmediately;
    }

    public boolean isDeleteSource() {
        return deleteSource;
    }

    public boolean isFinal() {
        return isFinal;
    }
}
