package mobi.evnevik.android.fw.resource;

public interface HitResult {
	/**
	 * whether sending a hit is successful
	 * @return true if the sending of the hit succeed
	 */
	boolean isSuccess();
	
	/**
	 * get the response string
	 */
	String getResponse();

	/**
	 * In milliseconds
	 */
	long getInteractionTime();
}
