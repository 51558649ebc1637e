/*
 * A full-size frame view, built in code, whose only visible part is a padded container at the
 * bottom centre holding a text label. The container's bottom margin scales with screen height, and
 * its background can be swapped. Clicks on the container are forwarded to an OnFrameClickListener,
 * which receives this whole frame view rather than the container.
 */
package mobi.evnevik.android.fw.gift;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class GIFTFrameView extends RelativeLayout implements View.OnClickListener {
	private RelativeLayout container;
	private TextView textView;
	private OnFrameClickListener clickListener;

	public GIFTFrameView(Context context) {
		super(context);
		this.initViews();
	}

	public GIFTFrameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initViews();
	}

	private void initViews() {
		DisplayMetrics metrix = new DisplayMetrics();
		((WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrix);

		// container
		RelativeLayout.LayoutParams rtl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		rtl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rtl.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Margin is one fourteenth of the display height, for example 1280 / 14 = 91 px.
		rtl.bottomMargin = metrix.heightPixels / 14;
		container = new RelativeLayout(this.getContext());
		container.setLayoutParams(rtl);

		// Padding values are raw pixels, not density-scaled.
		container.setPadding(20, 5, 20, 5);

		// textview
		RelativeLayout.LayoutParams rtlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		rtlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		textView = new TextView(this.getContext());
		textView.setLayoutParams(rtlp);
		// TextView runs its filters on setText too, so any text shown here is cut to 20
		// characters.
		textView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
		textView.setText("");

		this.addView(container);
		container.addView(textView);
		container.setOnClickListener(this);
	}

	/**
	 * Set the background of container
	 * 
	 * @param drawable
	 */
	public void setFrameBackground(Drawable drawable) {
		// A null drawable is ignored and the current background stays.
		if (container != null && drawable != null) {
			container.setBackgroundDrawable(drawable);
		}
	}

	/**
	 * Click listener of frame
	 * 
	 * @param listener
	 */
	public void setOnFrameClickListener(OnFrameClickListener listener) {
		this.clickListener = listener;
	}

	@Override
	public void onClick(View v) {
		// Only the container registers this listener, and clicks are passed on only when a
		// listener is set.
		if (v.equals(container)) {
			if (clickListener != null) {
				clickListener.onFrameClick(this);
			}
		}
	}
}
