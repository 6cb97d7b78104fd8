package com.mivaro.statistics.tools.httpclient;

public class InstrumentedHttpEntity {
}
