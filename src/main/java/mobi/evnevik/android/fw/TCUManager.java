/*
 * Process-wide singleton that, once given a Context, loads or creates a client id and an install
 * timestamp kept in app-private files. It then passes tracking and ad-launch calls on to
 * StatManager and CkuManager. setContext must be called first: every other public method except
 * getInstance logs an error and returns early, with "" or -1 where a value is expected, while
 * context is null. setContext keeps only the first non-null Context, so initialize runs once. Each
 * track method except trackException records a stat and then calls dispatch within the same
 * synchronized call.
 */
package mobi.evnevik.android.fw;

import android.app.Activity;
import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;

import mobi.evnevik.android.fw.cku.CkuManager;
import mobi.evnevik.android.fw.resource.DebugLog;
import mobi.evnevik.android.fw.resource.HitUtils;
import mobi.evnevik.android.fw.stat.CommonUtils;
import mobi.evnevik.android.fw.stat.StatManager;

public class TCUManager {
		/**
		 * Created lazily on the first getInstance call and kept for the life of the process.
		 */
		private static TCUManager instance;

		/**
		 * Application context from the first accepted setContext call; null means not yet
		 * initialized, which the guarded methods check.
		 */
		private Context context;

		/**
		 * Hex id read from tcClientId or newly generated; "-1" if anything was thrown while
		 * reading or generating it.
		 */
		private String clientId;

		/**
		 * Epoch milliseconds stored in appInstallDt; stays -1 if saving a new timestamp failed.
		 */
		private long installDt = -1;
		
		private long wInstallDt = -1;

		private TCUManager() {
		}

		/**
		 * Writes the value as an 8-byte big-endian long through DataOutputStream, matching
		 * readLong in readInstallDt. Returns false on a file or I/O error.
		 */
		private boolean saveInstallDt(long ts) {
			boolean ok = false;
			try {
				FileOutputStream boas = context.openFileOutput("appInstallDt", Context.MODE_PRIVATE);
				DataOutputStream dos = new DataOutputStream(boas);
				dos.writeLong(ts);
				dos.close();
				ok = true;
			} catch (FileNotFoundException e) {
				DebugLog.error("Error creating clientId file.");
			} catch (IOException e) {
				DebugLog.error("Error writing to clientId file.");
			}

			return ok;
		}

		/**
		 * Writes the id's bytes in the default charset with no length prefix; readClientId reads
		 * them back as raw bytes.
		 */
		private boolean saveClientId(String clientId) {
			boolean ok = false;
			try {
				FileOutputStream boas = context.openFileOutput("tcClientId", Context.MODE_PRIVATE);
				boas.write(clientId.getBytes());
				boas.close();
				ok = true;
			} catch (FileNotFoundException e) {
				DebugLog.error("Error creating clientId file.");
			} catch (IOException e) {
				DebugLog.error("Error writing to clientId file.");
			}

			return ok;
		}

		/**
		 * The managers get the context before the stored values are loaded. readInstallDt and
		 * readClientId may create and save new values when none are stored.
		 */
		private void initialize() {
			StatManager.getInstance().setContext(context);
			CkuManager.getInstance().setContext(context);
			installDt = readInstallDt();
			wInstallDt = HitUtils.getStoredInstallDt();
			try {
				clientId = readClientId();
			} catch (Throwable t) {
				clientId = "-1";
			}

		}

		public static TCUManager getInstance() {
			if (instance == null) {
				instance = new TCUManager();
			}

			return instance;
		}

		String generateClientId() {
			long l = new SecureRandom().nextLong();
			// A nextLong() % Long.MAX_VALUE result lies between -(MAX_VALUE-1) and MAX_VALUE-1,
			// and adding 1 shifts that range. A draw of 5 gives 6, printed as "6". A draw of -2
			// gives -1, which toHexString prints as "ffffffffffffffff".
			l = l % Long.MAX_VALUE + 1;

			String newId = Long.toHexString(l);
			if (!saveClientId(newId)) {
			}

			return newId;
		}

		/**
		 * Uses the current time as the install time. Returns -1 if it cannot be saved, so the next
		 * initialize tries again.
		 */
		long createInstallDt() {
			long ts = System.currentTimeMillis();
			if (!saveInstallDt(ts)) {
				return -1;
			}

			return ts;
		}

		/**
		 * Reads at most 128 bytes as the id. A missing, unreadable or empty file leads to a new id
		 * being generated and saved.
		 */
		String readClientId() {
			String id1 = null;
			try {
				FileInputStream is = context.openFileInput("tcClientId");
				byte ba[] = new byte[128];
				int len = 0;
				len = is.read(ba, 0, 128);
				// Bytes beyond the first read are only logged; the bytes already read are still
				// used as the id.
				if (is.available() > 0) {
					DebugLog.error("clientId file seems corrupted");
					is.close();
				}
				
				if (len <= 0) {
					DebugLog.error("clientId file seems empty");
					is.close();
				} else {
					id1 = new String(ba, 0, len);
					is.close();
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				DebugLog.error("Error reading clientId file");
			} catch (NumberFormatException e) {
				DebugLog.error("cliendId file doesn't have long value");
			}

			if (id1 == null) {
				id1 = generateClientId();
			}

			return id1;
		}

		long readInstallDt() {
			long ts = -1;
			DataInputStream dos = null;
			try {
				FileInputStream boas = context.openFileInput("appInstallDt");
				dos = new DataInputStream(boas);
				ts = dos.readLong();
				dos.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				CommonUtils.closeQuietly(dos);
				DebugLog.error("Error reading clientId file");
			}

			// A missing or unreadable file leaves -1 here, which creates a new timestamp. A stored
			// value of -1 is handled the same way.
			if (ts == -1) {
				ts = createInstallDt();
			}
			return ts;
		}

		public synchronized void dispatch() {
			if (context == null) {
				DebugLog.error("You should call setContext(Context) after getInstance()");
				return;
			}
			StatManager.getInstance().dispatch();
		}

		public String getClientId() {
			if (context == null) {
				DebugLog.error("You should call setContext(Context) after getInstance()");
				return "";
			}

			return clientId;
		}

		public long getInstallDt() {
			if (context == null) {
				DebugLog.error("You should call setContext(Context) after getInstance()");
				return -1;
			}

			return installDt;
		}
		
		public long getWInstallDt() {
			if (context == null) {
				DebugLog.error("You should call setContext(Context) after getInstance()");
				return -1;
			}

			return wInstallDt;
		}

		public synchronized void issueTCCKU(Activity activity) {
			if (context == null) {
				DebugLog.error("You should call setContext(Context) after getInstance()");
				return;
			}
			CkuManager.getInstance().start(activity);
		}

		public synchronized void issueTCCKU(Activity activity, Map extraParams) {
			if (context == null) {
				DebugLog.error("You should call setContext(Context) after getInstance()");
				return;
			}
			CkuManager.getInstance().startWithParams(activity, extraParams);
		}

		public synchronized void issueTCCKUFromNOTDE(Activity activity, String s) {
			if (context == null) {
				DebugLog.error("You should call setContext(Context) after getInstance()");
				return;
			}
			CkuManager.getInstance().startWithRid(activity, s);
		}

		public synchronized void issueTCCKUFromNOTDE(Activity activity, String s, Map extraParams) {
			if (context == null) {
				DebugLog.error("You should call setContext(Context) after getInstance()");
				return;
			}
			CkuManager.getInstance().startWithRidParams(activity, s, extraParams);
		}

		public synchronized void setContext(Context ctx) {
			// Null is rejected before the already-set check, so a null call never blocks a later
			// valid one.
			if (ctx == null) {
				DebugLog.error("Context cannot be null");
				return;
			}
			if (context != null) {
				return;
			}

			// Storing the application context rather than ctx keeps this singleton from holding on
			// to an Activity.
			context = ctx.getApplicationContext();
			initialize();
		}

		public synchronized void setDispatchPeriod(int days) {
			if (context == null) {
				DebugLog.error("You should call setContext(Context) after getInstance()");
				return;
			}
			StatManager.getInstance().setDispatchInterval(days);
		}

		public void setGIFTStateCallback(GIFTStateCallBack callback) {
			if (context == null) {
				DebugLog.error("You should call setContext(Context) after getInstance()");
				return;
			}
			CkuManager.getInstance().setCallback(callback);
		}

		public synchronized void trackEvent() {
			if (context == null) {
				DebugLog.error("You should call setContext(Context) after getInstance()");
				return;
			}
			StatManager.getInstance().trackEvent();
			StatManager.getInstance().dispatch();
		}

		/**
		 * Unlike the other track methods, no dispatch follows the crash report.
		 */
		public synchronized void trackException(String ex) {
			if (context == null) {
				DebugLog.error("You should call setContext(Context) after getInstance()");
				return;
			}
			StatManager.getInstance().reportCrash(ex);
		}

		public synchronized void trackGeneric(Map extraBody) {
			if (context == null) {
				DebugLog.error("You should call setContext(Context) after getInstance()");
				return;
			}
			StatManager.getInstance().trackInAppCollect(extraBody);
			StatManager.getInstance().dispatch();
		}

		public synchronized void trackMMIAP(Map extras) {

			if (context == null) {
				DebugLog.error("You should call setContext(Context) after getInstance()");
				return;
			}
			StatManager.getInstance().trackMmIapStat(extras);
			StatManager.getInstance().dispatch();
		}

		public synchronized void trackNOT2(Map extras) {
			if (context == null) {
				DebugLog.error("You should call setContext(Context) after getInstance()");
				return;
			}
			StatManager.getInstance().trackNot2AdsStat(extras);
			StatManager.getInstance().dispatch();
		}

		public synchronized void trackWeixinShare(Map extras) {
			if (context == null) {
				DebugLog.error("You should call setContext(Context) after getInstance()");
				return;
			}
			StatManager.getInstance().trackWeixinShare(extras);
			StatManager.getInstance().dispatch();
		}

		/**
		 * Supplied by the host app through setGIFTStateCallback, which hands it to CkuManager.
		 */
		public interface GIFTStateCallBack {
			/**
			 * callback notify GIFT show state
			 * @param bshow show state: true/false
			 */
			void onGIFTStateChange(boolean bshow);
			
			/**
			 * callback notify OPEN show state
			 * @param bshow show state: true/false
			 */
			void onOPENStateChange(boolean bshow);
		}

		/**
		 * AdIdCollector maps GIFT to AdCategory.GIFT, and maps both OPEN and EXIT to
		 * AdCategory.OPEN.
		 */
		public enum TC_GIFT_CATEGORY {
			GIFT, OPEN, EXIT
		}
	}
