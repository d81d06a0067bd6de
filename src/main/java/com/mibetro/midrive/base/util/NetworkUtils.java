/*
 * Stateless static helpers; most fetch a system service from the application context on each call,
 * so any Context works and none is kept. The Wi-Fi helpers share unquote and findWifiNetwork, so
 * SSIDs are compared without quotes and, on API 21+, Wi-Fi is found by scanning all networks
 * rather than only the default one. The remaining helpers cover cache folders, MD5, size and
 * version formatting and zip extraction.
 */
package com.mibetro.midrive.base.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;

import com.mibetro.midrive.base.BaseApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static helpers for connectivity, Wi-Fi, files and formatting.
 */
public class NetworkUtils {

    /**
     * Compares two SSIDs, each with or without the surrounding double quotes that WifiInfo and
     * WifiConfiguration add. A null SSID matches nothing.
     */
    public static boolean isSsidMatch(String ssid, String other) {
        if (ssid == null || other == null) {
            return false;
        }
        // Each side is unquoted on its own, so a saved SSID in quotes equals the same SSID without
        // them; the comparison stays case-sensitive.
        return unquote(ssid).equals(unquote(other));
    }

    private static String unquote(String ssid) {
        // Strips one pair only when both ends are quotes; a lone quote character of length 1 is
        // returned as is.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The saved network profile for this SSID, or null if there is none.
     */
    public static WifiConfiguration findWifiConfiguration(Context context, String ssid) {
        // A null list is treated like an empty one, giving null.
        List<WifiConfiguration> configurations = getWifiManager(context).getConfiguredNetworks();
        if (configurations != null) {
            for (WifiConfiguration configuration : configurations) {
                // The first matching profile wins if several share the SSID.
                if (isSsidMatch(configuration.SSID, ssid)) {
                    return configuration;
                }
            }
        }
        return null;
    }

    /**
     * True when Wi-Fi is connected and the current network has this SSID.
     */
    public static boolean isConnectedToWifi(Context context, String ssid) {
        // Connectivity is checked before the SSID, so a matching SSID alone is not enough.
        if (!isWifiConnected(context)) {
            return false;
        }
        WifiInfo wifiInfo = getWifiManager(context).getConnectionInfo();
        return wifiInfo != null && isSsidMatch(wifiInfo.getSSID(), ssid);
    }

    /**
     * True when Wi-Fi is connected to the access point with this BSSID, compared ignoring case.
     */
    public static boolean isConnectedToBssid(Context context, String bssid) {
        if (bssid == null || !isWifiConnected(context)) {
            return false;
        }
        WifiInfo wifiInfo = getWifiManager(context).getConnectionInfo();
        // Called on the given bssid, so a null BSSID from WifiInfo compares false.
        return wifiInfo != null && bssid.equalsIgnoreCase(wifiInfo.getBSSID());
    }

    /**
     * True when the active network is connected, whatever its type. Uses the application context,
     * so it needs BaseApplication to be created.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) BaseApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network, which gives false.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void openWifiSettings(Context context) {
        // Started without FLAG_ACTIVITY_NEW_TASK, so the context should be an Activity.
        context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    /**
     * Folder name under the app's external cache, or under the internal cache when no external
     * storage is available. The folder is created if missing.
     */
    public static File getDiskCacheDir(Context context, String name) {
        // getExternalCacheDir returns null when shared storage is unavailable, which switches to
        // the internal cache.
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        File dir = new File(cacheDir, name);
        dir.mkdirs();
        return dir;
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of text.
     */
    public static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0 to 255, and %02x pads to two digits, so -1
                // gives "ff" and the result is always 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is required on every Java platform, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * True when a Wi-Fi network is connected, even if it is not the active (default) network.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= 21) {
            // Scans all networks, so Wi-Fi counts as connected even while mobile data is the
            // default.
            return findWifiNetwork(connectivityManager) != null;
        }
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * API 21+: the connected Wi-Fi network among all networks, or null.
     */
    private static Network findWifiNetwork(ConnectivityManager connectivityManager) {
        Network[] allNetworks = connectivityManager.getAllNetworks();
        if (allNetworks != null) {
            for (Network network : allNetworks) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                // The first connected Wi-Fi network found is returned, in the order getAllNetworks
                // gives.
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                        && networkInfo.isConnected()) {
                    return network;
                }
            }
        }
        return null;
    }

    /**
     * True when the Wi-Fi radio is on.
     */
    public static boolean isWifiEnabled(Context context) {
        return getWifiManager(context).isWifiEnabled();
    }

    /**
     * Routes the process's sockets through the connected Wi-Fi network, so traffic reaches a
     * device whose Wi-Fi has no internet while mobile data stays the default. Returns false when
     * no Wi-Fi is connected or before API 21.
     */
    public static boolean bindProcessToWifi(Context context) {
        if (Build.VERSION.SDK_INT < 21) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = findWifiNetwork(connectivityManager);
        if (network == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 23) {
            // bindProcessToNetwork exists from API 23; API 21 and 22 use the older static
            // setProcessDefaultNetwork for the same effect.
            return connectivityManager.bindProcessToNetwork(network);
        }
        return ConnectivityManager.setProcessDefaultNetwork(network);
    }

    /**
     * Undoes bindProcessToWifi, so the process follows the default network again.
     */
    public static void unbindProcessFromNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= 23) {
            // Passing null clears the binding; below API 21 nothing could be bound, so nothing is
            // done.
            connectivityManager.bindProcessToNetwork(null);
        } else if (Build.VERSION.SDK_INT >= 21) {
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
    }

    /**
     * Leaves the Wi-Fi networks whose SSID matches the pattern. Their saved profiles are disabled,
     * or removed when removeNetwork is true, so the phone does not join them again; every other
     * saved profile is enabled again, so the phone can return to its usual network. The current
     * connection is dropped if it is one of them.
     */
    public static void disconnectWifi(Context context, boolean removeNetwork, Pattern ssidPattern) {
        WifiManager wifiManager = getWifiManager(context);
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        if (configurations != null) {
            for (WifiConfiguration configuration : configurations) {
                // The whole unquoted SSID must match the pattern, not a substring; e.g. "Cam_.*"
                // matches a saved "Cam_01" with its quotes.
                if (configuration.SSID != null && ssidPattern.matcher(unquote(configuration.SSID)).matches()) {
                    if (removeNetwork) {
                        wifiManager.removeNetwork(configuration.networkId);
                    } else {
                        wifiManager.disableNetwork(configuration.networkId);
                    }
                } else {
                    // false enables the profile without connecting to it and without disabling the
                    // others.
                    wifiManager.enableNetwork(configuration.networkId, false);
                }
            }
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Checked again on the live connection, since changing the profiles alone does not drop
        // it.
        if (wifiInfo != null && wifiInfo.getSSID() != null && ssidPattern.matcher(unquote(wifiInfo.getSSID())).matches()) {
            wifiManager.disconnect();
        }
    }

    public static float dpToPx(Resources resources, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    /**
     * Size with a 1024-based prefix and the given unit: formatFileSize(1572864, "B", 1) gives
     * "1.5 MB". Sizes below 1024 are shown whole, such as "512 B".
     */
    public static String formatFileSize(long size, String unit, int decimals) {
        String[] prefixes = {"", "K", "M", "G", "T"};
        double value = size;
        int i = 0;
        // Divides until below 1024 or the largest prefix T, e.g. 1572864 becomes 1536, then 1.5
        // with i at 2 for M.
        while (value >= 1024 && i < prefixes.length - 1) {
            value /= 1024;
            i++;
        }
        // No division happened, so the exact long is shown without decimals.
        if (i == 0) {
            return size + " " + unit;
        }
        // String.format uses the default locale, so the decimal separator can be a comma.
        return String.format("%." + decimals + "f %s%s", value, prefixes[i], unit);
    }

    /**
     * Compares dotted versions part by part as numbers, so "1.0.9" is older than "1.0.11". Any
     * non-digit in a part is ignored, and a missing or empty part counts as 0.
     */
    public static boolean isVersionOlder(String current, String other) {
        String[] currentParts = current == null ? new String[0] : current.split("\\.");
        String[] otherParts = other == null ? new String[0] : other.split("\\.");
        // Walks the longer list, padding the shorter with 0, so "1.2" and "1.2.0" are equal and
        // neither is older.
        for (int i = 0; i < Math.max(currentParts.length, otherParts.length); i++) {
            long a = i < currentParts.length ? parseVersionPart(currentParts[i]) : 0;
            long b = i < otherParts.length ? parseVersionPart(otherParts[i]) : 0;
            if (a != b) {
                // The first differing part decides, e.g. "1.3" against "1.10" compares 3 with 10
                // and gives true.
                return a < b;
            }
        }
        return false;
    }

    private static long parseVersionPart(String part) {
        // For example "2-beta" keeps "2" and gives 2, while "rc" keeps nothing and gives 0.
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /**
     * Extracts the zip into the folder that holds it and returns the extracted files, without the
     * folders.
     */
    public static List<File> unzipFile(File zip) throws IOException {
        // Entries land beside the zip, and an existing file of the same name is overwritten.
        File dir = zip.getParentFile();
        List<File> files = new ArrayList<>();
        ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // A file entry may come without its folder entry, so the parent folder is created
                // first.
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                try {
                    int count;
                    // in.read returns -1 at the end of the current entry, so each file gets only
                    // its own bytes.
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    // Closed even when writing fails; the exception then ends the extraction and
                    // propagates after the zip stream is closed too.
                    out.close();
                }
                files.add(file);
            }
        } finally {
            in.close();
        }
        return files;
    }
}
