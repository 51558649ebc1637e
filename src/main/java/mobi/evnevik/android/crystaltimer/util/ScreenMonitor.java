/*
 * Process-wide holder of the last screen on or off state, created lazily on first use and starting
 * as on, written by SleepService's receiver.
 */
package mobi.evnevik.android.crystaltimer.util;

public class ScreenMonitor {

	private boolean screenOn = true;
	private static ScreenMonitor mInstance;

	public static ScreenMonitor getInstance() {
		if (mInstance == null)
			mInstance = new ScreenMonitor();
		return mInstance;
	}

	private ScreenMonitor() {

	}

	public boolean isScreenOn() {
		return screenOn;
	}

	public void setScreenOn(boolean screenOn) {
		this.screenOn = screenOn;
	}

}
