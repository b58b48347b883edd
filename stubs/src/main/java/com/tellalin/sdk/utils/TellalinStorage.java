// Stand-in for the Tellalin ads SDK's storage: the device's advertising id, kept in shared preferences.
package com.tellalin.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class TellalinStorage {

    private final SharedPreferences preferences;

    private TellalinStorage(Context context) {
        preferences = context.getSharedPreferences("tellalin", Context.MODE_PRIVATE);
    }

    public static TellalinStorage getStore(Context context) {
        return new TellalinStorage(context);
    }

    public String getAdId() {
        String adId = preferences.getString("adId", null);
        if (adId == null) {
            adId = UUID.randomUUID().toString();
            preferences.edit().putString("adId", adId).apply();
        }
        return adId;
    }
}
