package com.mivaro.maa.log;

public class Logger {
}
