package com.almero.app.vegaflashlightwidget;

import android.util.Log;

/**
 * The app's log calls. They reach android.util.Log only in a debug build.
 */
public class FlashLog {
	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG) Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (BuildConfig.DEBUG) Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG) Log.e(tag, msg);
	}
}
