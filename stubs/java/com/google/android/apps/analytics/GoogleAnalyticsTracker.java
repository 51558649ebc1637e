/*
 * Keeps the account, custom variables and page views only in memory and the log; setCustomVar
 * returns true for any index and value.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the analytics SDK's tracker, which no package registry serves. It keeps and logs
 * what the app gives it (account, custom variables, page views) and sends nothing anywhere.
 */
public class GoogleAnalyticsTracker {
    private static final String TAG = "AnalyticsStandIn";
    private static GoogleAnalyticsTracker instance;

    private String accountId;
    private final List<String> customVars = new ArrayList<String>();
    private final List<String> pageViews = new ArrayList<String>();

    public static GoogleAnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new GoogleAnalyticsTracker();
        }
        return instance;
    }

    public void startNewSession(String accountId, int dispatchPeriod, Context context) {
        this.accountId = accountId;
        Log.i(TAG, "session " + accountId + ", dispatch every " + dispatchPeriod + " s");
    }

    public boolean setCustomVar(int index, String name, String value) {
        customVars.add(index + ":" + name + "=" + value);
        Log.i(TAG, "custom var " + customVars.get(customVars.size() - 1));
        return true;
    }

    public void trackPageView(String page) {
        pageViews.add(page);
        Log.i(TAG, "page view " + page);
    }

    public void stopSession() {
        Log.i(TAG, "session " + accountId + " stopped after " + pageViews.size() + " page views");
        accountId = null;
    }
}
