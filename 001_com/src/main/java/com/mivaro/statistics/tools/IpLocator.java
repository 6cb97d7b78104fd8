/*
 * Looks up the province and city for the device's IP on a background thread and reports the
 * outcome to a Handler. locate first queries ipServiceUrl and, when that reply is not HTTP 200 or
 * its status is not 1, falls back to sinaLookupUrl. Names from either service are normalised by
 * stripProvinceSuffix and formatCityName using the three static tables. Results travel as Message
 * what=6 with "province&city&causecode" and failures as what=7 with just the cause code.
 */
package com.mivaro.statistics.tools;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
* 根据ip获取省市信息
*/
public final class IpLocator {

	/**
	 * Answers JSON with status, provinceName and cityName; the IP is appended as an ip query
	 * parameter when known.
	 */
	String ipServiceUrl = "http://ipservice.shop.example/app/ip.do";

	/**
	 * Fallback service whose JSON carries ret, province and city; the IP is appended with &ip=
	 * because the URL already has a query.
	 */
	String sinaLookupUrl = "http://int.dpool.sina.com.cn/iplookup/iplookup.php?format=json";

	/**
	 * Captured once when the locator is constructed, so a later change of the service's IP is not
	 * seen by locate.
	 */
	private String ipAddress = StatisticsService.getInstance().getIp();

	private Handler handler;

	public IpLocator(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Each call starts a new thread with its own HttpClient, so concurrent calls run independent
	 * lookups and each posts its own messages.
	 */
	public final void locate() {
		new Thread() {
			public final void run() {
				String causecode = null;
				String province = null;
				String city = null;
				boolean located = false;
				String url = null;

				StatisticsService.waitReady();
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = null;
				HttpGet httpget = null;

				// 设置请求超时20秒钟
				httpclient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
				// 设置等待数据超时20秒钟
				httpclient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 20000);

				try {
					if (!TextUtils.isEmpty(ipAddress) && (!"".equals(ipAddress))) {
						url = ipServiceUrl + "?ip=" + ipAddress;
					} else {
						url = ipServiceUrl;
					}
					httpget = new HttpGet(url);
					
					response = httpclient.execute(httpget);

					int statuscode = response.getStatusLine().getStatusCode();
					// causecode first holds the HTTP status and is then overwritten: 1 for a hit
					// on the first service, 2 on the fallback, 107 when the fallback answers ret
					// other than 1, 197 when the fallback is not HTTP 200.
					causecode = Integer.toString(statuscode);
					if (statuscode == HttpStatus.SC_OK) {

						String entity = EntityUtils
								.toString(response.getEntity());
						JSONObject jobj = new JSONObject(entity);
						int status = jobj.getInt("status");
						if (status == 1) {
							located = true;
							province = stripProvinceSuffix(jobj
									.getString("provinceName"));
							city = formatCityName(jobj.getString("cityName"));
							causecode = "1";
						} else {
							if (!TextUtils.isEmpty(ipAddress)
									&& (!"".equals(ipAddress))) {
								url = sinaLookupUrl + "&ip=" + ipAddress;
							} else {
								url = sinaLookupUrl;
							}
							// The first body was already read fully by EntityUtils.toString, so
							// the same client connection can carry the fallback request.
							httpget = new HttpGet(url);

							response = httpclient.execute(httpget);
							statuscode = response.getStatusLine()
									.getStatusCode();
							causecode = Integer.toString(statuscode);
							if (statuscode == HttpStatus.SC_OK) {
								entity = EntityUtils.toString(response
										.getEntity());
								jobj = new JSONObject(entity);
								status = jobj.getInt("ret");

								if (status == 1) {
									located = true;
									province = stripProvinceSuffix(jobj.getString("province"));
									city = formatCityName(jobj.getString("city"));
									causecode = "2";
								} else {
									causecode = "107";
								}
							} else {
								causecode = "197";
							}
						}
					} else {
						// The failed answer is read out first, so the client's connection is free
						// for the second service.
						EntityUtils.consume(response.getEntity());
						if (!TextUtils.isEmpty(ipAddress)
								&& (!"".equals(ipAddress))) {
							url = sinaLookupUrl + "&ip=" + ipAddress;
						} else {
							url = sinaLookupUrl;
						}
						httpget = new HttpGet(url);
						response = httpclient.execute(httpget);
						int statusCode = response.getStatusLine()
								.getStatusCode();
						causecode = Integer.toString(statusCode);
						if (statusCode == HttpStatus.SC_OK) {
							String entity = EntityUtils.toString(response
									.getEntity());
							JSONObject jobj = new JSONObject(entity);
							int status = jobj.getInt("ret");
							if (status == 1) {
								located = true;
								province = stripProvinceSuffix(jobj
										.getString("province"));
								city = formatCityName(jobj.getString("city"));
								causecode = "2";
							} else {
								causecode = "107";
							}
						} else {
							causecode = "197";
						}
					}

					// Sent whenever no exception occurred, including when neither service located
					// the IP; then province and city are still null, giving e.g. "null&null&107",
					// and the finally block also sends what=7.
					Message msg = new Message();
					msg.obj = province + "&" + city + "&" + causecode;
					msg.what = 6;
					handler.sendMessage(msg);
					StatLogger.logDebug("MyLocationManager province " + province
							+ " city " + city + " causecode " + causecode + " url "
							+ url);
				} catch (ClientProtocolException e) {
					causecode = "104";
					return;
				} catch (IOException e) {
					located = false;
					// Cause codes by exception type: 101 unknown host, 103 socket timeout, 102
					// connect timeout, 199 any other I/O failure.
					if (e instanceof UnknownHostException) {
						causecode = "101";
					} else if (e instanceof java.net.SocketTimeoutException) {
						causecode = "103";
					} else if (e instanceof ConnectTimeoutException) {
						causecode = "102";
					} else {
						causecode = "199";
					}
					return;
				} catch (JSONException e) {
					// located is reset because a parse can fail after located was already set true, e.g.
					// a missing "cityName" after status 1.
					located = false;
					causecode = "198";
					return;
				} catch (Exception ee) {
					// Any other failure shares the JSON cause code 198.
					located = false;
					causecode = "198";
					return;
				} finally {
					// Any path that leaves located false, including every catch, reports what=7 with
					// only the cause code. Success sends what=6 inside the try instead.
					if (!located) {
						Message msg = new Message();
						msg.obj = causecode;
						msg.what = 7;
						handler.sendMessage(msg);
					}
				}

			}
		}.start();
	}

	/**
	 * Drops one trailing 省, e.g. "广东省" becomes "广东"; null or empty input gives "", so the result
	 * is never null.
	 */
	static String stripProvinceSuffix(final String rawName) {
		if (!TextUtils.isEmpty(rawName)) {
			if (rawName.endsWith("省")) {
				return rawName.substring(0, rawName.length() - 1);
			}
			return rawName;
		} else {
			return "";
		}
	}

	/**
	 * Checks the tables in fixed order: a leagueRegions name gets 盟 appended, a prefectureRegions
	 * name gets 地区, a provinceFullNames key is replaced by its value, and anything else gets 市
	 * unless it already ends with it; e.g. "兴安" becomes "兴安盟", "杭州" becomes "杭州市", and null or
	 * empty gives "".
	 */
	static String formatCityName(final String rawName) {
		String finalName = rawName;
		if (!TextUtils.isEmpty(rawName)) {
			if (leagueRegions.contains(finalName)) {
				finalName = finalName + "盟";
			} else if (prefectureRegions.contains(finalName)) {
				finalName = finalName + "地区";
			} else if (provinceFullNames.keySet().contains(finalName)) {
				finalName = provinceFullNames.get(finalName);
			} else {
				if (!finalName.endsWith("市")) {
					finalName = finalName + "市";
				}
			}
		} else {
			finalName = "";
		}
		return finalName;
	}

	/**
	 * Keys are the short names formatCityName matches exactly; values replace them whole.
	 */
	final static HashMap<String, String> provinceFullNames = new HashMap<String, String>();
	static {
		provinceFullNames.put("昌吉", "昌吉回族自治州");
		provinceFullNames.put("博尔塔拉", "博尔塔拉蒙古自治州");
		provinceFullNames.put("巴音郭楞", "巴音郭楞蒙古自治州");
		provinceFullNames.put("克孜勒苏", "克孜勒苏柯尔克孜自治州");
		provinceFullNames.put("伊犁", "伊犁哈萨克自治州");
		provinceFullNames.put("德宏", "德宏傣族景颇族自治州");
		provinceFullNames.put("怒江", "怒江傈僳族自治州");
		provinceFullNames.put("迪庆", "迪庆藏族自治州");
		provinceFullNames.put("大理", "大理白族自治州");
		provinceFullNames.put("楚雄", "楚雄彝族自治州");
		provinceFullNames.put("红河", "红河哈尼族彝族自治州");
		provinceFullNames.put("文山", "文山壮族苗族自治州");
		provinceFullNames.put("西双版纳", "西双版纳傣族自治州");
		provinceFullNames.put("延边", "延边朝鲜族自治州");
	}

	final static List<String> prefectureRegions = new ArrayList<String>();
	static {
		prefectureRegions.add("那曲");
		prefectureRegions.add("阿里");
		prefectureRegions.add("阿克苏");
		prefectureRegions.add("喀什");
		prefectureRegions.add("和田");
	}

	final static List<String> leagueRegions = new ArrayList<String>();
	static {
		leagueRegions.add("兴安");
		leagueRegions.add("锡林郭勒");
		leagueRegions.add("阿拉善");
	}
}
