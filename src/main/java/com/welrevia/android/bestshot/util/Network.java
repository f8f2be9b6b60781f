/*
 * Reads connectivity through ConnectivityManager: isConnected reports whether the active network
 * is connected, and getState returns a CONNECT_* code for the first connected mobile or Wi-Fi
 * network it finds, or CONNECT_NONE.
 */
package com.welrevia.android.bestshot.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Network {

    public static final int CONNECT_NONE = 0;
    public static final int CONNECT_WIFI = 1;
    /**
     * Mobile data connection, distinct from CONNECT_NONE and CONNECT_WIFI.
     */
    public static final int CONNECT_3G = 2;

    /**
     * インターネットに接続可能かチェクする<br>
     *
     * @param context アプリコンテキスト
     * @return true:インターネットに接続可能
     */
    public static boolean isConnected(Context context) {
        int state = CONNECT_NONE;
        state = getState(context);

        boolean connected = false;

        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        // There is no active network when getActiveNetworkInfo returns null, and the result then
        // stays false.
        if (activeNetwork != null) {
            connected = manager.getActiveNetworkInfo().isConnected();
        }

        return connected;
    }

    public static int getState(Context context) {

        int state = CONNECT_NONE;
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo[] networkInfos = manager.getAllNetworkInfo();
        // Array order decides: with both mobile and Wi-Fi connected, whichever entry comes first
        // wins, so CONNECT_3G can be returned while Wi-Fi is up. Other network types are skipped.
        for (NetworkInfo networkInfo : networkInfos) {
            if (  (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                &&(networkInfo.isConnected())) {
                state = CONNECT_3G;
                break;
            }

            if (  (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                 &&(networkInfo.isConnected())) {
                state = CONNECT_WIFI;
                break;
            }
        }
        return state;
    }

}
