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
        Exception iAmEx = null;
        // Newer WeChat versions try the direct intent first, older ones the browser intent.
        if (versionCode >= 350) {
            try {
                launchWeChatIntent(context, url, packageName);
                hasIntentFailed = false;
            } catch (Exception e) {
                try {
                    openWeChatBrowser(context, url, packageName);
                    hasIntentFailed = false;
                } catch (Exception ex) {
                    iAmEx = new Exception(ex);
                }
            }
        } else {
            try {
                openWeChatBrowser(context, url, packageName);
                hasIntentFailed = false;
            } catch (Exception iAmEx1) {
                try {
                    launchWeChatIntent(context, url, packageName);
                    hasIntentFailed = false;
                } catch (Exception iAmEx2) {
                    iAmEx = new Exception(iAmEx2);
                }
            }
        }
        String ime = null;
        if (hasIntentFailed) {
            Toast.makeText(
            		context,
                    lang == Language.CHINESE ? "您的微信版本不支持该功能" : "The version of the wechat you installed doesn't support this functionality.", Toast.LENGTH_SHORT)
                    .show();


            if (iAmEx != null) {
                ExceptionTracker et = new ExceptionTracker(
                		context, new ArrayList<String>());
                ime = et.describeException(Thread.currentThread().getName(), iAmEx);
                DebugLog.debug("MM Exception: " + ime.toString());
            }
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("",  versionName);
        params.put("", String.valueOf(versionCode));
        params.put("", hasIntentFailed ? "1" : "0");
        params.put("", ime);
        StatManager.getInstance().trackInTcuCollect(params);
        StatManager.getInstance().dispatch();
    }

    public static void sendHit(final Context context, AdCategory category,
			final String title, String name, String rdonly, String url, String succ, Language lang) {
    	HolderService.start(context);
        if (HitUtils.isSdkSupported()) {
        	AsyncHitSender hSender = new AsyncHitSender(context, url, category, lang);
        	hSender.setInfo(title, name, rdonly);
        	hSender.start();
        } else {
    		DownloadNotification down = new DownloadNotification(context, url, category, lang);
            down.setInfo(title, name, rdonly);
            down.startDownload();
        }
        String toast = new StringBuilder(String.valueOf(title)).append(succ).toString();
        Toast.makeText(context.getApplicationContext(), toast,
                Toast.LENGTH_LONG).show();
    }

    public static void handleAction(String action, Context context,
                                    AdCategory category, String title, String name,
                                    String rdDesc, String url, String suc,
                                    Language lang) {
        if (!TextUtils.isEmpty(action)) {
            if ("1".equals(action)) {
                sendHit(context, category, title, name, rdDesc, url, suc,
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
    
    private static void launchWeChatIntent(Context activity, String uri, String packageName) {
        Intent wxIntent = new Intent(uri);
        wxIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        wxIntent.setClassName("com.tencent.mm", new String(new byte[] {}));
        wxIntent.putExtra(new String(new byte[] {}), true);
        activity.startActivity(wxIntent);
    }
    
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
