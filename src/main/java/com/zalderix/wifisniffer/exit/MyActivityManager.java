/*
 * Keeps a process-wide registry of activities in one eager singleton. Entries are weak references,
 * so registering never keeps an activity alive, and each put first prunes references the collector
 * has cleared.
 */
package com.zalderix.wifisniffer.exit;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 记录存活的Activity
 */
public class MyActivityManager {
    private static final MyActivityManager INSTANCE = new MyActivityManager();
    private final List<WeakReference<Activity>> livingActivities = new ArrayList<>();

    private MyActivityManager() {
    }

    public static MyActivityManager getInstance() {
        return INSTANCE;
    }

    /**
     * 加入存活的Activity，同时移除已回收的
     */
    public synchronized void putLivingActivity(Activity activity) {
        // Pruning on every put stops dead entries from piling up.
        Iterator<WeakReference<Activity>> iterator = livingActivities.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().get() == null) {
                iterator.remove();
            }
        }
        livingActivities.add(new WeakReference<>(activity));
    }
}
