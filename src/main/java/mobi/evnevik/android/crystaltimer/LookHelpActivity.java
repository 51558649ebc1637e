/*
 * Shows the same full-screen help layout without checking preferences, so it stays up until the
 * start image is tapped. The tap opens CrystalTimerActivity, passing on the "from", "stat" and
 * "rid_n2" extras only when from is "not_de" and stat is "1", then finishes this screen.
 */
package mobi.evnevik.android.crystaltimer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class LookHelpActivity extends Activity {

	private ImageView start;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,    
	                WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		start = (ImageView) findViewById(R.id.start);
		start.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				jumpCrystalTimerActivity();
			}
		});
		}

	private void jumpCrystalTimerActivity() {
			Intent intent = new Intent();
			intent.setClass(LookHelpActivity.this,
							CrystalTimerActivity.class);
			String from = getIntent().getStringExtra("from");
			String stat = getIntent().getStringExtra("stat");
			String rid_n2 = getIntent().getStringExtra("rid_n2");
			// Comparing against the constants keeps a null extra from throwing; any other pair
			// opens the timer with no extras.
			if ("not_de".equals(from)
					&& "1".equals(stat)) {
					intent.putExtra("from", from);
					intent.putExtra("stat", stat);
					intent.putExtra("rid_n2", rid_n2);
					
					getIntent().removeExtra("from");
				    getIntent().removeExtra("stat");
			} else {
					intent.setClass(LookHelpActivity.this,
							CrystalTimerActivity.class);
					}
			// Finishing after the launch takes this screen off the back stack, so Back does not
			// return to the help.
			this.startActivity(intent);
			finish();
		}
	

}
