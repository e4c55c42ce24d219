// Stand-in for the analytics SDK's MobclickAgent: no analytics service can be had here, so each
// call writes what it would report to the log.
package com.mobclick.android;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

	private static final String TAG = "MobclickAgent";

	public static void onError(Context context) {
		Log.i(TAG, "error reports on for " + context.getPackageName());
	}

	public static void update(Context context) {
		Log.i(TAG, "update check for " + context.getPackageName());
	}

	public static void onResume(Context context) {
		Log.i(TAG, "resume " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "pause " + context.getClass().getName());
	}
}
