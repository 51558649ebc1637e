package mobi.evnevik.android.fw.resource;

public interface EventListener {

	/**
	 * Invoked for each event.
	 * 
	 * @param event the type of event that occurred.
	 * @param data parameters related to this event.
	 */
	void onEvent(int event, String data, String timestamp);
}
