/*
 * Holds the 27 device and app fields as one array in constructor order, with a name table in the
 * same order. toMap and getFileNameTag read the values by index, and toString renders them as one
 * record in the same order.
 */
package com.mivaro.statistics.beans;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 设备与应用信息（sys_data）：27个字段按构造参数顺序以 "|" 连接
 */
public class SysData extends BaseBean {
    /**
     * Must keep the same length and order as the constructor's array, because toMap pairs names
     * and values by index; one misplaced entry puts every later value under the wrong name.
     */
    private static final String[] NAMES = {"appKey", "versionName", "cellphoneType", "factory", "sdk", "model", "deviceID", "ip", "province", "city", "connectType", "providersName", "userId", "channel", "sdkVersion", "locationCode", "resolution", "processLogInfo", "openVersionCode", "packageName", "phone", "statics", "ss", "longitude", "latitude", "country", "street"};

    private final String[] values;

    public SysData(String appKey, String versionName, String cellphoneType, String factory, String sdk, String model, String deviceID, String ip, String province, String city, String connectType, String providersName, String userId, String channel, String sdkVersion, String locationCode, String resolution, String processLogInfo, String openVersionCode, String packageName, String phone, String statics, String ss, String longitude, String latitude, String country, String street) {
        this.values = new String[] {appKey, versionName, cellphoneType, factory, sdk, model, deviceID, ip, province, city, connectType, providersName, userId, channel, sdkVersion, locationCode, resolution, processLogInfo, openVersionCode, packageName, phone, statics, ss, longitude, latitude, country, street};
    }

    /** 字段名到值的映射，写入日志包的 packageInfo.json */
    public Map<String, String> toMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (int i = 0; i < NAMES.length; i++) {
            // A null value becomes an empty string, so the map always holds all 27 keys, in
            // insertion order.
            map.put(NAMES[i], values[i] == null ? "" : values[i]);
        }
        return map;
    }

    /** 日志包文件名中的设备标识：appKey_deviceID */
    public String getFileNameTag() {
        // Index 0 is appKey and index 6 is deviceID; for example appKey k1 and deviceID d9 give
        // k1_d9, and a null part appears as the text null.
        return values[0] + "_" + values[6];
    }

    @Override
    public String toString() {
        // The cast passes the 27 values as the separate join arguments in array order.
        return join((Object[]) values);
    }
}
