/*
 * Carries the app key and version for an acceleration config request, both fixed at construction.
 */
package com.mivaro.maa.entity;

/**
 * 加速配置请求，JsonUtils 按字段名序列化
 */
public class MAAConfigReqeust {
    public String appKey;
    public String version;

    public MAAConfigReqeust(String appKey, String version) {
        this.appKey = appKey;
        this.version = version;
    }
}
