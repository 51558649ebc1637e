/*
 * Shows the outcome of one parsed CKU response on the main thread and reports how the user handled
 * it. When run, it sends a prompt report and bumps the action counters. Unless the notification
 * flag is set, it then shows a toast for stat "0" or builds an AlertDialog for stats "1" to "3".
 * The same object listens to the dialog's buttons and cancel, so every answer ends in
 * reportResult. For stat "3", the host activity is finished once the user answers.
 */
package mobi.evnevik.android.fw.cku;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import mobi.evnevik.android.fw.stat.StatManager;
import mobi.evnevik.android.fw.download.notify.AdCategory;
import mobi.evnevik.android.fw.download.notify.AdEvent;
import mobi.evnevik.android.fw.download.notify.ChineseDownloadMessages;
import mobi.evnevik.android.fw.download.notify.EnglishDownloadMessages;
import mobi.evnevik.android.fw.resource.DebugLog;
import mobi.evnevik.android.fw.resource.HitUtils;
import mobi.evnevik.android.fw.resource.IntentHelper;
import mobi.evnevik.android.fw.resource.Language;
import mobi.evnevik.android.fw.resource.NotificationStateManager;
import mobi.evnevik.android.fw.resource.model.AdDialogInfo;
import mobi.evnevik.android.fw.resource.model.RequestInfo;

public class CkuDialogTask implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, Runnable {
    /**
     * Set just before the dialog is shown; reportResult subtracts it from the current elapsed
     * realtime to get how long the dialog stayed up.
     */
    private long startTime;
    private Activity activity;
    private CkuResponse response;
    private AdEvent strings;

    public CkuDialogTask(final Activity activity, final CkuResponse ctrlResp) {
        this.activity = activity;
        this.response = ctrlResp;
        // Only the message texts follow the app language here; onClick takes its region from
        // CkuManager.isChinese instead.
        Language language = HitUtils.getAppLanguage(activity);
        if (Language.CHINESE == language) {
            strings = new ChineseDownloadMessages();
        } else {
            strings = new EnglishDownloadMessages();
        }
    }

    /**
     * Guards against finishing an activity that is absent or already closing.
     */
    private void dismissActivity() {
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }
    
    /**
     * Prompt report (req_type 2); "t" is the network interaction time copied from the parse task.
     * The ad id is added only when stat is not "0" and the response carries dialog data.
     */
    private void reportPrompt(String stat) {
        Map params = buildReportParams();
        params.put("req_type", "2");
        params.put("t", response.getInterTime());
        if (!"0".equals(stat) && response.getCku().getData() != null) {
            String adId = response.getCku().getData().getAdId();
            params.put("adid", adId);
            DebugLog.debug("CKU req_type=2, adid=" + adId);
        }
        StatManager.getInstance().trackCkuStat(params);
    }
    
    /**
     * Shared report fields: "_c" values come from this response and "_n" values from the locally
     * loaded data store. The "_n" values stay null until CkuManager has loaded that store.
     */
    private Map buildReportParams() {
        String rid_n = null;
        String reqdt_n = null;
        RequestInfo bdt = response.getBaseInfo();
        RequestInfo nbdt = CkuManager.getInstance().getRemoteBaseInfo();
        if (nbdt != null) {
            rid_n = nbdt.getRId();
            reqdt_n = nbdt.getAdReqDt();
        }
        String _l = CkuManager.getInstance().isChinese() ? "cn" : "en";

        Map params = new HashMap();
        params.put("rid_c", bdt.getRId());
        params.put("rid_n", rid_n);
        params.put("reqdt_c", bdt.getAdReqDt());
        params.put("reqdt_n", reqdt_n);
        params.put("_l", _l);
        return params;
    }

    private void reportResult(final String status) {
        final Map params = buildReportParams();
        params.put("req_type", "3");
        // Example: startTime 10000 and now 13500 gives t = "3500" ms.
        params.put("t", String.valueOf(SystemClock.elapsedRealtime() - startTime));
        params.put("u_stat", status);
        // Reached only from dialog callbacks, and the dialog is built only after its data was
        // read, so getData() is not null here.
        params.put("adid", response.getCku().getData().getAdId());
        StatManager.getInstance().trackCkuStat(params);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // "-2" marks a cancel, such as the back key, as opposed to a button press.
        String status = "-2";
        reportResult(status);

        // Stat "3" closes the host activity whichever way the dialog ends.
        if ("3".equals(response.getCku().getStat())) {
            dismissActivity();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button other than the two handled below is reported with an empty status.
        String status = "";

        // BUTTON2 is the negative (cancel) button and BUTTON1 the positive (submit) button,
        // matching the setNegativeButton and setPositiveButton calls in run.
        if (which == DialogInterface.BUTTON2) {
            status = "-1";
        } else if (which == DialogInterface.BUTTON1) {
            Language region;
            if (CkuManager.getInstance().isChinese()) {
                region = Language.CHINESE;
            } else {
                region = Language.ENGLISH;
            }
            AdDialogInfo info = response.getCku().getData();
            // Hands the ad's open mode, package, id and URL to IntentHelper, which decides how the
            // app is opened or downloaded; the start message is shown in the app's language.
            IntentHelper.handleAction(info.getOpenMode(), activity, AdCategory.CKU,
                    info.getAppName(), info.getPkg(), info.getAdId(), info.getUrl(), strings.downloadStartMessage, region);

            status = "1";
        }

        reportResult(status);

        if ("3".equals(response.getCku().getStat())) {
            dismissActivity();
        }
    }

    @Override
    public void run() {
        String stat = response.getCku().getStat();
        reportPrompt(stat);
        // Both counters are bumped with the flag true here, while CkuManager.sendRequest bumps
        // them with false when the request goes out.
        HitUtils.incrementActionCount(activity.getApplicationContext(), true);
        HitUtils.incrementDailyActionCount(activity.getApplicationContext(), true);
        // When this flag is set, nothing is shown at all, not even the up-to-date toast.
        boolean userChoseYes = NotificationStateManager.isFlagSet(activity.getApplicationContext());

        if (!userChoseYes) {
            // Stat "0" means no offer, so only a short up-to-date toast is shown.
            if ("0".equals(stat)) {
                if (activity != null) {
                    Toast.makeText(activity, strings.upToDateMessage, Toast.LENGTH_SHORT).show();
                }
            } else if (activity != null && !activity.isFinishing()
                    && ("1".equals(stat) || "2".equals(stat) || "3".equals(stat))) {
                final AdDialogInfo info = response.getCku().getData();

                AlertDialog dialog = new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_info).setTitle(
                        info.getBar()).setMessage(info.getSlogan()).setPositiveButton(info.getSubmitButton(), this)
                        .setNegativeButton(info.getCancelButton(), this).setOnCancelListener(this).create();
                // The timestamp is taken right before show() so that the reported time covers only
                // the visible dialog.
                startTime = SystemClock.elapsedRealtime();
                dialog.show();
            }
        }
    }

}
