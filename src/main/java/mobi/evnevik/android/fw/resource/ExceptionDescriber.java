package mobi.evnevik.android.fw.resource;

/**
 * Describes an exception.
 */
public interface ExceptionDescriber {

	/**
	 * Describes an exception.
	 * 
	 * @param threadName the name of the thread
	 * @param throwable the exception
	 */
	String describeException(String threadName, Throwable throwable);

}
