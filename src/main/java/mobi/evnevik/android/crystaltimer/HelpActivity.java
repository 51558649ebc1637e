/*
 * Shows a full-screen help layout and then opens CrystalTimerActivity, either at once when saved
 * preferences say this is not a first visit, or when the start image is tapped. Both paths share
 * one method that passes the launch extras along and then finishes this screen.
 */
package mobi.evnevik.android.crystaltimer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class HelpActivity extends Activity {

	private ImageView start;
	private SharedPreferences preferences;
	private boolean isStart = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,    
	                WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		setupViews();
		// Must run after setupViews, which loads the preferences it reads.
		init();
		start = (ImageView) findViewById(R.id.start);
		start.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				jumpCrystalTimerActivity();
			}
		});
	}

	private void setupViews() {
		preferences = getSharedPreferences("mobi.evnevik.android.crystaltimer_preferences",Context.MODE_PRIVATE);
	}

	private void init() {
		
		// A missing key counts as a first visit, so the help stays on screen.
		boolean isFirstUser = preferences.getBoolean("isFirstUser", true);//获取是否首次进入
		if (!isFirstUser) {//非首次
			jumpCrystalTimerActivity();
		}
	}

	private void jumpCrystalTimerActivity() {
			Intent intent = new Intent();
			intent.setClass(HelpActivity.this, CrystalTimerActivity.class);
			String from = getIntent().getStringExtra("from");
			String stat = getIntent().getStringExtra("stat");
			String rid_n2 = getIntent().getStringExtra("rid_n2");
			// Comparing against the constants means a missing (null) extra takes the else branch
			// instead of throwing; for example, from "not_de" with stat "0" forwards nothing.
			if ("not_de".equals(from)
					&& "1".equals(stat)) {
					intent.putExtra("from", from);
					intent.putExtra("stat", stat);
					intent.putExtra("rid_n2", rid_n2);
					
					// Clearing these from this activity's own intent makes any later read here
					// return null.
					getIntent().removeExtra("from");
				    getIntent().removeExtra("stat");
			} else {
					intent.setClass(HelpActivity.this,
							CrystalTimerActivity.class);
					}
			this.startActivity(intent);
			finish();
		}
	

}
