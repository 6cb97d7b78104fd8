/*
 * Plain mutable holder for a process's package name, pid and process name, with no checks. Until
 * they are set, pid is 0 and the strings are null.
 */
package com.mivaro.statistics.config;

/**
 * 当前进程信息
 */
public final class ProcessInfo {
    private String packageName;
    private int pid;
    private String processName;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }
}
