/*
 * Fetches update information off the UI thread: GET the URL given as the first parameter, parse
 * the JSON reply into UpdateInfo, then hand it to the callback on the UI thread.
 */
package com.beldabex.apk;

import android.content.Context;
import android.os.AsyncTask;

import com.beldabex.utils.NetWorkTask;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyTask extends AsyncTask<String, Integer, UpdateInfo> {

	public interface ResponseCallback {
		public void onUpdateCallback(UpdateInfo updateInfo);
	}

	private Context context;
	private ResponseCallback callback;

	public VerifyTask(Context context, ResponseCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected UpdateInfo doInBackground(String... params) {
		UpdateInfo updateInfo = null;
		String jsonString = NetWorkTask.sendGetHttpRequest(params[0]);
		if (jsonString != null) {
			try {
				// UpdateInfo is created before the reads, so a missing key stops filling at that
				// field and still returns a partly filled object.
				JSONObject jsonObject = new JSONObject(jsonString);
				updateInfo = new UpdateInfo();
				updateInfo.packageName = jsonObject.getString("pkg");
				updateInfo.fUrl = jsonObject.getString("furl");
				updateInfo.mUrl = jsonObject.getString("murl");
				updateInfo.vCode = jsonObject.getString("vcode");
				updateInfo.vName = jsonObject.getString("vname");
				updateInfo.force = jsonObject.getString("force");
				updateInfo.prompt = jsonObject.getString("prompt");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return updateInfo;
	}

	@Override
	protected void onPostExecute(UpdateInfo info) {
		super.onPostExecute(info);
		// A null response or no callback delivers nothing.
		if(info == null || callback == null)
			return;
		callback.onUpdateCallback(info);
	}
}
