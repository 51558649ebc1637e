/*
 * Entry screen that shows the start layout full screen, passes itself to TCUManager as context,
 * then at once opens HelpActivity and finishes. When the launching Intent has from "not_de" and
 * stat "1", those two extras and rid_n2 are forwarded to HelpActivity and the first two are
 * removed from this activity's own Intent.
 */
package mobi.evnevik.android.crystaltimer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import mobi.evnevik.android.fw.TCUManager;

public class StartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.start);
		TCUManager.getInstance().setContext(this);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		jumpHelpActivity();

	}

	// 跳转到帮助类Activity界面
	private void jumpHelpActivity() {

		Intent intent = new Intent();
		intent.setClass(StartActivity.this, HelpActivity.class);
		String from = getIntent().getStringExtra("from");
		String stat = getIntent().getStringExtra("stat");
		String rid_n2 = getIntent().getStringExtra("rid_n2");
		if ("not_de".equals(from)
				&& "1".equals(stat)) {
			intent.putExtra("from", from);
			intent.putExtra("stat", stat);
			intent.putExtra("rid_n2", rid_n2);
			this.getIntent().removeExtra("from");
			this.getIntent().removeExtra("stat");

		} else {
			intent.setClass(StartActivity.this, HelpActivity.class);
		}

		startActivity(intent);
		// Finishing takes this screen off the back stack, so Back from HelpActivity does not
		// return here.
		this.finish();

	}

}
