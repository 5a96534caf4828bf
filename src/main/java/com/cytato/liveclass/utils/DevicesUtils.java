package com.cytato.liveclass.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Locale;

/**
 * Device and network facts that the reports carry.
 */
public class DevicesUtils {

    /**
     * MAC address of the wlan interface as "aa:bb:..", or "" when there is none.
     */
    public static String getMacAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(ni.getName())) continue;
                byte[] mac = ni.getHardwareAddress();
                if (mac == null) return "";
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) sb.append(':');
                    sb.append(String.format(Locale.ENGLISH, "%02x", b));
                }
                return sb.toString();
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSdkVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getCpuAbi() {
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    /**
     * The app's version name, or "" when it has none or it can't be read.
     */
    public static String getVersion(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The active network's ConnectivityManager type (TYPE_WIFI, TYPE_MOBILE, ...), or -1 when
     * there is no connected network.
     */
    public static int getNetworkState(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info == null ? -1 : info.getType();
    }

    /**
     * "wifi", the mobile network's subtype name (e.g. "LTE"), another network's type name, or
     * "none"; "mobile" or "type" and the type number where the network gives no name.
     */
    public static String getNetStateDesc(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null) return "none";
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return "wifi";
        boolean mobile = info.getType() == ConnectivityManager.TYPE_MOBILE;
        String name = mobile ? info.getSubtypeName() : info.getTypeName();
        if (!TextUtils.isEmpty(name)) return name;
        return mobile ? "mobile" : "type" + info.getType();
    }

    public static boolean isConnected(Context context) {
        return getActiveNetwork(context) != null;
    }

    /**
     * Screen size in pixels as "width*height".
     */
    public static String getDeviceDisplay(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    /**
     * Full-width characters to their half-width forms (the ideographic space to a space).
     */
    public static String toDBC(String input) {
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == '\u3000') {
                c[i] = ' ';
            } else if (c[i] > '\uFF00' && c[i] < '\uFF5F') {
                c[i] = (char) (c[i] - 65248);
            }
        }
        return new String(c);
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info : null;
    }
}
