/*
 * Holds the texts and target of an ad dialog, read from nine JSON keys whose names differ from the
 * fields, such as submitbtn for submitButton and openmode for openMode.
 */
package mobi.evnevik.android.fw.resource.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AdDialogInfo {

	private String adId;
	private String appName;
	private String bar;
	private String slogan;
	private String submitButton;
	private String cancelButton;
	private String pkg;
	private String url;
	private String openMode;

	/**
	 * Every key is mandatory: getString throws JSONException at the first missing one, and no
	 * later field is set. Because validate checks nothing, empty strings are accepted here, unlike
	 * in AdItem.
	 */
	public static AdDialogInfo fromJson(JSONObject json) throws JSONException {
		AdDialogInfo ai = new AdDialogInfo();
		ai.adId = json.getString("adid");
		ai.appName = json.getString("appname");
		ai.bar = json.getString("bar");
		ai.slogan = json.getString("slogan");
		ai.submitButton = json.getString("submitbtn");
		ai.cancelButton = json.getString("cancelbtn");
		ai.pkg = json.getString("pkg");
		ai.url = json.getString("url");
		ai.openMode = json.getString("openmode");
		ai.validate();
		return ai;
	}

	public String getAdId() {
		return adId;
	}

	public String getAppName() {
		return appName;
	}

	public String getBar() {
		return bar;
	}

	public String getSlogan() {
		return slogan;
	}

	public String getSubmitButton() {
		return submitButton;
	}

	public String getCancelButton() {
		return cancelButton;
	}

	public String getPkg() {
		return pkg;
	}

	public String getUrl() {
		return url;
	}

	public String getOpenMode() {
		return openMode;
	}

	/**
	 * Performs no checks, so any strings the JSON holds pass.
	 */
	public void validate() {

	}

	/**
	 * Labels use the JSON key names rather than the field names, so the output lines up with the
	 * source object.
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("{");

		buf.append("adid=").append(adId).append(',');
		buf.append("appname=").append(appName).append(',');
		buf.append("bar=").append(bar).append(',');
		buf.append("slogan=").append(slogan).append(',');
		buf.append("submitbtn=").append(submitButton).append(',');
		buf.append("cancelbtn=").append(cancelButton).append(',');
		buf.append("pkg=").append(pkg).append(',');
		buf.append("url=").append(url).append(',');
		buf.append("openmode=").append(openMode);

		buf.append("}");
		return buf.toString();
	}
}
