/*
 * Shows an exit confirmation dialog, optionally with a grid of up to six ad items from
 * CkuManager's exit list, and reports exposure and click statistics through StatManager. onCreate
 * picks one of four layouts from two flags: whether ads are shown and whether hide mode is on. It
 * resolves view ids by name through IntResourceLookup and wires the buttons. loadAds must run
 * after setContentView because it looks up the grid inside the chosen layout. requestInfo (set in
 * loadAds) and language (set in onCreate) are read by buildRequestParams, so every stat call
 * carries the same request ids and language code. Every button click dismisses the dialog; ok and
 * hide are also forwarded to the exit listener as BUTTON_POSITIVE and BUTTON_NEUTRAL.
 */
package mobi.evnevik.android.fw;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.evnevik.android.fw.cku.CkuManager;
import mobi.evnevik.android.fw.stat.CommonUtils;
import mobi.evnevik.android.fw.stat.StatManager;
import mobi.evnevik.android.fw.download.notify.AdEvent;
import mobi.evnevik.android.fw.download.notify.AdCategory;
import mobi.evnevik.android.fw.download.notify.ChineseDownloadMessages;
import mobi.evnevik.android.fw.download.notify.EnglishDownloadMessages;
import mobi.evnevik.android.fw.resource.IntResourceLookup;
import mobi.evnevik.android.fw.resource.IntentHelper;
import mobi.evnevik.android.fw.resource.Language;
import mobi.evnevik.android.fw.resource.NotificationStateManager;
import mobi.evnevik.android.fw.resource.ProfileInfo;
import mobi.evnevik.android.fw.resource.model.AdItem;

/**
 * Exit Dialog
 */
public class DialogEx extends Dialog implements android.view.View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Resolved by name in onCreate; onClick compares the clicked view's id against these two to
	 * pick the listener's which-button value.
	 */
	private int okButtonId;
	private int hideButtonId;

	/**
	 * Holds the whole exit list, not just the six shown cells. onItemClick indexes it by grid
	 * position, which lines up because the grid rows are the first entries in the same order.
	 */
	private List items;

	private OnClickListener exitListener;

	private ProfileInfo requestInfo;
	/**
	 * Overwritten in onCreate from the notification flag, so this initial value never decides
	 * anything.
	 */
	private boolean showAd = true;
	/**
	 * Selects the layouts that contain a hide button; only the three-argument constructor sets it.
	 */
	private boolean hideMode = false;
	private Language language;

	public DialogEx(Context context) {
		super(context);
	}

	public DialogEx(Context context, int theme) {
		super(context, theme);
	}

	public DialogEx(Context context, int theme, boolean hideMode) {
		super(context, theme);
		this.hideMode = hideMode;
	}

	private void loadAds() {
		// Must be assigned before buildRequestParams, which reads its fields without a null check.
		requestInfo = ProfileInfo.fromProfiles();
		Map params = buildRequestParams();

		// req_type 2 is reported before the grid is bound; req_type 3 follows with the ids
		// actually placed in the grid.
		params.put("req_type", "2");
		StatManager.getInstance().trackExitStat(params);

		/* Bind data to grid */
		int drawableId = IntResourceLookup.getStaticInt(this.getContext(), "id", "dialog_ex_grid_item_image");
		int labelId = IntResourceLookup.getStaticInt(this.getContext(),
				"id", "dialog_ex_grid_item_text");
		int gridId = IntResourceLookup.getStaticInt(this.getContext(), "id", "dialog_ex_grid");
		int layoutId = IntResourceLookup.getStaticInt(this.getContext(), "layout", "dialog_ex_grid_item");
		List adItems = CkuManager.getInstance().getExitList();
		int itemSize = adItems.size();
		// Caps the grid at six cells; with nine exit items, six cells are built, adids lists six
		// ids and adids_num is "6".
		itemSize = itemSize >= 6 ? 6 : itemSize;

		this.items = new ArrayList(adItems);
		StringBuffer sb = new StringBuffer();
		int adsNum = 0;

		List data = new ArrayList();
		for (int i = 0; i < itemSize; i++) {
			AdItem item = (AdItem) adItems.get(i);
			// The adapter receives the md5 of the icon value as the image key, not a drawable, so
			// ImageSimpleAdapter must resolve that key itself.
			String iconFile = CommonUtils.md5(item.getIcon());
			Map itemData = new HashMap();
			itemData.put("imageItem", iconFile);
			itemData.put("textItem", item.getAppName());
			data.add(itemData);

			sb.append(item.getAdId()).append(',');
			adsNum++;
		}
		ImageSimpleAdapter adapter = new ImageSimpleAdapter(this.getContext(),
				data, layoutId, new String[] { "imageItem",
						"textItem" }, new int[] {
						drawableId, labelId });
		GridView grid = (GridView) findViewById(gridId);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);

		// Removes the trailing separator, turning "a,b," into "a,b".
		if (sb.charAt(sb.length() - 1) == ',') {
			sb.deleteCharAt(sb.length() - 1);
		}

		// A fresh map is built so the req_type 2 entry is not carried into this report.
		params = buildRequestParams();
		params.put("req_type", "3");
		params.put("adids", sb.toString());
		params.put("adids_num", String.valueOf(adsNum));
		StatManager.getInstance().trackExitStat(params);
	}

	private Map buildRequestParams() {
		// Only Language.CHINESE maps to "cn"; anything else, including a null language before
		// onCreate has run, maps to "en".
		String _l = language == Language.CHINESE ? "cn" : "en";
		Map params = new HashMap();
		params.put("rid_c", requestInfo.baseRid);
		params.put("rid_n", requestInfo.remoteRid);
		params.put("reqdt_c", requestInfo.baseReqDt);
		params.put("reqdt_n", requestInfo.remoteReqDt);
		params.put("_l", _l);
		return params;
	}

	@Override
	public void onClick(View v) {
		// The dialog is dismissed on every click, including cancel, which has no other handling.
		this.dismiss();
		if (v.getId() == this.okButtonId) {
			if (this.exitListener != null) {
				this.exitListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
			}
			// Returning here stops an ok click from also being checked against the hide id.
			return;
		}
		if (v.getId() == hideButtonId) {
			if (exitListener != null) {
				exitListener.onClick(this, DialogInterface.BUTTON_NEUTRAL);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Ads are allowed only while the notification flag is not set.
		showAd = (!NotificationStateManager.isFlagSet(getContext()));
		language = CkuManager.getInstance().isChinese() ? Language.CHINESE : Language.ENGLISH;

		int exitWithGridId = IntResourceLookup.getStaticInt(this.getContext(),
				"layout", "dialog_ex");
		int exitId = IntResourceLookup.getStaticInt(this.getContext(), "layout", "dialog_ex_simple");
		int hideDialogWithGridId = IntResourceLookup.getStaticInt(this.getContext(), "layout", "dialog_ex_with_hide");
		int hideDialogId = IntResourceLookup.getStaticInt(this.getContext(), "layout", "dialog_ex_simple_with_hide");
		this.okButtonId = IntResourceLookup.getStaticInt(this.getContext(),
				"id", "dialog_ex_btn_ok");
		hideButtonId = IntResourceLookup.getStaticInt(this.getContext(),
				"id", "dialog_ex_btn_hide");
		int cancelButtonId = IntResourceLookup.getStaticInt(this.getContext(),
				"id", "dialog_ex_btn_cancel");

		// Grid layouts are used only when there are exit items and ads are allowed; otherwise one
		// of the simple layouts is used, with hideMode choosing the variant in both cases.
		if (CkuManager.getInstance().hasExitItems() && showAd) {
			if (hideMode) {
				setContentView(hideDialogWithGridId);
			} else {
				setContentView(exitWithGridId);
			}
			loadAds();
		} else {
			if (hideMode) {
				setContentView(hideDialogId);
			} else {
				setContentView(exitId);
			}
		}

		// Ok and cancel are used without a null check, so all four layouts must define them; the
		// hide button exists only in the hide layouts and is checked.
		this.findViewById(this.okButtonId).setOnClickListener(this);
		this.findViewById(cancelButtonId).setOnClickListener(this);
		View v = this.findViewById(hideButtonId);
		if (v != null) {
			v.setOnClickListener(this);
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// items stays null when loadAds never ran, which happens when a simple layout was chosen.
		if (this.items == null) {
			return;
		}
		AdItem item = (AdItem) this.items.get(position);
		if (item == null) {
			return;
		}

		// Picks the language of the download-start message passed to IntentHelper.
		AdEvent event = (Language.CHINESE == language) ? new ChineseDownloadMessages() : new EnglishDownloadMessages();

		IntentHelper.handleAction(item.getOpenMode(),
				this.getContext(), AdCategory.EXIT, item.getAppName(),
				item.getPkg(), item.getAdId(), item.getUrl(), event.downloadStartMessage, language);

		// Each click sends one req_type 4 report carrying the single clicked ad id.
		Map params = buildRequestParams();
		params.put("adid", item.getAdId());
		params.put("req_type", "4");
		StatManager.getInstance().trackExitStat(params);
	}

	/**
	 * The listener receives this dialog and BUTTON_POSITIVE or BUTTON_NEUTRAL; cancel clicks never
	 * reach it.
	 */
	public void setOnExitButtonClickListener(OnClickListener listener) {
		this.exitListener = listener;
	}
}
