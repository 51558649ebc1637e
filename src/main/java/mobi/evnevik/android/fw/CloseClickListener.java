/*
 * Click handler that closes its QueryDlg by finishing it and does nothing else.
 */
package mobi.evnevik.android.fw;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
	final QueryDlg dialog;
	
	CloseClickListener(QueryDlg dlg) {
		dialog = dlg;
	}

	@Override
	public void onClick(View v) {
		dialog.finish();
	}
}
