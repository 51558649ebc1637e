/*
 * Click handler for a QueryDlg. When the dialog's from value is "tcu2", it broadcasts a
 * DOWNLOAD_CANCEL intent carrying the dialog's task id. In every case it then finishes the dialog.
 */
package mobi.evnevik.android.fw;

import android.content.Intent;
import android.view.View;

class DownloadCancelListener implements View.OnClickListener {
	final QueryDlg dialog;

	DownloadCancelListener(QueryDlg dlg) {
		dialog = dlg;
	}

	@Override
	public void onClick(View v) {
		if(dialog.from != null && dialog.from.equals("tcu2")){
			Intent extra = new Intent();
			extra.setAction("mobi.evnevik.android.fw.DOWNLOAD_CANCEL");
			extra.putExtra("dn_task_id", dialog.taskId);
			dialog.sendBroadcast(extra);
		}
		dialog.finish();
	}
}
