package com.beldabex.bear3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.qeeplay.frameworks.LuaJavaBridge;

/**
 * Launcher activity. The game's Lua engine hosts the game itself; the Java side holds Google in-app
 * billing and tells Lua about purchases and finished update downloads.
 */
public class runrunbear3 extends Activity {

	public final static String TAG = "runrunbear3";
	public final static int MSG_IAP_SUCCESS = 1;

	public static runrunbear3 S_INSTANCE = null;
	private static String configFilePath = "";
	GoogleIapImpl mGoogleIapImpl = null;
	private Handler handler = null;

	public runrunbear3() {
		// 游戏的 Lua 把配置写在外部存储，配置编辑界面读取同一文件
		configFilePath = Environment.getExternalStorageDirectory().getPath() + "/bear3/jconfig.json";
	}

	public static String getConfigFilePath() {
		return configFilePath;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		S_INSTANCE = this;
		// Must exist before billing starts: consuming an owned item at start sends to it.
		handler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				if (msg.what == MSG_IAP_SUCCESS) {
					String[] info = (String[]) msg.obj;
					Log.i(TAG, "purchase " + info[1] + ": " + info[0]);
					LuaJavaBridge.callLuaGlobalFunctionWithString("FromJava_setIapSuccess", info[0]);
				}
			}
		};
		mGoogleIapImpl = new GoogleIapImpl(this);
	}

	public Handler getHandler() {
		return handler;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!mGoogleIapImpl.getIabHelper().handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		mGoogleIapImpl.destroy();
		super.onDestroy();
	}

	/** Tells Lua that the update package has been downloaded. */
	public void ToLua_setUpdateFinish() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LuaJavaBridge.callLuaGlobalFunctionWithString("FromJava_setUpdateFinish", "");
			}
		});
	}
}
