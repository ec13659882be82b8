/*
 * Provides device identifiers. The id comes from ANDROID_ID, or else from a random id kept in
 * private preferences. The MAC comes from the wlan0 interface, else from WifiManager, else from a
 * fixed default.
 */
package com.alnolia.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class DeviceInfo {

    private static final String DEFAULT_MAC = "02:00:00:00:00:00";
    private static final String PREF_NAME = "common_device";
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * @return the device's ANDROID_ID, or else a random id made once and kept
     */
    public static String getDeviceId() {
        Context context = AppContext.getContext();
        if (context == null) {
            return "";
        }
        // ANDROID_ID is preferred; the stored random id is used only when it is empty or null.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        id = prefs.getString(KEY_DEVICE_ID, null);
        if (TextUtils.isEmpty(id)) {
            // A UUID without dashes gives 32 hex characters; apply stores it so later calls return
            // the same id.
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    /**
     * @return the Wi-Fi MAC address as "aa:bb:cc:dd:ee:ff"; never null
     */
    public static String getMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces) {
                // Only the wlan0 interface is read; other interfaces are skipped.
                if (!"wlan0".equalsIgnoreCase(nif.getName())) {
                    continue;
                }
                byte[] mac = nif.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    // An interface with no hardware address ends the loop and falls back to
                    // WifiManager.
                    break;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // Masking with 0xff makes the byte unsigned, so -1 prints "ff" rather than a
                    // negative value.
                    sb.append(String.format("%02x", b & 0xff));
                }
                return sb.toString();
            }
        } catch (Exception ignored) {
            // fall through to WifiManager
        }
        try {
            Context context = AppContext.getContext();
            if (context != null) {
                WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
                if (info != null && !TextUtils.isEmpty(info.getMacAddress())) {
                    return info.getMacAddress();
                }
            }
        } catch (Exception ignored) {
            // no permission or no Wi-Fi
        }
        // Reached when both lookups fail or give nothing, so the method never returns null.
        return DEFAULT_MAC;
    }
}
