package com.mivaro.maa.config;

public class CheckConfig {
}
