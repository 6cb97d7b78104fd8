package com.mivaro.statistics.tools.manager;

public class TrackingResponseBuilder {
}
