package com.beldabex.bear3;

import com.qeeplay.frameworks.LuaJavaBridge;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** What reached the game's Lua in this test, as the LuaJavaBridge stand-in logged it: "name(value)". */
public class Logs {
	public static List<String> luaCalls() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LuaJavaBridge.TAG)) calls.add(item.msg);
		return calls;
	}

	public static boolean logged(String tag, String msg) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) if (item.msg.equals(msg)) return true;
		return false;
	}
}
