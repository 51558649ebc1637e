/*
 * Keeps three things: a per-day notification state in the default shared preferences, a timestamp
 * in a data file, and a process-level file lock. A saved state counts only on the day it was
 * saved, so getNotificationState compares the saved date with today and otherwise returns
 * NOT_STATE_NONE. Some states saved through setNotificationState also record a timestamp and
 * release the lock held by the singleton. For that release to work, acquireLock must be called on
 * the getInstance object.
 */
package mobi.evnevik.android.fw.resource;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Calendar;

import mobi.evnevik.android.fw.DateHelper;

public class NotificationStateManager {
    private static NotificationStateManager instance;

    /**
     * Returned when no state was saved today.
     */
    public static final int NOT_STATE_NONE = -1;

    private NotificationStateManager() {

    }

    public static int getNotificationState(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getString("not_dt", "").equals(DateHelper.getToday(context)) ?
        		preferences.getInt("not_st", NOT_STATE_NONE) : NOT_STATE_NONE;
    }

    public static NotificationStateManager getInstance(){
    	if (instance == null) instance = new NotificationStateManager();
    	return instance;
    }

    /**
     * Synchronized on the class. It returns the result of commit, so false means the values were
     * not written, even though the timestamp and the lock release have already happened.
     */
    public static synchronized boolean setNotificationState(
            Context context, int notificationState) {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("not_st", notificationState);
        edit.putString("not_dt", DateHelper.getToday(context));
        DebugLog.info("CURR NOTSTATE: " + notificationState);
        // States 5, 6, 8 and 9 record a timestamp and release the lock, and 4 and 10 only release
        // it. Any other state changes only the preferences.
        switch (notificationState) {
        case 5:
        case 6:
        case 8:
        case 9:
            recordTimestamp();
            // falls through: these states also release the lock
        case 4:
        case 10:
        	NotificationStateManager.getInstance().releaseLock();
            break;
        default:
            break;
        }
        return edit.commit();
    }
    
    /**
     * Overwrites the first eight bytes of the data file with the current wall-clock time; failures
     * are only printed.
     */
    public static void recordTimestamp() {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(new File(HitUtils.dbtDir, "datastore.dbtf"), "");
            raf.writeLong(System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    
    public static boolean isFlagSet(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getBoolean("", false);
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
    
    /**
     * Reads the long at the start of the data file and checks that it is strictly after local
     * midnight; for example, 08:00 today returns true. Any read failure, such as a missing file,
     * returns false.
     */
    public static boolean isTimestampToday() {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(new File(HitUtils.dbtDir, "datastore.dbtf"), "");
            long timestamp = raf.readLong();
            Calendar today = Calendar.getInstance();
            today.setTimeInMillis(System.currentTimeMillis());
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            return timestamp > today.getTimeInMillis();
        } catch (Exception e) {
            return false;
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception e) {
                }
            }
        }
    }
    
    /**
     * The stream and the lock stay open together while the lock is held, because closing the
     * stream's channel would also drop the lock.
     */
    private FileOutputStream lockStream;
    private FileLock fileLock;

    private void closeLockStream() {
        if (lockStream != null) {
            try {
                lockStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            lockStream = null;
        }
    }
    
    /**
     * Creates the lock file and its directory if needed and closes any earlier stream, which drops
     * a lock held through it. It then tries a non-blocking lock and returns false when another
     * process holds it or anything throws. After a failed attempt the stream stays open until the
     * next acquire or release.
     */
    public boolean acquireLock() {
        boolean obtained = false;
        try {
            File file = new File(HitUtils.dbtDir, "datastore.dbtl");
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }

            if (!file.exists()) {
                file.createNewFile();
            }

            closeLockStream();
            lockStream = new FileOutputStream(file);
            FileChannel channel = lockStream.getChannel();
            fileLock = channel.tryLock();
            if (fileLock != null) {
                obtained = true;
                DebugLog.info("Get FILELOCK succeeds ：" + fileLock.toString() + file.getName());
            } else {
                DebugLog.info("Get FILELOCK fails ：" + file.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return obtained;
    }
    
    /**
     * With no lock held, this only closes a leftover stream.
     */
    public void releaseLock() {
        if (fileLock != null) {
            try {
                fileLock.release();
                DebugLog.info("Release FILELOCK");
            } catch (Exception e) {
                e.printStackTrace();
            }
            fileLock = null;
        }
        closeLockStream();
    }
}
