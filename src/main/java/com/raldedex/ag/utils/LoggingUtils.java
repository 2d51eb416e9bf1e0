package com.raldedex.ag.utils;

import android.util.Log;

/**
 * Logs to android.util.Log under one tag, each line prefixed with the calling class and method.
 */
public class LoggingUtils {

	private static final String TAG = "ag";

	private static LoggingUtils ref;

	public static LoggingUtils getSingletonObject() {
		if (ref == null) {
			ref = new LoggingUtils();
		}
		return ref;
	}

	private LoggingUtils() {
	}

	public void logD(String msg) {
		Log.d(TAG, prefix() + msg);
	}

	public void logI(String msg) {
		Log.i(TAG, prefix() + msg);
	}

	public void logW(String msg) {
		Log.w(TAG, prefix() + msg);
	}

	public void logE(String msg) {
		Log.e(TAG, prefix() + msg);
	}

	public void logWTF(String msg) {
		Log.wtf(TAG, prefix() + msg);
	}

	/**
	 * Frame 0 is this method, 1 the log method, 2 its caller.
	 */
	private String prefix() {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		if (stack.length < 3) {
			return "";
		}
		StackTraceElement caller = stack[2];
		String className = caller.getClassName();
		return className.substring(className.lastIndexOf('.') + 1) + "." + caller.getMethodName() + ": ";
	}
}
