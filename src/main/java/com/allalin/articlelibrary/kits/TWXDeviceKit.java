/*
 * Keeps one random UUID per install in private SharedPreferences, creating and storing it on the
 * first call.
 */
package com.allalin.articlelibrary.kits;

import android.content.Context;
import android.content.SharedPreferences;

import com.allalin.articlelibrary.util.categories.TWXUUID;

public final class TWXDeviceKit {

    /**
     * Synchronized on the class, so two concurrent first calls cannot each create and store a
     * different id.
     */
    public static synchronized String getUUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("TWXDeviceKit", Context.MODE_PRIVATE);
        String uuid = preferences.getString("uuid", null);
        if (uuid == null) {
            uuid = TWXUUID.UUIDString();
            preferences.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }
}
