/*
 * Applies the result of a location lookup to the StatisticsManager's store on the handler's
 * thread. A what 2 message carries a failure code string, which is stored as "locationcode" unless
 * it is empty. A what 1 message carries "country&province&city"; its province and city go into the
 * manager's fields and store, and "locationcode" is then set to "200".
 */
package com.mivaro.statistics.tools;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

final class LocationMessageHandler extends Handler {
	final StatisticsManager manager;

	LocationMessageHandler(StatisticsManager manager) {
		this.manager = manager;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg.what == 2) {
			String mMsg = (String) msg.obj;
			if(!TextUtils.isEmpty(mMsg))
			{
				this.manager.store.putValue("locationcode",mMsg );
			}
			Logger.logWithTag("location", "GET_LOCATION_FAIL");
		} else if (msg.what == 1) {
			Logger.logWithTag("location", "GET_LOCATION_SUCCESS");
			// The -1 limit keeps empty trailing parts, so "CN&&" still splits into three elements
			// and passes the check; any other count stores nothing.
			String[] arr = ((String) (msg.obj)).split("&", -1);
			if (arr.length == 3) {
				this.manager.province = arr[1];
				this.manager.city = arr[2];
				Logger.logWithTag("location", this.manager.province + this.manager.city);
				if(!TextUtils.isEmpty(this.manager.city))
				{
					this.manager.store.putValue("city",this.manager.city);
				}
				if(!TextUtils.isEmpty(this.manager.province))
				{
					this.manager.store.putValue("province",this.manager.province);
				}
				this.manager.store.putValue("locationcode","200");
			}
		}
	}
}
