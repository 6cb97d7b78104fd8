/*
 * Each constant's name is the bridge method name itself.
 */
package com.mivaro.statistics.beans;

/**
 * JS 桥 (snJsBridge) 的方法名
 */
public enum BridgeMethod {
    onPushPageData, onPushResData, onPushAjaxData, onSaveResult, onCollectJsError, logDebug
}
