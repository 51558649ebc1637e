package mobi.evnevik.android.fw.gift;

import android.view.View;

/**
 * Called with the GIFTFrameView whose inner box was tapped.
 */
public interface OnFrameClickListener {
	/**
	 * User click a frame
	 * 
	 * @param view
	 */
	public void onFrameClick(View view);
}
