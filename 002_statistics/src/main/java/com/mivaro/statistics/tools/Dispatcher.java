/*
 * Bundles a fixed lookup URL with a Handler for a location request.
 */
package com.mivaro.statistics.tools;

import android.os.Handler;

/**
 * 定位请求参数：LocationRequestThread 向 url 发 GET，结果发给 handler.
 */
final class Dispatcher {
	final String url = "http://ip.stats.example/iplocation";
	final Handler handler;

	Dispatcher(Handler handler) {
		this.handler = handler;
	}
}
