/*
 * Acts as an uncaught-exception handler that turns a crash into a text description, passes it to
 * the stat manager as a crash report, and then hands the same exception to the handler it was
 * built with. That way the normal crash behaviour still follows the report.
 */
package mobi.evnevik.android.fw.resource;

import android.content.Context;

import java.util.ArrayList;

import mobi.evnevik.android.fw.stat.StatManager;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultHandler;

	private ExceptionDescriber describer;
	private Context context;
	private StatManager tracker;

	/**
	 * Creates a new CrashReporter.
	 */
	public CrashReporter(Context context, StatManager tracker,
						 Thread.UncaughtExceptionHandler defaultHandler) {
		this.context = context;
		this.tracker = tracker;
		this.defaultHandler = defaultHandler;

		describer = new ExceptionTracker(context,
				new ArrayList<String>());
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		if (describer != null) {
			String threadName = thread.getName();

			String errorDesc = describer.describeException(threadName, exception);

			DebugLog.debug("Tracking Exception: " + errorDesc.toString());

			tracker.reportCrash(errorDesc);
		}

		// With a null default handler, the exception ends here once it has been reported.
		if (defaultHandler != null) {
			DebugLog.debug("Passing exception to original handler.");
			defaultHandler.uncaughtException(thread, exception);
		}
	}
}
