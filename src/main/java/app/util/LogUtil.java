/*
 * Sends app logging to android.util.Log: errors, optionally with a Throwable, and warnings are
 * written. The verbose, debug and info methods have empty bodies and drop their arguments, though
 * callers still build the message strings.
 */
package app.util;

import android.util.Log;

import java.text.SimpleDateFormat;

public abstract class LogUtil {
	private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	// no-op
	public static void logVerbose(String tag, String message) {
	}

	public static void logError(String tag, String message) {
		Log.e(tag, message);
	}

	public static void logErrorWithThrowable(String tag, String message, Throwable tr) {
		Log.e(tag, message, tr);
	}

	// no-op
	public static void logDebug(String tag, String message) {
	}

	// no-op
	public static void logInfo(String tag, String message) {
	}

	public static void logWarning(String tag, String message) {
		Log.w(tag, message);
	}

}
