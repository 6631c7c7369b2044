/*
 * Shows an APK download in the notification bar, runs the transfer on a background task and then
 * offers the downloaded file for install. Call init once with the application context first: it
 * sets up the static context, the notification service and a receiver for package broadcasts.
 * Until then, downLoad returns without doing anything. Static maps shared by all instances track
 * which URLs are in progress and which have finished with a file. UpdateDataPK reports progress
 * through publicprogress and passes its result string to the outer onPostExecute, which turns the
 * notification into a failure or success state. removeDownloadFile and recycle undo init.
 */
package com.beldabex.apk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.beldabex.bear.yymm.R;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** 通知栏下载APK管理器 */
public class NotifiDownLoadManager {

	/**
	 * Maps each download URL to its notification id from the moment downLoad starts it. An entry
	 * is dropped on a failure result or on a matching package-removed broadcast.
	 */
	private static final Map<String, Integer> downloadMap = new HashMap<String, Integer>();
	/**
	 * Maps a URL to the file name from a successful download. Its presence is what isDownloading
	 * and setupAPK test, and the install receiver removes it.
	 */
	private static final Map<String, String> downloadFileNameMap = new HashMap<String, String>();
	/**
	 * Per-instance notification, updated in place by progress and completion under the same
	 * notifiId.
	 */
	private Notification nf = null;
	private static NotificationManager nfm = null;
	private String url, downloadTitle;
	private UpdateDataPK mUpdateDataPK;
	private static BroadcastReceiver downloadBCR = null;
	private static Context ct = null;
	private int notifiId;
	/**
	 * Makes init register the receiver only once, until removeDownloadFile resets it.
	 */
	private static boolean isInitialize = false;
	String downloadingTitle, downloadedTitle;

	/**
	 * 获取实例 <br>
	 * 使用前必须先执行 init方法，否则不会执行下载。
	 */
	public static NotifiDownLoadManager getInstance() {
		// Each call returns a new object because nf, url and notifiId are per download, so one
		// instance serves one download while the maps stay shared.
		return new NotifiDownLoadManager();
	}

	private NotifiDownLoadManager() {

	}

	/**
	 * 初始化配置
	 * 
	 * @param ctt
	 *            必须：是Application的Context对象
	 */
	public void init(Context ctt) {
		if (!isInitialize) {
			downloadMap.clear();
			downloadFileNameMap.clear();
			IntentFilter intentFilter = new IntentFilter();
			ct = ctt;
			intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
			intentFilter.addAction("android.intent.action.PACKAGE_INSTALL");
			intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
			// Package broadcasts carry a package: URI, and a filter without a matching data scheme
			// would not receive them.
			intentFilter.addDataScheme("package");
			nfm = (NotificationManager) ct
					.getSystemService(Context.NOTIFICATION_SERVICE);
			downloadBCR = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// Uses the iterator's own remove so entries can be dropped during the loop
					// without a ConcurrentModificationException.
					for (Iterator<String> iter = downloadMap.keySet()
							.iterator(); iter.hasNext();) {
						String key = iter.next();
						// Strips the package: prefix to get the package name and matches URLs
						// containing it after position 0, such as a URL whose path includes that
						// name.
						if (key.lastIndexOf(intent.getData().toString()
								.replace("package:", "")) > 0) {
							// Cancels the download notification, deletes the temp file and forgets
							// the file name, so setupAPK stops reopening it.
							if (nfm != null && downloadMap.get(key) != null) {
								nfm.cancel(downloadMap.get(key));

								DownLoadApkUtil.clearTempFile(
										downloadFileNameMap.get(key), ct);

								downloadFileNameMap.remove(key);
							}
							// The URL entry is removed only on uninstall, so after an install a
							// new downLoad for the same URL still returns early.
							if (intent.getAction().equals(
									"android.intent.action.PACKAGE_REMOVED"))
								iter.remove();
						}
					}

				}
			};
			ct.registerReceiver(downloadBCR, intentFilter);
			isInitialize = true;
		}
	}

	/**
	 * 执行下载
	 * 
	 * @param url
	 *            必须：apk的下载地址
	 * @param displayName
	 *            必须：显示的文字
	 * @param downloadTitle
	 *            必须：下载时的通知栏标题
	 * @param downloadingTitle
	 *            必须：下载中的标题
	 * @param downloadedTitle
	 *            必须：下载完成的标题
	 */
	public void downLoad(String url, String displayName, int downloadTitle,
			int downloadingTitle, int downloadedTitle) {
		// 检验是否下载好APK，并打开
		if ((ct != null && setupAPK(ct, url))
				|| downloadMap.containsKey(url) || ct == null)
			return;

		// Beyond the existing check, the guard also returns when the URL is already downloading or
		// when init has not set the context.
		this.url = url;
		this.downloadTitle = displayName;
		this.downloadingTitle = Res2String(downloadingTitle, ct);
		this.downloadedTitle = Res2String(downloadedTitle, ct);
		// Random fraction times the int-truncated clock. The result can be any int, including a
		// negative one.
		notifiId = (int) (Math.random() * (int) System.currentTimeMillis());
		mUpdateDataPK = new UpdateDataPK(url, downloadTitle);
		// Registered before the task runs, so a repeated call for the same URL is ignored.
		downloadMap.put(url, notifiId);
		nf = new Notification(R.drawable.downloading, this.downloadTitle,
				System.currentTimeMillis());
		nf.icon = R.drawable.downloading;
		// Ongoing, so the notification cannot be swiped away mid-download. onPostExecute switches
		// it to auto-cancel.
		nf.flags = Notification.FLAG_ONGOING_EVENT;

		nf.contentView = new RemoteViews(ct.getPackageName(),
				R.layout.notification);
		nf.contentView.setImageViewResource(R.id.progress_icon,
				R.drawable.downloading);
		// 下载中的标题
		nf.contentView.setTextViewText(R.id.progress_loading_txt,
				this.downloadingTitle);
		nf.contentView.setTextViewText(R.id.progress_title, this.downloadTitle);
		nf.contentIntent = PendingIntent.getActivity(ct, 0, new Intent(), 0); // 点击不做任何响应
		nfm.notify(notifiId, nf);
		if (mUpdateDataPK != null)
			mUpdateDataPK.execute("");
	}

	/**
	 * 是否已下载完成
	 */
	public static boolean isDownloading(String url) {
		// True only after a download finished and stored its file name, not while it is running.
		return downloadFileNameMap.containsKey(url);
	}

	/**
	 * 删除apk安装包缓存数据
	 */
	public static void removeDownloadFile() {
		// Clears isInitialize so a later init registers the receiver again; recycle then
		// unregisters it and nulls the context.
		DownLoadApkUtil.removeDownloadFile();
		isInitialize = false;
		recycle();
	}

	/**
	 * 安装apk
	 */
	public static boolean setupAPK(Context context, String url) {
		if (isDownloading(url)) {
			File f = new File(DownLoadApkUtil.getFilePath(
					downloadFileNameMap.get(url), context));
			DownLoadApkUtil.openFile(context, f);
			return true;
		}
		return false;
	}

	/**
	 * 释放资源
	 */
	public static void recycle() {
		// Acts only after init. Nulling ct makes downLoad return early until init runs again.
		if (ct != null && downloadBCR != null) {
			ct.unregisterReceiver(downloadBCR);
			nfm = null;
			downloadBCR = null;
			ct = null;
		}
	}

	/**
	 * 
	 * 下载APK文件
	 * 
	 */
	public class UpdateDataPK extends AsyncTask<String, Integer, String>
			implements NetWorkClient.UpdateDataPKCallBack {

		private String murl;
		public boolean isDownAPk = false;

		public UpdateDataPK(String murl, int message) {
			this.murl = murl;
		}

		@Override
		protected String doInBackground(String... params) {
			// URLs ending in .apk or containing goo.gl use DirectDownLoadAPK2, all others use
			// DownLoadAPK2. Both get this task as callback and the shared context.
			if (murl.endsWith(".apk") || murl.contains("goo.gl")) {
				isDownAPk = true;
				return NetWorkClient.DirectDownLoadAPK2(murl, mUpdateDataPK, ct);
			}
			// Because isDownAPk is set on both paths, the result reaches the outer onPostExecute
			// only via onPostExecuteWithApk.
			isDownAPk = true;
			return NetWorkClient.DownLoadAPK2(murl, mUpdateDataPK, ct);
		}

		protected void onProgressUpdate(Integer... values) {
		}

		/**
		 * Percent is down/totalSize×100 truncated, e.g. 512 of 2048 gives 25%. The progress row
		 * appears once any bytes arrive.
		 */
		public void publicprogress(int totalSize, int down) {
			if(down > 0)
				nf.contentView.setViewVisibility(R.id.task_progress_layout, View.VISIBLE);
			nf.contentView.setTextViewText(R.id.progress_loading_txt, (int)((down/(float)totalSize)*100)+ "%");
			nf.contentView.setProgressBar(R.id.task_progress, totalSize, down, false);
			nfm.notify(notifiId, nf);
		}

		@Override
		public boolean Iscanceled() {
			return false;
		}

		@Override
		protected void onPostExecute(String str) {
			if (!isDownAPk)
				NotifiDownLoadManager.this.onPostExecute(str);
		}

		public void onPostExecuteWithApk(String str) {
			NotifiDownLoadManager.this.onPostExecute(str);
		}

	}

	public static String Res2String(int id, Context ct) {
		return ct != null ? ct.getResources().getString(id) : "";
	}

	/**
	 * Ends the download by result: null means no network, the two error constants mean failure,
	 * and any other string is the downloaded file name. Failures remove the URL so the download
	 * can be retried.
	 */
	public void onPostExecute(String str) {
		nf.flags = Notification.FLAG_AUTO_CANCEL;
		File file;
		if (str != null) {
			if (str.equals(NetWorkClient.ERROR_UPDATE_FILE_NOT_FOUND)) { // 表明文件不存在
				nf.icon = R.drawable.download_fail;
				nf.setLatestEventInfo(ct, downloadTitle,
						Res2String(R.string.Thread_updatasoft_warn2, ct),
						PendingIntent.getActivity(ct, 0, new Intent(), 0));
				nfm.notify(notifiId, nf);
				downloadMap.remove(url);
			} else if (str.equals(NetWorkClient.ERROR_TIMEOUT)) {
				nf.icon = R.drawable.download_fail;
				nf.setLatestEventInfo(ct, downloadTitle,
						Res2String(R.string.Download_failure, ct),
						PendingIntent.getActivity(ct, 0, new Intent(), 0));
				nfm.notify(notifiId, nf);
				downloadMap.remove(url);
			} else {
				nf.icon = R.drawable.download_success;
				downloadFileNameMap.put(url, str);
				file = new File(DownLoadApkUtil.getFilePath(str, ct));
				Intent in = new Intent();
				// Needed because the activity is started from the application context, not from an
				// activity.
				in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				in.setAction(Intent.ACTION_VIEW);
				in.setDataAndType(Uri.fromFile(file),
						"application/vnd.android.package-archive");
				PendingIntent pIntent = PendingIntent.getActivity(ct, 0, in, 0);
				nf.contentIntent = pIntent;
				nf.setLatestEventInfo(ct, downloadTitle, downloadedTitle,
						pIntent);
				nfm.notify(notifiId, nf);
				// Besides making the notification click open the installer, opens the file at
				// once.
				DownLoadApkUtil.openFile(ct, file);
			}

		} else {
			// 提醒无网络请求
			nf.icon = R.drawable.download_fail;
			nf.setLatestEventInfo(ct, downloadTitle,
					Res2String(R.string.Thread_warn_no_net, ct),
					PendingIntent.getActivity(ct, 0, new Intent(), 0));
			nfm.notify(notifiId, nf);
			downloadMap.remove(url);
		}

	}

}
