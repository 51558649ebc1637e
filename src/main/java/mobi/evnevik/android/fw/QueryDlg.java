/*
 * Shows a full-screen activity without a title bar that asks whether to cancel downloading a named
 * app. The layout is built in code from the intent extras. onCreate reads the screen width, the
 * display density, the from, app_name, dn_task_id and curr_lang extras, and then builds the
 * layout. The resume button closes through CloseClickListener, and the cancel button goes through
 * DownloadCancelListener; both receive this activity.
 */
package mobi.evnevik.android.fw;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class QueryDlg extends Activity {


	/**
	 * Static and set in each onCreate; dpToPx returns 0 for any input until it is set. With a
	 * density of 1.5, 5dp gives 7.5 + 0.5 = 8 pixels.
	 */
	public static float density;
	
	public static int dpToPx(float dp){
	       return (int)(density * dp + 0.5f);
	}
	
	private boolean english;
	private RelativeLayout root;
	private int screenWidth;
	

	
	/**
	 * The numeric ids 1, 2, 4 and 20 are anchors for the RelativeLayout rules: the title sits
	 * right of and aligned with the icon, the message sits below the title, and the button row
	 * sits below the message. The English text or the Chinese text is chosen by the english flag.
	 */
	private void buildLayout() {
		ImageView icon = new ImageView(this);
		icon.setBackgroundResource(android.R.drawable.ic_dialog_info);
		icon.setPadding(dpToPx(5.0f), dpToPx(5.0f), dpToPx(5.0f), 0);
		icon.setId(1);
		RelativeLayout.LayoutParams iconLp = new RelativeLayout.
				LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
		iconLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		iconLp.topMargin = dpToPx(10.0f);
		iconLp.addRule(RelativeLayout.RIGHT_OF);
		iconLp.leftMargin = dpToPx(5.0f);
		
		TextView textView = new TextView(this);
		if(english) {
			textView.setText("Cancel Download");
		} else {
			textView.setText("取消");
		}
		textView.setId(2);
		textView.setMaxLines(1);
		textView.setTextSize(25.0f);
		textView.setPadding(dpToPx(5.0f), 0, dpToPx(5.0f), 0);
		RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleLp.addRule(RelativeLayout.ALIGN_TOP, 1);
		titleLp.topMargin = dpToPx(-2.0f);
		titleLp.addRule(RelativeLayout.RIGHT_OF, 1);

		
		ImageView split = new ImageView(this);
		split.setBackgroundColor(Color.WHITE);
		split.setId(3);
		split.setPadding(0, dpToPx(15.0f), 0, dpToPx(5.0f));
		split.setVisibility(View.VISIBLE);
		
		// The separator is one pixel tall and as wide as the screen in pixels, placed by a 52dp
		// top margin.
		RelativeLayout.LayoutParams splitLp = new RelativeLayout.LayoutParams(screenWidth, 1);
		splitLp.addRule(RelativeLayout.BELOW);
		
		splitLp.topMargin = dpToPx(52.0f);

		
		
		TextView messageView = new TextView(this);
		if(english) {
			messageView.setText("Cancel downloading app " + appName + "?");
		} else {
			messageView.setText(appName + "正在下载是否取消？");
		}
		messageView.setMaxLines(8);
		messageView.setTextSize(20.0f);
		messageView.setPadding(dpToPx(10.0f), dpToPx(15.0f), dpToPx(10.0f), dpToPx(30.0f));
		messageView.setId(4);
		
		RelativeLayout.LayoutParams messageLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		messageLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		messageLp.addRule(RelativeLayout.BELOW, 2);
		
		LinearLayout buttonLayout = new LinearLayout(this);
		buttonLayout.setId(20);
		
		RelativeLayout.LayoutParams lla = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lla.addRule(RelativeLayout.BELOW, messageView.getId());
		lla.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lla.leftMargin = dpToPx(4.0f);
		lla.rightMargin = dpToPx(4.0f);

		
		
		Button cancel = new Button(this);
		if(english) {
			cancel.setText("Cancel");
		} else {
			cancel.setText("取消下载");
		}
		
		cancel.setId(5);
		LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(0,
				LayoutParams.WRAP_CONTENT);
		// Width 0 with a weight lets the row split its space; resume reuses the same params, so
		// both buttons get equal widths.
		cancelLp.weight = 20.0f;
		cancelLp.topMargin = dpToPx(2.0f);

		
		
		
		Button resume = new Button(this);
		if(english) {
			resume.setText("Resume");
		} else {
			resume.setText("继续下载");
		}
		
		resume.setId(6);

		
		root.addView(icon, iconLp);
		root.addView(textView,titleLp);
		root.addView(split, splitLp);
		root.addView(messageView, messageLp);
		buttonLayout.addView(cancel, cancelLp);
		buttonLayout.addView(resume, cancelLp);
		root.addView(buttonLayout, lla);
		
		resume.setOnClickListener(new CloseClickListener(this));
		cancel.setOnClickListener(new DownloadCancelListener(this));

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature is requested before the content is set, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		root = new RelativeLayout(this);

		setContentView(root);
		
		// Width and density are read before buildLayout, which uses both for sizes.
		screenWidth = this.getResources().getDisplayMetrics().widthPixels;
		density = this.getResources().getDisplayMetrics().density;
		
		Intent intent = getIntent();
		from = intent.getStringExtra("from");
		appName = intent.getStringExtra("app_name");
		// A missing app name becomes an empty string, so the message never shows the text "null".
		if(appName == null) {
			appName = "";
		}
		// -1 is stored when the task id extra is absent.
		taskId = intent.getIntExtra("dn_task_id", -1);
		String lang = intent.getStringExtra("curr_lang");
		// Only an exact "en" gives English text; a missing or any other value gives the Chinese
		// strings.
		if(lang != null && lang.equals("en")) {
			english = true;
		} else {
			english = false;
		}
		this.buildLayout();
	}
	
	
	
	private String appName;
	/**
	 * Package-visible and filled from the intent extras; this class itself never reads them.
	 */
	String from;
	int taskId;
}
