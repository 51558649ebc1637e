/*
 * Turns a download event into a stat map and sends it to the StatManager tracker for its ad
 * category. Request ids and dates come from ProfileInfo, the duration is in seconds, and the
 * language flag is "cn" only for Language.CHINESE.
 */
package mobi.evnevik.android.fw.download.notify;

import java.util.HashMap;
import java.util.Map;

import mobi.evnevik.android.fw.stat.StatManager;
import mobi.evnevik.android.fw.resource.Language;
import mobi.evnevik.android.fw.resource.ProfileInfo;

public class DownloadReporter {
	
	private static DownloadReporter instance;
	
	private DownloadReporter() {
		
	}
	
	public static DownloadReporter getInstance() {
		if (null == instance) {
			instance = new DownloadReporter();
		}
		return instance;
	}
	
	
	public  void reportDownloadEvent(AdCategory category, String adId,
			int complete, long duration, Language app_lang,
			ProfileInfo profileInfo) {

		String lang = (app_lang == Language.CHINESE) ? "cn"
				: "en";
		Map parms = new HashMap();
		
		// profileInfo must not be null; its fields are read without a check.
		parms.put("rid_c", profileInfo.baseRid);// rid
		parms.put("rid_n", profileInfo.remoteRid);
		
		parms.put("reqdt_c", profileInfo.baseReqDt);// date
		parms.put("reqdt_n", profileInfo.remoteReqDt);

		parms.put("t", String.valueOf(duration));// 持续时间
		parms.put("adid", adId);
		parms.put("_l", lang);
		
		// complete 100 selects the higher req_type and omits d_complete; other codes send the
		// lower req_type plus d_complete. A cancelled GIFT download sends req_type 5 with
		// d_complete -1. Categories not listed here track nothing.
		if (category == AdCategory.CKU) {
			if (complete != 100) {
				parms.put("req_type", "4");
				parms.put("d_complete", String.valueOf(complete));
			} else {
				parms.put("req_type", "5");
			}
			StatManager.getInstance().trackCkuStat(parms);
		} else if (category == AdCategory.GIFT
				|| category == AdCategory.OPEN
				|| category == AdCategory.EXIT) {
			if (complete != 100) {
				parms.put("req_type", "5");
				parms.put("d_complete",
						String.valueOf(complete));
			} else {
				parms.put("req_type", "6");
			}
			if (category == AdCategory.GIFT) {
				StatManager.getInstance().trackGiftStat(parms);
			} else if (category == AdCategory.OPEN) {
				StatManager.getInstance().trackOpenStat(parms);
			} else if (category == AdCategory.EXIT) {
				StatManager.getInstance().trackExitStat(parms);
			}
		}
	}
}
