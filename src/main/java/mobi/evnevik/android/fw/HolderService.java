/*
 * Provides a started, unbound service that does no work of its own; it only logs its lifecycle and
 * shows toasts when DebugLog is enabled. start ignores a null context, onBind returns null so
 * clients cannot bind, and onStartCommand returns the Service default.
 */
package mobi.evnevik.android.fw;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import mobi.evnevik.android.fw.resource.DebugLog;

public class HolderService extends Service {

	public static void start(Context context) {
		if (context != null) {
			Intent intent = new Intent(context, HolderService.class);
			context.startService(intent);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		if (DebugLog.isEnabled()) {
			Toast.makeText(getApplicationContext(), "HolderService onCreate",
					Toast.LENGTH_SHORT).show();
		}
		DebugLog.error("HolderService onCreate");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (DebugLog.isEnabled()) {
			Toast.makeText(getApplicationContext(), "HolderService onDestory",
					Toast.LENGTH_SHORT).show();
		}
		DebugLog.error("HolderService onDestroy");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DebugLog.error("HolderService onStartCommand");
		if (DebugLog.isEnabled()) {
			Toast.makeText(getApplicationContext(),
					"HolderService onStartCommand", Toast.LENGTH_SHORT).show();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
