/*
 * Stand-in for the game engine's Lua bridge (part of the Lua engine that hosts this app, not shipped
 * here). It calls no Lua: it logs each call's global function name and value under the tag
 * "LuaJavaBridge", so a run shows what reached Lua.
 */
package com.qeeplay.frameworks;

import android.util.Log;

public class LuaJavaBridge {
	public static final String TAG = "LuaJavaBridge";

	public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
		Log.i(TAG, luaFunctionName + "(" + value + ")");
		return 0;
	}
}
