package com.mivaro.maa.utils;

public class ProxyUcSettings {
}
