package mobi.evnevik.android.fw;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import mobi.evnevik.android.fw.resource.HitUtils;

public class DateHelper {
	
	 /**
	 * @return install days from now
	 * 
	 */
	public static int getDaysSinceInstall() {
		final long installDt = TCUManager.getInstance().getInstallDt();
		// The count is 1-based, so an install under 24 hours ago gives 1.
		return daysSince(installDt) + 1;
	}

	static String formatDate(long ts) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(ts));
	}

	/**
	 * @return if now is a day later than lastEventDt
	 * @see DateHelper#saveLastEventDt(Context)
	 */
	public static synchronized boolean isDayChanged(Context context) {
		String lastEventDt = readLastEventDt(context);
		String today = getToday(context);
		return !lastEventDt.equals(today);
	}
	
	 /**
	 * @return weixin install days from now
	 * 
	 */
	public static int getDaysSinceWInstall() {
		final long installDt = TCUManager.getInstance().getWInstallDt();
		return daysSince(installDt) + 1;
	}

	
	private static int daysSince(final long ts) {
		// Counts whole 24-hour periods and truncates the remainder, not calendar days. For
		// example, 36 hours gives 1.
		return (int) ((System.currentTimeMillis() - ts) / (24 * 60 * 60 * 1000));
	}

	/**
	 * Save current date to /internal/lastEventDt file
	 * 
	 * @see DateHelper#isDayChanged(Context)
	 */
	public static synchronized void saveLastEventDt(Context c) {
		// Write errors are ignored, so isDayChanged keeps returning true.
		FileOutputStream fos;
		DataOutputStream dos;
		try {
			fos = c.openFileOutput("lastEventDt", Context.MODE_PRIVATE);
			dos = new DataOutputStream(fos);
			dos.writeUTF(getToday(c));
			dos.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Milliseconds since local midnight. For example, 09:30 gives 34,200,000.
	 */
	private static long millisOfDay(long in) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(in);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long old = cal.getTimeInMillis();
		return in - old;
	}

	/**
	 * Days are counted from the install time of day, so before that time the previous date is used.
	 */
	public static String getToday(Context c) {
		long now = System.currentTimeMillis();
		long miDays = millisOfDay(now);
		long miInstall = millisOfDay(TCUManager.getInstance().getInstallDt());
		// With an install at 10:00 and the time now 08:00, the previous date is returned.
		if (miDays < miInstall) {
			now -= 24L * 60L * 60L * 1000L;
		}
		return formatDate(now);
	}

	/**
	 * Connectivity check
	 */
	public static boolean isOnline(Context context) {
		return HitUtils.isNetworkAvailable(context);
	}

	/**
	 * Read lastEventDt from /internal/lastEventDt file
	 * 
	 * @return date stored in the file or default value(-1) if file not found
	 * @see DateHelper#saveLastEventDt(Context)
	 */
	private static String readLastEventDt(Context context) {
		String ts = "-1";
		FileInputStream fis;
		DataInputStream dos;
		try {
			fis = context.openFileInput("lastEventDt");
			dos = new DataInputStream(fis);
			ts = dos.readUTF();
			dos.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}

		return ts;
	}

}
