/*
 * Resolves download names to files in a bear3/download folder on external storage, opens streams
 * on them, deletes them, and hands a finished package to the system installer. Each path helper
 * goes through getDownloadDir, which creates the folder on every call, so callers need not create
 * it.
 */
package com.beldabex.apk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** 下载文件存放在外部存储的下载目录，安装包由系统安装器打开 */
public class DownLoadApkUtil {

	private static File getDownloadDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), "bear3/download");
		// mkdirs returns false when the folder already exists; the result is ignored and the File
		// is returned either way.
		dir.mkdirs();
		return dir;
	}

	public static String getFilePath(String fileName, Context ct) {
		return new File(getDownloadDir(), fileName).getPath();
	}

	public static boolean fileExists(String fileName, Context ct) {
		return new File(getFilePath(fileName, ct)).exists();
	}

	public static FileInputStream getInputStream(String fileName, Context ct) throws IOException {
		return new FileInputStream(getFilePath(fileName, ct));
	}

	public static FileOutputStream getOutputStream(String fileName, Context ct, boolean append) throws IOException {
		// append true continues an existing partial file; false truncates it.
		return new FileOutputStream(getFilePath(fileName, ct), append);
	}

	public static void clearTempFile(String fileName, Context ct) {
		if (fileName != null) {
			new File(getFilePath(fileName, ct)).delete();
		}
	}

	/** 删除下载目录中的全部文件 */
	public static void removeDownloadFile() {
		for (File f : getDownloadDir().listFiles()) {
			f.delete();
		}
	}

	/** 打开系统安装器安装 apk */
	public static void openFile(Context ct, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Required when ct is not an Activity, such as the Application context, since starting an
		// activity from one without this flag throws.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		ct.startActivity(intent);
	}
}
