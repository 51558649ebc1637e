/*
 * Holds three OrderConfig entries, read from the JSON keys gift, open and exit.
 */
package mobi.evnevik.android.fw.resource.model;

import org.json.JSONObject;

public class ActionConfig {
	private OrderConfig gift;

	private OrderConfig open;

	private OrderConfig exit;

	/**
	 * All three keys are checked for presence before any is parsed, so a missing key is reported
	 * as "Attr <key> not exist!" even when another entry would fail parsing. Parse failures are
	 * rewrapped as "Attr <key> error(...)" carrying the inner message.
	 */
	public static ActionConfig fromJson(JSONObject json) throws Exception {
		JSONObject gojson = null;
		try {
			gojson = json.getJSONObject("gift");
		} catch (Exception e) {
			throw new Exception("Attr gift not exist!");
		}
		JSONObject oojson = null;
		try {
			oojson = json.getJSONObject("open");
		} catch (Exception e) {
			throw new Exception("Attr open not exist!");
		}
		JSONObject eojson = null;
		try {
			eojson = json.getJSONObject("exit");
		} catch (Exception e) {
			throw new Exception("Attr exit not exist!");
		}

		ActionConfig cfg = new ActionConfig();

		try {
			cfg.gift = OrderConfig.fromJson(gojson);
		} catch (Exception e) {
			throw new Exception("Attr gift error(" + e.getMessage() + ")");
		}

		try {
			cfg.open = OrderConfig.fromJson(oojson);
		} catch (Exception e) {
			throw new Exception("Attr open error(" + e.getMessage() + ")");
		}

		try {
			cfg.exit = OrderConfig.fromJson(eojson);
		} catch (Exception e) {
			throw new Exception("Attr exit error(" + e.getMessage() + ")");
		}

		cfg.validate();
		return cfg;
	}

	public OrderConfig getGift() {
		return gift;
	}

	/**
	 * Makes a deep copy: fresh OrderConfig objects replace the current ones, so later edits to
	 * other do not show here. A null other leaves this object unchanged. The three entries of
	 * other must be non-null, since OrderConfig.copyFrom reads their fields.
	 */
	public void copyFrom(ActionConfig other) {
		if (other == null) {
			return;
		}

		this.gift = new OrderConfig();
		this.open = new OrderConfig();
		this.exit = new OrderConfig();

		this.gift.copyFrom(other.gift);
		this.open.copyFrom(other.open);
		this.exit.copyFrom(other.exit);
	}

	public OrderConfig getOpen() {
		return open;
	}

	public OrderConfig getExit() {
		return exit;
	}

	/**
	 * Performs no checks; fromJson still calls it after parsing.
	 */
	public void validate() {

	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("{");

		buf.append("gift=").append(gift).append("\n");
		buf.append("open=").append(open).append("\n");
		buf.append("exit=").append(exit);

		buf.append("}");
		return buf.toString();
	}
}
