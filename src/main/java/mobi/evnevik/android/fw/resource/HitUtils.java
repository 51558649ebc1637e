/*
 * Gathers request parameters for hits and keeps small pieces of state on the device. The fill
 * methods write app, device and per-hit-type fields into a caller's String map, which
 * buildQueryString can then join into a query string. fillByHitType chooses among them by the
 * map's "hitType" value. Counters live in the default SharedPreferences and the earliest install
 * time lives in a file under rootDir. Data-store files move between app-private storage and dbtDir
 * through copyFile. The directory paths are computed once, when the class loads.
 */
package mobi.evnevik.android.fw.resource;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mobi.evnevik.android.fw.DateHelper;
import mobi.evnevik.android.fw.TCUManager;
import mobi.evnevik.android.fw.stat.CommonUtils;
import mobi.evnevik.android.fw.not.NotDetailResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;

public class HitUtils {
    /**
     * Resolved from external storage when the class loads; the backup directory and the
     * install-time file both sit below it.
     */
    public static final String rootDir = Environment.getExternalStorageDirectory().getPath() + "/EvneVik";
    public static final String dbtDir = rootDir + "/dbt";
    public static final String imsDir = rootDir + "/ims";

    /**
     * Returns the stored "cku_action" count, and when increment is true it writes count+1. The new
     * value is returned only if commit succeeds: stored 3 becomes 4 and returns 4, but a failed
     * commit returns 3. A missing key reads as 1, and a null context returns 1 without touching
     * preferences.
     */
    public static int incrementActionCount(Context context, boolean increment) {
        int ckuActionCount = 1;
        if (context != null) {
            SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
            ckuActionCount = spf.getInt("cku_action", 1);
            if (increment) {
                SharedPreferences.Editor editor = spf.edit();
                editor.putInt("cku_action", (1 + ckuActionCount));
                if (editor.commit())
                    ckuActionCount++;
            }
        }
        return ckuActionCount;
    }

    /**
     * Captures printStackTrace output in memory and decodes it with the platform default charset.
     */
    public static String stackTraceToString(Throwable tr) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        tr.printStackTrace(ps);
        ps.flush();
        return new String(baos.toByteArray());
    }

    /**
     * Only values go through HitEncoder.urlEncode; keys are used as they are, and a null key
     * becomes "null". Pairs follow the map's iteration order, and an empty map gives "".
     */
    public static String buildQueryString(Map<String, String> paramMap) {
        List<String> arrayList = new ArrayList(paramMap.size());
        for (Map.Entry<String, String> entry : paramMap.entrySet()) {
            arrayList.add(new StringBuilder(String.valueOf(entry.getKey())).append("=")
                    .append(HitEncoder.urlEncode(entry.getValue())).toString());
        }
        return TextUtils.join("&", arrayList);
    }

    /**
     * The string resource EVNEVIK_APP_LANG_DEF is looked up by name. "cn" maps to Chinese and "en"
     * to English. Anything else, including a missing resource turned into "-1", falls back to the
     * device locale, where only simplified Chinese yields Chinese.
     */
    public static Language getAppLanguage(Context context) {
        int langId = IntResourceLookup.getStaticInt(context, "string",
                "EVNEVIK_APP_LANG_DEF");
        String lang = null;
        if (langId == -1) {
            lang = "-1";
        } else {
            lang = context.getString(langId);
        }

        if (lang.equals("cn")) {
            return Language.CHINESE;
        } else if (lang.equals("en")) {
            return Language.ENGLISH;
        } else {
            if (Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE))
                return Language.CHINESE;
            else
                return Language.ENGLISH;
        }
    }

    /**
     * Chooses one of four files in app-private storage: Chinese or other language, and runtime
     * ".dbt" or ".dbtt". It reads every byte, runs them through CommonUtils.decode and parses the
     * result as UTF-8 text. Any failure, including a missing file, prints the stack trace and
     * returns null. The stream is closed in finally on every path.
     */
    public static NotDetailResponse loadDataStore(Context context, boolean isRuntime,
            Language language) {
        String fileName = null;
        if (language == Language.CHINESE) {
            if (isRuntime)
                fileName = "datastore.dbt";
            else
                fileName = "datastore.dbtt";
        } else {
            if (isRuntime)
                fileName = "datastore_e.dbt";
            else
                fileName = "datastore_e.dbtt";
        }
        File file = context.getFileStreamPath(fileName);
        InputStream inputStream = null;

        try {
            inputStream = new FileInputStream(file);
            byte[] resp = CommonUtils.readAll(inputStream);
            resp = CommonUtils.decode(resp);
            NotDetailResponse detailResp = NotDetailResponse.parse(new String(resp, "UTF-8"));
            return detailResp;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
        return null;
    }

    /**
     * Overwrites these keys in the caller's map. If the package lookup fails, appname falls back
     * to the package name, appvn stays null and appvc becomes "-1". It also adds the client id,
     * install time and day counts from TCUManager and DateHelper.
     */
    public static void fillAppInfo(Context _context, Map<String, String> paramMap) {
        int appVersionCode = -1;
        String appName = null;
        String appVersionName = null;
        String packageName = null;
        String cId = null;

        PackageManager packageManager = _context.getPackageManager();

        String appPkgName = _context.getPackageName();
        appName = appPkgName;
        packageName = appPkgName;
        cId = CommonUtils.getCId(_context);

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(_context.getPackageName(), 0);
            if (packageInfo != null) {
                appName = packageManager.getApplicationLabel(packageInfo.applicationInfo)
                        .toString();
                appVersionName = packageInfo.versionName;
                appVersionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Printed only while DebugLog is enabled.
            DebugLog.error("Error retrieving package info: appName set to " + appName);
        }

        paramMap.put("appname", appName);
        paramMap.put("appvn", appVersionName);
        paramMap.put("appvc", String.valueOf(appVersionCode));
        paramMap.put("pkg", packageName);
        paramMap.put("c_id", cId);

        paramMap.put("clientid", TCUManager.getInstance().getClientId());
        paramMap.put("install_dt", String.valueOf(TCUManager.getInstance().getInstallDt()));
        paramMap.put("period", String.valueOf(DateHelper.getDaysSinceInstall()));
        paramMap.put("wperiod", String.valueOf(DateHelper.getDaysSinceWInstall()));
        paramMap.put("wiv", "2.32");

    }

    /**
     * Keeps any value the caller already set; a key mapped to null still counts as present.
     */
    public static void putIfAbsent(Map<String, String> paramMap, String key,
            String value) {
        if (!paramMap.containsKey(key))
            paramMap.put(key, value);
    }

    /**
     * Does nothing unless debugEnabled is true. Otherwise it builds one info log: each header on
     * its own line, then the request line, then the entity body when there is one. The body is
     * read with a single read into a buffer sized by available(). If available() reports 0, no
     * body is added.
     */
    public static void logRequest(boolean debugEnabled,
            HttpEntityEnclosingRequest request) {
        if (debugEnabled) {
            StringBuffer stringBuffer = new StringBuffer();
            Header[] headers = request.getAllHeaders();
            int n = 0;
            // Appends headers until n reaches headers.length, then adds the request line and body
            // and breaks; with no headers it goes straight to the request line.
            while (true) {
                if (n >= headers.length) {
                    stringBuffer.append(request.getRequestLine().toString()).append(
                            "\n");
                    if (request.getEntity() != null) {
                        try {
                            InputStream inputStream = request.getEntity()
                                    .getContent();
                            if (inputStream != null) {
                                int i = inputStream.available();
                                if (i > 0) {
                                    byte[] bytes = new byte[i];
                                    inputStream.read(bytes);
                                    stringBuffer.append("POST:\n");
                                    stringBuffer.append(new String(bytes)).append("\n");
                                }
                            }
                        } catch (IOException e) {
                            DebugLog.warning("Error Writing hit to log...");
                        }
                    }
                    break;
                }
                stringBuffer.append(headers[n].toString()).append("\n");
                n++;
            }
            DebugLog.info(stringBuffer.toString());
        }
    }

    public static boolean isExternalStorageMounted() {
        return (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
    }

    /**
     * Copies only the runtime ".dbt" file for the language from getFilesDir into dbtDir, creating
     * dbtDir first; restoreDataStore copies in the other direction.
     */
    public static boolean backupDataStore(Context context, Language language) {
        String fileName = null;
        if (language == Language.CHINESE) {
            fileName = "datastore.dbt";
        } else {
            fileName = "datastore_e.dbt";
        }

        File datastore = new File(context.getFilesDir(), fileName);
        File backupDir = new File(dbtDir);
        if (!backupDir.exists()) {
            backupDir.mkdirs();
        }
        File backupFile = new File(backupDir, fileName);

        return copyFile(datastore, backupFile);
    }

    /**
     * Returns true only when external storage is mounted, both files are non-null, and the whole
     * source was copied in 1024-byte chunks and flushed. An existing destination is deleted first
     * only when the source exists. A missing source makes FileInputStream throw, which is printed
     * and gives false. Errors while closing are printed but leave the result unchanged.
     */
    private static boolean copyFile(File src, File dst) {
        FileInputStream inChannel = null;
        FileOutputStream outChannel = null;
        boolean result = false;
        if (isExternalStorageMounted() && src != null && dst != null) {
            if (src.exists() && dst.exists()) {
                dst.delete();
            }

            try {
                inChannel = new FileInputStream(src);
                outChannel = new FileOutputStream(dst);
                int flag = -1;
                byte[] buffer = new byte[1024];
                while ((flag = inChannel.read(buffer)) != -1) {
                    outChannel.write(buffer, 0, flag);
                }
                outChannel.flush();
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (outChannel != null) {
                        outChannel.close();
                    }
                    if (inChannel != null) {
                        inChannel.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    private static boolean fileExists(String filePath) {
        return (new File(filePath)).exists();
    }

    /**
     * Keeps a per-day counter keyed by the date string from DateHelper.getToday. When the stored
     * "cku_d" differs, it saves the new date and resets the count to 1. Example: yesterday's count
     * was 5, and today's first call with increment writes the date and 1, then writes 2 and
     * returns 2. A later call that day without increment returns 2.
     */
    public static int incrementDailyActionCount(Context context, boolean increment) {
        int cku_daction = 1;
        if (context != null) {
            SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = null;
            String dt = DateHelper.getToday(context);
            String cku_d = spf.getString("cku_d", "");
            if (dt.equals(cku_d)) {
                cku_daction = spf.getInt("cku_daction", 1);
            } else {
                editor = spf.edit();
                editor.putString("cku_d", dt);
                editor.putInt("cku_daction", cku_daction);
                editor.commit();
            }
            if (increment) {
                editor = spf.edit();
                editor.putInt("cku_daction", (1 + cku_daction));
                if (editor.commit())
                    cku_daction++;
            }
        }
        return cku_daction;
    }

    /**
     * Keeps the earliest known install time as one long in rootDir/wdt2. If the file exists and
     * TCUManager's value is not -1 and is smaller, that value is written and returned; otherwise
     * the stored value is returned. Example: file 2000 and manager 1500 returns 1500 and rewrites
     * the file, while manager -1 returns 2000. With no file, it creates the parent and writes the
     * manager's value, returning -1 if that write fails.
     */
    public static long getStoredInstallDt() {
        long installDt = TCUManager.getInstance().getInstallDt();
        File winstallDtFile = new File(rootDir, "wdt2");
        if (winstallDtFile.exists()) {
            DataInputStream inputStream = null;
            long wDt = -1;
            try {
                inputStream = new DataInputStream(new FileInputStream(winstallDtFile));
                wDt = inputStream.readLong();
                inputStream.close();

                if ((installDt < wDt) && (installDt != -1)) {
                    DataOutputStream outputStream = null;
                    outputStream = new DataOutputStream(new FileOutputStream(winstallDtFile));
                    outputStream.writeLong(installDt);
                    outputStream.close();
                    return installDt;
                } else {
                    return wDt;
                }
            } catch (Exception e) {
                CommonUtils.closeQuietly(inputStream);
                // -1 if the stored value could not be read, otherwise the stored value
                return wDt;
            }
        } else {
            File parent = winstallDtFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }

            try {
                DataOutputStream outputStream = null;
                outputStream = new DataOutputStream(new FileOutputStream(winstallDtFile));
                outputStream.writeLong(installDt);
                outputStream.close();
            } catch (Exception e) {
                return -1;
            }
        }
        return installDt;
    }

    /**
     * Returns null for a null context, an empty package name or a package the manager cannot find.
     */
    public static PackageInfo getPackageInfoSafe(Context context, String packageName) {

        PackageInfo packageInfo = null;
        if (context != null && !TextUtils.isEmpty(packageName)) {
            try {
                packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {

            }
        }
        return packageInfo;
    }

    /**
     * A null map gives null rather than an exception.
     */
    public static String getHitType(Map<String, String> hit) {
        return hit == null ? null : hit.get("hitType");
    }

    /**
     * Adds telephony identifiers, build fields, locale and screen data. The resolution is
     * "width,height", so 1080 by 1920 pixels gives "1080,1920".
     */
    public static void fillDeviceInfo(Context _context, Map<String, String> paramMap) {
        TelephonyManager manager = (TelephonyManager) _context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String imei = manager.getDeviceId();
        String imsi = manager.getSubscriberId();
        String opcode = manager.getSimOperator();

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) _context
                .getSystemService(Context.WINDOW_SERVICE);

        windowManager.getDefaultDisplay().getMetrics(metrics);
        String res = new StringBuilder().append(metrics.widthPixels).append(",")
                .append(metrics.heightPixels).toString();

        paramMap.put("imei", imei);
        paramMap.put("brand", Build.BRAND);
        paramMap.put("model", Build.MODEL);
        paramMap.put("sdkv", String.valueOf(Build.VERSION.SDK_INT));
        paramMap.put("rel", Build.VERSION.RELEASE);
        paramMap.put("lang", Locale.getDefault().toString());
        paramMap.put("imsi", imsi);
        paramMap.put("opcode", opcode);
        paramMap.put("sr", res);
        paramMap.put("dpi", String.valueOf(metrics.densityDpi));
    }

    /**
     * True only for an active network that reports itself connected; a null context gives false.
     */
    public static boolean isNetworkAvailable(Context _context) {
        if (_context == null) {
            return false;
        }

        ConnectivityManager connectivity = (ConnectivityManager) _context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = connectivity.getActiveNetworkInfo();

        if (info != null && info.isConnected()) {
            return true;
        }
        DebugLog.verbose("...no network connectivity");
        return false;
    }

    /**
     * Copies the backup in dbtDir back into getFilesDir, creating that directory if it is missing;
     * the file name matches backupDataStore.
     */
    public static boolean restoreDataStore(Context context, Language language) {
        String fileName = null;
        if (language == Language.CHINESE) {
            fileName = "datastore.dbt";
        } else {
            fileName = "datastore_e.dbt";
        }

        File dbtFile = new File(dbtDir, fileName);
        File datastore = context.getFilesDir();
        if (!datastore.exists()) {
            datastore.mkdirs();
        }
        File backupFile = new File(datastore, fileName);
        return copyFile(dbtFile, backupFile);
    }

    /**
     * "app" blanks the app-list fields and "event" adds the package-scan fields. "cku" and
     * "not_ads" add the package-scan fields plus the two-app fields, and "weixin_share" adds only
     * the two-app fields. Any other type leaves the map unchanged.
     */
    public static void fillByHitType(Context context, Map<String, String> hit) {
        String type = getHitType(hit);
        if (type.equals("app")) {
            fillEmptyAppInfo(context, hit);
        } else if (type.equals("event")) {
            fillPackageInfo(context, hit);
        } else if (type.equals("cku")) {
            fillCkuInfo(context, hit);
        } else if (type.equals("not_ads")) {
            fillNotAdsInfo(context, hit);
        } else if (type.equals("weixin_share")) {
            fillSocialAppInfo(context, hit);
        }
    }

    /**
     * GINGERBREAD is API level 9.
     */
    public static boolean isSdkSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * For two fixed package names it writes "1" or "0" flags. When a package is installed and its
     * PackageInfo is found, it also adds that package's version name and version code.
     */
    private static void fillSocialAppInfo(Context context, Map<String, String> paramMap) {
        if(context == null || paramMap == null) {
            return;
        }
        boolean tmm = CommonUtils.isAppInstalled(context, "com.tencent.mm");
        boolean tgpl = CommonUtils.isAppInstalled(context, "com.google.android.apps.plus");
        paramMap.put("tmm", tmm ? "1" :"0");
        paramMap.put("tgpl",  tgpl ? "1" :"0");
        if(tmm) {
            PackageInfo packageInfo = getPackageInfoSafe(context, "com.tencent.mm");
            if(packageInfo != null) {
                paramMap.put("tmmvn", packageInfo.versionName);
                paramMap.put("tmmvc", String.valueOf(packageInfo.versionCode));
            }
            
        }
        if(tgpl) {
            PackageInfo packageInfo = getPackageInfoSafe(context, "com.google.android.apps.plus");
            if(packageInfo != null) {
                paramMap.put("tgplvn", packageInfo.versionName);
                paramMap.put("tgplvc", String.valueOf(packageInfo.versionCode));
            }
        }
    }
    
    /**
     * Checks only two fixed file paths; either one existing gives true.
     */
    private static boolean isDeviceRooted() {
        boolean first = fileExists("/system/bin/su");
        boolean second = fileExists("/system/xbin/su");
        return (first || second) ? true : false;
    }

    private static void fillCkuInfo(Context _context, Map<String, String> paramMap) {
        fillPackageInfo(_context, paramMap);
        fillSocialAppInfo(_context, paramMap);
    }
    
    private static void fillNotAdsInfo(Context _context, Map<String, String> paramMap) {
        fillPackageInfo(_context, paramMap);
        fillSocialAppInfo(_context, paramMap);
    }

    /**
     * Scans the installed-package list once. It sets flags for four fixed package names and counts
     * packages whose installer is "com.android.vending". The flags go into the map as "1" or "0",
     * and the count goes in as a decimal string.
     */
    private static void fillPackageInfo(Context _context, Map<String, String> paramMap) {
        boolean hasGsf = false;
        boolean hasVending = false;
        boolean hasVendingUpdater = false;
        boolean hasGPService = false;
        int vendingImported = 0;

        boolean isAtLeastEclair = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
        // The elapsed milliseconds for the list call and for the whole loop are logged only while
        // DebugLog is enabled.
        long start = SystemClock.elapsedRealtime();
        List<PackageInfo> packages = _context.getPackageManager().getInstalledPackages(0);
        long del = SystemClock.elapsedRealtime() - start;
        for (int i = 0; i < packages.size(); i++) {
            String packageName = packages.get(i).packageName;
            if ("com.google.android.gsf".equals(packageName)) {
                hasGsf = true;
            }
            if ("com.android.vending".equals(packageName)) {
                hasVending = true;
            }
            if ("com.android.vending.updater".equals(packageName)) {
                hasVendingUpdater = true;
            }
            if ("com.google.android.gms".equals(packageName)) {
                hasGPService = true;
            }
            // getInstallerPackageName exists from API level 5, so the short-circuit keeps it from
            // being called on older releases.
            if (isAtLeastEclair
                    && "com.android.vending".equals(_context.getPackageManager()
                            .getInstallerPackageName(packageName))) {
                vendingImported++;
            }
        }
        long del2 = SystemClock.elapsedRealtime() - start;
        DebugLog.debug("Period for Geting All Pkgs: " + del);
        DebugLog.debug("Period for Geting All Pkgs and loop: " + del2);

        paramMap.put("troot", isDeviceRooted() ? "1" : "0");
        paramMap.put("tgsf", String.valueOf(hasGsf ? 1 : 0));
        paramMap.put("tgp", String.valueOf(hasVending ? 1 : 0));
        paramMap.put("tgpu", String.valueOf(hasVendingUpdater ? 1 : 0));
        paramMap.put("tgpser", String.valueOf(hasGPService ? 1 : 0));
        paramMap.put("tivg", String.valueOf(vendingImported));
    }

    /**
     * "app" hits send zeroed app-list fields instead of scanning packages.
     */
    private static void fillEmptyAppInfo(Context _context, Map<String, String> paramMap) {
        paramMap.put("appnums", "0");
        paramMap.put("apps", "");
        paramMap.put("packages", "");
    }
}
