/*
 * Callbacks from CommonSlideLayout about page changes and reaching edge pages.
 */
package mobi.evnevik.android.fw.gift;

public interface OnSlideListener {
	public void onFrameChange(int index);

	public void onBoundryArrive(int bounday);
}
