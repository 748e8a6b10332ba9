package com.pridanor.util;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * Holds the app's activities: each one adds itself when it is created.
 */
public class ExitUtil {

    private static ExitUtil instance;
    private final List<Activity> activityList = new LinkedList<Activity>();

    private ExitUtil() {
    }

    public static synchronized ExitUtil getInstance() {
        if (instance == null) {
            instance = new ExitUtil();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }
}
