/*
 * Reads and writes strings in one private SharedPreferences file and extracts user details from
 * the JSON stored under "user_info". The getters parse that JSON on every call and return null
 * when it or the wanted field is absent or unreadable. putUserAddress is the one writer of
 * user_info shown: it merges new address parts into the stored JSON and saves the result. Because
 * DataCache stores its entries through put and get, its keys share this file with user_info.
 */
package com.torlavio.di3xian.c.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SharedPreferencesUtils {

    private static final String TAG = SharedPreferencesUtils.class.getName();

    public static void put(final Context context, final String key, final String value) {
        // Every method opens the same "food_bus" file; commit writes synchronously and its result
        // is ignored.
        SharedPreferences sharedPreference = context.getSharedPreferences("food_bus", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns null both when the key is absent and when reading fails.
     */
    public static String get(final Context context, final String key) {
        String value = null;
        try {
            SharedPreferences sharedPreference = context.getSharedPreferences("food_bus", Context.MODE_PRIVATE);
            value = sharedPreference.getString(key, null);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static void delete(final Context context, final String key) {

        SharedPreferences sharedPreference = context.getSharedPreferences("food_bus", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Returns null when user_info is missing, is not JSON, or has no merchant object with an
     * "_id".
     */
    public static String getMerchantId(final Context context) {

        String user = get(context, "user_info");

        String merchant_id = null;
        try {
            JSONObject userJson = new JSONObject(user);
            merchant_id = userJson.getJSONObject("merchant").getString("_id");
        }
        catch (Exception e) {
        }

        return merchant_id;
    }

    public static String getUserId(final Context context) {

        String user = get(context, "user_info");

        String id = null;
        try {
            JSONObject userJson = new JSONObject(user);
            id = userJson.getString("_id");
        }
        catch (Exception e) {
        }

        return id;
    }

    public static String getUserPhone(final  Context context) {

        String user = get(context, "user_info");

        String phone = null;
        try {
            JSONObject userJson = new JSONObject(user);
            phone = userJson.getString("phone");
        }
        catch (Exception e) {
        }

        return phone;
    }

    /**
     * Joins office, number, floor and room in that order with no separator; office "A", number
     * "3", floor "2F" and room "201" give "A32F201".
     */
    public static String getUserAddress(final Context context) {

        String user = get(context, "user_info");

        String userAddress = null;

        try {
            // Returns null only when user_info itself cannot be parsed; a user whose parts are all
            // missing gets an empty string.
            JSONObject userJson = new JSONObject(user);
            StringBuffer sb = new StringBuffer();
            // office
            try {
                String office = userJson.getJSONObject("address").getString("office");
                if (office != null && office.trim().length() > 0) {
                    sb.append(office);
                }
            } catch (Exception e) {}

            // number
            try {
                String number = userJson.getJSONObject("address").getString("number");
                if (number != null && number.trim().length() > 0) {
                    sb.append(number);
                }
            } catch (Exception e) {}

            // floor
            try {
                String floor = userJson.getJSONObject("address").getString("floor");
                if (floor != null && floor.trim().length() > 0) {
                    sb.append(floor);
                }
            } catch (Exception e) {}

            // room
            try {
                String room = userJson.getJSONObject("address").getString("room");
                if (room != null && room.trim().length() > 0) {
                    sb.append(room);
                }
            } catch (Exception e) {}

            userAddress = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return userAddress;
    }

    /**
     * Merges an address that was saved on the server into the cached "user_info". Only non-empty
     * parts overwrite the stored address; a user without one gets a fresh map.
     */
    public static void putUserAddress(final Context context, final Map newAddressMap) {
        Gson gson = new Gson();

        // Requires a stored user_info: when it is absent, fromJson yields null and the next line
        // throws. Parsing into a plain Map also turns JSON numbers into Double, so a stored 3 is
        // written back as 3.0.
        Map map = gson.fromJson(get(context, "user_info"), Map.class);

        // The address is nested as an object under "address".
        Map addressMap = (Map) map.get("address");

        if (addressMap == null) {
            addressMap = new HashMap();
        }

        Set set = newAddressMap.keySet();
        Iterator it = set.iterator();
        while (it.hasNext()) {
            // Keys and values of newAddressMap must be Strings, or these casts throw
            // ClassCastException.
            String key = (String) it.next();
            String value = (String) newAddressMap.get(key);
            if (!StringUtils.isEmpty(value)) {
                addressMap.put(key, value);
            }
        }

        // Needed when addressMap was newly created; a map that was already present is updated in
        // place.
        map.put("address", addressMap);

        // Written back as JSON so the screens read the address the same way they read server data.
        put(context, "user_info", gson.toJson(map));
    }
}
