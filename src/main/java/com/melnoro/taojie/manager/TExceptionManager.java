/*
 * Uncaught-exception handler that logs the stack trace at error level with the package and thread
 * names, then kills its own process. No previous handler is called.
 */
package com.melnoro.taojie.manager;

import android.content.Context;
import android.util.Log;

/**
 * Default handler for uncaught exceptions: logs the crash and ends the app's process.
 */
public class TExceptionManager implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "TExceptionManager";
	private Context mContext;

	public TExceptionManager(Context context) {
		mContext = context;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, mContext.getPackageName() + " crashed in thread " + thread.getName(), ex);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
