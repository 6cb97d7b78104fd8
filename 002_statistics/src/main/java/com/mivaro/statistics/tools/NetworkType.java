/*
 * Holds the network type labels as package-visible static strings, from the 2G, 3G and 4G
 * generations to WIFI and UNKNOWN.
 */
package com.mivaro.statistics.tools;

public final class NetworkType {
    static String emptyValue = "";
    static String net2G = "2G";
    static String net3G = "3G";
    static String net4G = "4G";
    static String netWifi = "WIFI";
    static String netUnknown = "UNKNOWN";
}
