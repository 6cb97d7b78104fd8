/*
 * Declares the native entry points only; each call throws UnsatisfiedLinkError unless the library
 * that defines it has been loaded in the process first.
 */
package com.mivaro.maa.utils;

/**
 * 加速库的 JNI 接口：libTKHooklib / libonehook（DNS Hook）与 libnghttp2maa（本地代理），由 HttpOptimizer 加载
 */
public class HookUtils {

    public static native void setHookEnabled(boolean enabled);

    public static native void SetSnpxConfig(String config);

    public static native void setDnsTaskCheck(int check);

    /** 启动本地代理，返回代理端口，0 表示沿用原端口 */
    public static native int startProxy(String parameter);

    public static native void snpxActive();

    public static native void setNetworkType(String networkType);
}
