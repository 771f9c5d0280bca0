package jp.co.obraria.android.lib.cylibrary.stacktrace;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

import jp.co.obraria.android.lib.cylibrary.log.ApplicationLogManager;

/**
 * Default uncaught exception handler that writes the stack trace into the app log
 * (ApplicationLogManager) and then hands the exception on to the handler it replaced.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "ExceptionHandler";

	private final Context mContext;
	private final Thread.UncaughtExceptionHandler mPrevious;

	private ExceptionHandler(Context context, Thread.UncaughtExceptionHandler previous) {
		mContext = context;
		mPrevious = previous;
	}

	/**
	 * Installs the handler. Does nothing while our handler is already the default one, so calling
	 * this on every start does not chain a second copy.
	 */
	public static void register(Context context) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current instanceof ExceptionHandler) {
			return;
		}
		Thread.setDefaultUncaughtExceptionHandler(
				new ExceptionHandler(context.getApplicationContext(), current));
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			StringWriter trace = new StringWriter();
			ex.printStackTrace(new PrintWriter(trace));
			ApplicationLogManager.addLog(mContext, TAG, trace.toString());
		} finally {
			if (mPrevious != null) {
				mPrevious.uncaughtException(thread, ex);
			}
		}
	}
}
