/*
 * Walks the cause chain to its last throwable and formats that one alone. The constructor keeps
 * neither its context nor its package list.
 */
package mobi.evnevik.android.fw.resource;

import android.content.Context;

import java.util.Collection;

/**
 * Describes an exception in one line: its root cause's class and message, where it was thrown and
 * on which thread.
 */
public class ExceptionTracker implements ExceptionDescriber {

	public ExceptionTracker(Context context, Collection<String> additionalPackages) {
	}

	@Override
	public String describeException(String threadName, Throwable throwable) {
		Throwable cause = throwable;
		while (cause.getCause() != null) {
			cause = cause.getCause();
		}
		StringBuilder sb = new StringBuilder(cause.getClass().getSimpleName());
		if (cause.getMessage() != null) {
			sb.append(" (").append(cause.getMessage()).append(')');
		}
		StackTraceElement[] trace = cause.getStackTrace();
		if (trace.length > 0) {
			sb.append(" at ").append(trace[0].getClassName()).append('.').append(trace[0].getMethodName())
					.append(':').append(trace[0].getLineNumber());
		}
		return sb.append(" {").append(threadName).append('}').toString();
	}
}
