/*
 * Stand-in for the maker's usage-statistics service, which cannot be had: it logs
 * and keeps each event with a copy of its properties, and sends nothing anywhere.
 */
package com.meizu.statsapp.v3;

import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsageStatsProxy3 {

    private static final String TAG = "UsageStatsProxy3";
    private static UsageStatsProxy3 sInstance;

    public static class Event {
        public final String name;
        public final String page;
        public final Map<String, String> properties;

        Event(String name, String page, Map<String, String> properties) {
            this.name = name;
            this.page = page;
            this.properties = properties;
        }
    }

    private final List<Event> mEvents = new ArrayList<>();

    public static synchronized void init(Application application, PkgType type, String appKey) {
        if (sInstance == null) {
            sInstance = new UsageStatsProxy3();
        }
    }

    public static synchronized UsageStatsProxy3 getInstance() {
        return sInstance;
    }

    public synchronized void onEvent(String name, String page, Map<String, String> properties) {
        Log.i(TAG, "onEvent " + name + " " + page + " " + properties);
        mEvents.add(new Event(name, page, new HashMap<>(properties)));
    }

    public synchronized List<Event> getEvents() {
        return new ArrayList<>(mEvents);
    }
}
