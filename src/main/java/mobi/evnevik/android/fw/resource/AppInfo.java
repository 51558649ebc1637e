/*
 * Reads the running app's launcher label and icon resource id from a Context through its
 * PackageManager. Only fromContext creates instances, since the constructor is private; it returns
 * null for a null context.
 */
package mobi.evnevik.android.fw.resource;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 应用程序info.
 */
public class AppInfo {
    public String label;
    public int icon;

    /**
     * Create a new AppInfo.
     */
    private AppInfo() {
    }

    /**
     * Retrieves app information from the context.
     * 
     * @param ctx
     *            A context, e.g. from getApplicationContext()
     * @return An <code>AppInfo</code> object initialized with information from the context.
     */
    public static AppInfo fromContext(Context ctx) {
        if (ctx == null) {
            return null;
        }

        // The object is created before the lookup so that the catch path still returns it, with
        // label null and icon 0.
        AppInfo appInfo = new AppInfo();
        try {
            PackageManager packageManager = ctx.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
            appInfo.icon = packageInfo.applicationInfo.icon;
            appInfo.label = packageManager.getApplicationLabel(packageInfo.applicationInfo)
                    .toString();
            return appInfo;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return appInfo;
    }
}
