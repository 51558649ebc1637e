/*
 * A HitDispatcher whose default path for an event comes from AdTaskThread.getServerUrl(event).
 */
package mobi.evnevik.android.fw.not;

import android.content.Context;

import mobi.evnevik.android.fw.resource.HitDispatcher;

class NotStringFilter extends HitDispatcher {

	NotStringFilter(Context context) {
		super(context);
	}

	@Override
	protected String getDefaultPath(String event) {
		return AdTaskThread.getServerUrl(event);
	}
}
