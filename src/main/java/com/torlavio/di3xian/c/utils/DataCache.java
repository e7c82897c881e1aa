/*
 * Caches strings in SharedPreferences for seven days, storing each value beside the time it was
 * written under separate prefixed keys. get returns the cached value while it is fresh and the
 * caller's default once it is missing, blank or expired.
 */
package com.torlavio.di3xian.c.utils;

import android.content.Context;
import android.util.Log;

public class DataCache {

    private static final String DATA_CACHE = "data_";

    private static final String TIME_CACHE = "time_";

    private static final String LOG_TAG = DataCache.class.getName();

    /**
     *
     * @param context
     * @param key 不需要添加任何前缀
     * @param defValue
     * @return
     */
    public static String get(Context context, String key, String defValue) {

        Log.i(LOG_TAG, "get cache key:" + key);

        String deltaTime = SharedPreferencesUtils.get(context, TIME_CACHE + key);
        String dataCache = SharedPreferencesUtils.get(context, DATA_CACHE + key);
        String result = defValue;
        // A missing or whitespace-only value yields defValue without reading the time.
        if (dataCache != null && dataCache.trim().length() != 0) {
            long now = System.currentTimeMillis();
            // Values written through set always have a time entry; a data entry without a
            // parseable time makes parseLong throw.
            long time = Long.parseLong(deltaTime);
            // 7 × 24 × 3600 × 1000 = 604,800,000 ms.
            long week = (long)7 * (long)24 * (long)3600 * (long)1000;   // 毫秒
            Log.i(LOG_TAG, "get now:"   + now);
            Log.i(LOG_TAG, "get time:"  + time);
            Log.i(LOG_TAG, "result:"    + (now - time) + ",   week:" + week);
            // Expired data is not deleted; it stays stored until set overwrites it.
            if (now - time > week) {
                Log.i(LOG_TAG, key + " cache expire:" + (now - time));
            } else {
                result = dataCache;
            }
        }
        return result;
    }

    public static void set(Context context, String key, String value) {

        Log.i(LOG_TAG, "set cache key:" + key + ",   value:" + value);

        long now = System.currentTimeMillis();
        SharedPreferencesUtils.put(context, TIME_CACHE + key, String.valueOf(now));
        SharedPreferencesUtils.put(context, DATA_CACHE + key, value);
    }
}
