/*
 * Blocking GET through Apache DefaultHttpClient, for use off the Android main thread; UTF-8 is
 * used only when the response declares no charset.
 */
package com.beldabex.utils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class NetWorkTask {

	/** GET 请求，返回响应内容；失败或非 200 时返回 null */
	public static String sendGetHttpRequest(String url) {
		try {
			HttpResponse resp = new DefaultHttpClient().execute(new HttpGet(url));
			if (resp.getStatusLine().getStatusCode() != 200) {
				return null;
			}
			return EntityUtils.toString(resp.getEntity(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
