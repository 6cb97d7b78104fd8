/*
 * Runs one HTTP GET to the dispatcher's URL off the calling thread and reports the outcome to the
 * dispatcher's handler as a single Message. A 200 reply whose JSON has "ret" equal to 1 sends what
 * 1 with "country&province&city". The caught failures send what 2 with a code string instead. That
 * string is the HTTP status for a non-200 reply, 197 for any other "ret", 198 for bad JSON and 104
 * for protocol errors. I/O failures give 101, 102, 103 or 199.
 */
package com.mivaro.statistics.tools;

import android.os.Message;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

final class LocationRequestThread extends Thread {

	final Dispatcher requester;

	LocationRequestThread(Dispatcher dispatcher) {
		this.requester = dispatcher;
	}

	@Override
	public final void run() {
		boolean succeeded = false;
		String retCode = null;
		Message msg;

		try {
			HttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter(
					HttpConnectionParams.CONNECTION_TIMEOUT, 20000);
			httpclient.getParams().setParameter(
					HttpConnectionParams.SO_TIMEOUT, 20000);
			HttpGet httpGet = new HttpGet(this.requester.url);
			HttpResponse httpResponse = httpclient.execute(httpGet);

			int stateCode = httpResponse.getStatusLine().getStatusCode();
			// This is set before the body is read, so a 404 reply leaves "404" here and the
			// finally block sends it.
			retCode = String.valueOf(stateCode);

			String locationResponse;
			String country, province, city;
			JSONObject jsonobject;
			int ret;
			Message msg2;
			if (stateCode == HttpStatus.SC_OK) {
				locationResponse = EntityUtils.toString(httpResponse
						.getEntity());
				Logger.logError("locatePosition=" + locationResponse);
				jsonobject = new JSONObject(locationResponse);
				ret = jsonobject.getInt("ret");
				if (ret == 1) {
					succeeded = true;
					country = jsonobject.getString("country");
					province = jsonobject.getString("province");
					city = jsonobject.getString("city");
					msg2 = new Message();
					msg2.obj = country + "&" + province + "&" + city;
					msg2.what = 1;
					requester.handler.sendMessage(msg2);
				} else {
					retCode = "197";
				}
			}
			// The finally block still runs and sends the failure message unless succeeded was set.
			return;
		} catch (ClientProtocolException clientProtocolException) {
			// ClientProtocolException extends IOException, so this handler must stay above the
			// IOException handler to keep code 104.
			retCode = "104";
		} catch (IOException ioexception) {
			succeeded = false;

			if (ioexception instanceof UnknownHostException) {
				retCode = "101";

			} else if (ioexception instanceof SocketTimeoutException) {
				retCode = "103";

			} else if (ioexception instanceof ConnectTimeoutException) {
				retCode = "102";
			} else {
				retCode = "199";

			}
		} catch (JSONException jsonexception) {
			// reported once by the finally block, even after a successful "ret"
			succeeded = false;
			retCode = "198";
		} finally {
			// A runtime exception escaping the try still reaches this point with retCode null, so
			// the handler then receives a what 2 message whose obj is null.
			if (!succeeded) {
				msg = new Message();
				msg.obj = retCode;
				msg.what = 2;
				requester.handler.sendMessage(msg);
			}
		}
		return;
	}
}
