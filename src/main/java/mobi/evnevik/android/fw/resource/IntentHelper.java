/*
 * Launches the actions an ad can ask for: starting an app download, or opening a URL, the Play
 * Store, WeChat or Google+. handleAction maps action codes to these helpers, and the WeChat and
 * Google+ codes run only for the CKU category. The WeChat path tries two launch intents, in an
 * order chosen by the installed version, and shows a toast if both fail. It then reports the
 * version, outcome and any error to StatManager and dispatches.
 */
package mobi.evnevik.android.fw.resource;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mobi.evnevik.android.fw.HolderService;
import mobi.evnevik.android.fw.download.notify.AdCategory;
import mobi.evnevik.android.fw.download.notify.DownloadNotification;
import mobi.evnevik.android.fw.download.notify.async.AsyncHitSender;
import mobi.evnevik.android.fw.stat.CommonUtils;
import mobi.evnevik.android.fw.stat.StatManager;

public class IntentHelper {

    /**
     * A URL no activity can handle is ignored silently. FLAG_ACTIVITY_NEW_TASK is added for
     * contexts that are not an Activity, because Android requires a new task to start an activity
     * from them.
     */
    public static void openUrl(Context context, String url) {
    	try {
    		Uri uri = Uri.parse(url);
    		Intent i = new Intent(Intent.ACTION_VIEW,
    				uri);
    		if (!(context instanceof Activity)) {
    			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		}
    		context.startActivity(i);
    	} catch (ActivityNotFoundException e) {
    	}
    }

    /**
     * Sends a browsable VIEW intent to the given package. Failures propagate to openWeChat, which
     * uses them to switch to the other launch intent.
     */
    private static void openWeChatBrowser(Context context, String url,
                                          String pkgName) {
        Intent i = new Intent();

        i.setPackage(pkgName);
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        i.setAction(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public static void openWeChat(Context context, String url, Language lang) {
        String packageName = "com.tencent.mm";
        // If WeChat is missing or its package info cannot be read, versionCode stays -1. That
        // selects the browser-first order below and is reported as it stands.
        String versionName = "-1";
        boolean hasIntentFailed = true;
        int versionCode = -1;
        if (CommonUtils.isAppInstalled(context, packageName)) {
        	PackageInfo pkg = HitUtils.getPackageInfoSafe(context, packageName);
        	if (pkg != null) {
        		versionCode = pkg.versionCode;
        		versionName = pkg.versionName;
        	}
        }
        Exception launchError = null;
        // Newer WeChat versions try the direct intent first, older ones the browser intent.
        if (versionCode >= 350) {
            try {
                launchWeChatIntent(context, url, packageName);
                hasIntentFailed = false;
            } catch (Exception e) {
                // Only the second failure is kept, wrapped, for the error report; the first one is
                // dropped.
                try {
                    openWeChatBrowser(context, url, packageName);
                    hasIntentFailed = false;
                } catch (Exception ex) {
                    launchError = new Exception(ex);
                }
            }
        } else {
            try {
                openWeChatBrowser(context, url, packageName);
                hasIntentFailed = false;
            } catch (Exception e) {
                try {
                    launchWeChatIntent(context, url, packageName);
                    hasIntentFailed = false;
                } catch (Exception ex) {
                    launchError = new Exception(ex);
                }
            }
        }
        String errorDesc = null;
        if (hasIntentFailed) {
            Toast.makeText(
            		context,
                    lang == Language.CHINESE ? "您的微信版本不支持该功能" : "The version of the wechat you installed doesn't support this functionality.", Toast.LENGTH_SHORT)
                    .show();


            if (launchError != null) {
                ExceptionTracker et = new ExceptionTracker(
                		context, new ArrayList<String>());
                errorDesc = et.describeException(Thread.currentThread().getName(), launchError);
                DebugLog.debug("MM Exception: " + errorDesc.toString());
            }
        }
        // The stats carry the version name, version code, a failure flag of 1 or 0, and the error
        // text, which is null on success. They are tracked and dispatched on both outcomes.
        Map<String, String> params = new HashMap<String, String>();
        params.put("",  versionName);
        params.put("", String.valueOf(versionCode));
        params.put("", hasIntentFailed ? "1" : "0");
        params.put("", errorDesc);
        StatManager.getInstance().trackInTcuCollect(params);
        StatManager.getInstance().dispatch();
    }

    public static void downloadApp(final Context context, AdCategory category,
			final String appName, String pkg, String adId, String url, String startMessage, Language lang) {
    	HolderService.start(context);
        // The download goes through AsyncHitSender when HitUtils reports SDK support, otherwise
        // through DownloadNotification; both receive the same app details.
        if (HitUtils.isSdkSupported()) {
        	AsyncHitSender hSender = new AsyncHitSender(context, url, category, lang);
        	hSender.setInfo(appName, pkg, adId);
        	hSender.start();
        } else {
    		DownloadNotification down = new DownloadNotification(context, url, category, lang);
            down.setInfo(appName, pkg, adId);
            down.startDownload();
        }
        // The toast text is the app name directly followed by startMessage; String.valueOf turns a
        // null name into the text null.
        String toast = new StringBuilder(String.valueOf(appName)).append(startMessage).toString();
        Toast.makeText(context.getApplicationContext(), toast,
                Toast.LENGTH_LONG).show();
    }

    public static void handleAction(String action, Context context,
                                    AdCategory category, String appName, String pkg,
                                    String adId, String url, String startMessage,
                                    Language lang) {
        // Empty or unknown action codes do nothing, and codes 4 and 5 are also ignored outside the
        // CKU category.
        if (!TextUtils.isEmpty(action)) {
            if ("1".equals(action)) {
                downloadApp(context, category, appName, pkg, adId, url, startMessage,
                        lang);
            } else if ("2"
                    .equals(action)) {
                openUrl(context, url);
            } else if ("3"
                    .equals(action)) {
                openMarket(context, url);
            } else if ("4"
                    .equals(action)) {
                if (category == AdCategory.CKU) {
                    openWeChat(context, url, lang);
                }
            } else if ("5"
                    .equals(action)) {
                if (category == AdCategory.CKU) {
                    openGooglePlus(context, url);
                }
            }
        }
    }

    /**
     * Opens the URL only when the Play Store package is installed, and pins the intent to that
     * package so no other store handles it.
     */
    public static void openMarket(Context context, String url) {
        if (CommonUtils.isAppInstalled(context, "com.android.vending")) {
        	Uri uri = Uri.parse(url);
        	Intent i = new Intent(Intent.ACTION_VIEW,
        			uri);
            i.setPackage("com.android.vending");
            if (!(context instanceof Activity)) {
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(i);
        }
    }
    
    /**
     * Builds an action intent from the URL string and starts it in a new task; exceptions
     * propagate to openWeChat's fallback.
     */
    private static void launchWeChatIntent(Context activity, String uri, String packageName) {
        Intent wxIntent = new Intent(uri);
        wxIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        wxIntent.setClassName("com.tencent.mm", new String(new byte[] {}));
        wxIntent.putExtra(new String(new byte[] {}), true);
        activity.startActivity(wxIntent);
    }
    
    /**
     * Tries the Google+ gateway activity with the URL as an extra. Any failure, such as the app
     * being absent, falls back to opening the URL appended to the Google+ web address in a
     * browser.
     */
    public static void openGooglePlus(Context ctx, String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setClassName("com.google.android.apps.plus",
                    "com.google.android.apps.plus.phone.UrlGatewayActivity");
            if (!(ctx instanceof Activity)) {
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            i.putExtra("customAppUri", url);
            ctx.startActivity(i);
        } catch (Exception e) {
            openUrl(ctx, "https://plus.google.com/" + url);
        }
    }
}
