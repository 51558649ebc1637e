/*
 * Stores itself in a static field when the process creates it, so getInstance returns null until
 * onCreate has run. addActivity appends activities in call order and keeps duplicates.
 */
package mobi.evnevik.android.crystaltimer.util;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's Application; it keeps the activities that register with it.
 */
public class MyApplication extends Application {

    private static MyApplication instance;
    private final List<Activity> activities = new ArrayList<Activity>();

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }
}
