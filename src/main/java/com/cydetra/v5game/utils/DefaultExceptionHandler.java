/*
 * previous is read when the object is built, so an instance made after another handler is
 * installed chains to that handler. Logging first means the trace is kept even if the chained
 * handler ends the process.
 */
package com.cydetra.v5game.utils;

import android.content.Context;
import android.util.Log;

/**
 * Logs an uncaught exception, then hands it to the handler that was the default before.
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "DefaultExceptionHandler";
	private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

	public DefaultExceptionHandler(Context context) {
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "uncaught exception in " + thread.getName(), ex);
		// Passing the exception on keeps the usual crash handling; when there is no previous
		// handler it is only logged.
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}
}
