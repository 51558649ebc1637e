/*
 * Collects the indexes of ad frames shown in a GIFTView and turns them into requests sent through
 * GIFTView.sendRequest: req_type 2 asks for ads, 3 reports the ad ids of the collected frames, and
 * 4 reports a click. requestAds clears the collected indexes, so a later reportAdIds covers only
 * the indexes added through addAdId after that request. Each request starts from the view's
 * buildRequestParams map and then adds its own keys.
 */
package mobi.evnevik.android.fw;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobi.evnevik.android.fw.download.notify.AdCategory;
import mobi.evnevik.android.fw.download.notify.AdEvent;
import mobi.evnevik.android.fw.download.notify.ChineseDownloadMessages;
import mobi.evnevik.android.fw.download.notify.EnglishDownloadMessages;
import mobi.evnevik.android.fw.resource.IntentHelper;
import mobi.evnevik.android.fw.resource.Language;
import mobi.evnevik.android.fw.resource.model.AdItem;

class AdIdCollector {

	final GIFTView view;

	/**
	 * Holds boxed Integer frame indexes, not ad ids; reportAdIds resolves each one to an AdItem
	 * through view.frames.
	 */
	private List adIds;

	AdIdCollector(GIFTView view) {
		this.view = view;
		adIds = new ArrayList();
	}

	void requestAds() {
		// Clearing here starts a new collection round, so the next report lists only the frames
		// added after this request.
		adIds.clear();
		Map params = view.buildRequestParams();
		params.put("req_type", "2");
		GIFTView.sendRequest(view.category, params);
	}

	void addAdId(int adIndex) {
		adIds.add(adIndex);
	}

	void reportAdIds() {
		StringBuffer buffer = new StringBuffer();
		int count = 0;
		for (Iterator it = adIds.iterator(); it.hasNext();) {
			int adIndex =  (Integer)(it.next());
			AdItem ad = (AdItem) view.frames.get(adIndex);
			// Frames that are missing or have an empty ad id are skipped and not counted, so
			// adids_num always equals the number of ids in adids.
			if (ad == null) {
				continue;
			}
			if (TextUtils.isEmpty(ad.getAdId())) {
				continue;
			}
			buffer.append(ad.getAdId()).append(',');
			count++;
		}

		// Removes the trailing comma: ids "a" and "b" build "a,b," and are sent as "a,b" with
		// adids_num "2". If nothing was collected, the request is still sent with an empty adids
		// and adids_num "0".
		if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) == ',') {
			buffer.deleteCharAt(buffer.length() - 1);
		}
		Map params = view.buildRequestParams();
		params.put("req_type", "3");
		params.put("adids", buffer.toString());
		params.put("adids_num", String.valueOf(count));
		GIFTView.sendRequest(view.category, params);
	}

	void clickAd(final int adIndex) {
		// The view is hidden before the lookup, so it closes even when no ad exists at the index.
		view.showGIFT(false);
		AdItem ad = (AdItem) view.frames.get(adIndex);
		if (ad == null) {
			return;
		}
		// Every language other than CHINESE gets the English download-start message.
		AdEvent messages = Language.CHINESE == view.language ? new ChineseDownloadMessages()
		: new EnglishDownloadMessages();
		// Only GIFT maps to AdCategory.GIFT; OPEN and EXIT both map to AdCategory.OPEN.
		AdCategory category = (view.category == TCUManager.TC_GIFT_CATEGORY.GIFT) ? AdCategory.GIFT
				: AdCategory.OPEN;
		IntentHelper.handleAction(ad.getOpenMode(), view.getContext(), category, 
				ad.getAppName(), ad.getPkg(), ad.getAdId(), ad.getUrl(), messages.downloadStartMessage, view.language);

		Map params1 = view.buildRequestParams();
		params1.put("adid", ad.getAdId());
		params1.put("req_type", "4");
		GIFTView.sendRequest(view.category, params1);
	}
}
