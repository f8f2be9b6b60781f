/*
 * Stores two independent strings, a server address and a server domain, in their own private
 * preferences file. Each save overwrites only its own key, and each getter returns "" when its key
 * has never been set.
 */
package com.welrevia.android.bestshot.util.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class ServerAddressPreferences {

    private static final String NAME = "BS_SHARED_PREFERENCES_SERVER_ADDRESS";

    private static final String SERVER_ADDRESS = "BEST_SHOT_SERVER_ADDRESS";
    private static final String SERVER_DOMAIN = "SERVER_DOMAIN";
    
    /**
     * The string is stored exactly as given, with no checks, and commit writes it synchronously.
     */
    public static synchronized void saveBestShotServerAddress(Context context, String server){
        SharedPreferences preferences = context.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString(SERVER_ADDRESS, server);
        editor.commit();
    }
    
    public static synchronized String getBestShotServerAddress(Context context){
        SharedPreferences preferences = context.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
        return preferences.getString(SERVER_ADDRESS, "");
    }
    
    /**
     * Writing the domain leaves the stored address as it is.
     */
    public static synchronized void saveServerDomain(Context context, String domain) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString(SERVER_DOMAIN, domain);
        editor.commit();
    }
    public static synchronized String getServerDomain(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
        return preferences.getString(SERVER_DOMAIN, "");
    }
}
