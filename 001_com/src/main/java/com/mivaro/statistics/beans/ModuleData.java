/*
 * Tracks one module's initialization phases by timestamp, identified by id. Equality and hashing
 * use only the id, so the one-argument constructor builds a probe that matches the full record in
 * a collection. The id itself is not reported. isValid stays true until setModuleEnd records a
 * nonzero end.
 */
package com.mivaro.statistics.beans;

/**
 * 模块初始化耗时：name|url|start|httpStart|httpEnd|jsonStart|jsonEnd|viewStart|viewEnd|moduleEnd，
 * 以 id 区分模块
 */
public class ModuleData extends BaseBean {
    private final String id;
    private String moduleName;
    private String requestUrl;
    private long startTime;
    private long httpStart;
    private long httpEnd;
    private long jsonStart;
    private long jsonEnd;
    private long viewStart;
    private long viewEnd;
    private long moduleEnd;

    /** 仅用于按 id 查找 */
    public ModuleData(String id) {
        this.id = id;
    }

    public ModuleData(String moduleName, String requestUrl, long startTime, String id) {
        this.moduleName = moduleName;
        this.requestUrl = requestUrl;
        this.startTime = startTime;
        this.id = id;
    }

    public void setHttpStart(long httpStart) {
        this.httpStart = httpStart;
    }

    public void setHttpEnd(long httpEnd) {
        this.httpEnd = httpEnd;
    }

    public void setJsonStart(long jsonStart) {
        this.jsonStart = jsonStart;
    }

    public void setJsonEnd(long jsonEnd) {
        this.jsonEnd = jsonEnd;
    }

    public void setViewStart(long viewStart) {
        this.viewStart = viewStart;
    }

    public void setViewEnd(long viewEnd) {
        this.viewEnd = viewEnd;
    }

    public void setModuleEnd(long moduleEnd) {
        this.moduleEnd = moduleEnd;
    }

    /** 模块仍在统计中（尚未结束） */
    public boolean isValid() {
        return moduleEnd == 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ModuleData && id != null && id.equals(((ModuleData) o).id);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: records that share an id share a hash code.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        // Phase times are reported as raw timestamps, not durations; a phase never set reports 0.
        return join(moduleName, requestUrl, startTime, httpStart, httpEnd, jsonStart, jsonEnd, viewStart, viewEnd, moduleEnd);
    }
}
