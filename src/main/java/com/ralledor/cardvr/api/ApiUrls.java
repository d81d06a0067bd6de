/*
 * Builds the device's HTTP command addresses. Every public builder goes through setUrl or getUrl,
 * then commandUrl, then url. url resolves the host afresh on each call, from the saved override or
 * else the Wi-Fi gateway, so a change of network or setting takes effect on the next address
 * built. Nothing is cached. A null host or a malformed address makes a builder return null, which
 * callers must check before connecting.
 */
package com.ralledor.cardvr.api;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.mibetro.midrive.base.util.PrefsUtil;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Addresses of the device's commands. Every command is a GET of COMMAND_PATH with action,
 * property and value parameters; replies are a status line ("0", "701", "709") and text lines.
 * <p>
 * Settings (PrefsUtil): HOST_KEY names the device as "host:port" instead of the Wi-Fi gateway,
 * for a device stand-in on this machine; EVENT_PORT_KEY is the UDP port on which the device's
 * event packets arrive (DEFAULT_EVENT_PORT when unset).
 */
public class ApiUrls {
    public static final String HOST_KEY = "device_host";
    public static final String EVENT_PORT_KEY = "device_event_port";
    public static final int DEFAULT_EVENT_PORT = 49152;

    public static final String COMMAND_PATH = "/cgi-bin/Config.cgi";
    public static final String UPLOAD_PATH = "/cgi-bin/FWupload.cgi";

    /**
     * "host[:port]" without scheme, or null when the phone has no Wi-Fi gateway.
     */
    public static String getHost(Context context) {
        // The empty default means an unset or cleared override falls through to the gateway
        // lookup.
        String host = (String) PrefsUtil.getValue(context, HOST_KEY, "");
        if (!TextUtils.isEmpty(host)) {
            return host;
        }
        // The device is the gateway of its own Wi-Fi network.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        // gateway holds the address as an int, which Formatter.formatIpAddress turns into dotted
        // text; 0 means no gateway was handed out, so null is returned rather than a zero address.
        return dhcpInfo != null && dhcpInfo.gateway != 0 ? Formatter.formatIpAddress(dhcpInfo.gateway) : null;
    }

    public static int getEventPort(Context context) {
        return (Integer) PrefsUtil.getValue(context, EVENT_PORT_KEY, DEFAULT_EVENT_PORT);
    }

    /**
     * Asks the device to authorise this phone; the device waits up to seconds for its user.
     */
    public static URL connectionUrl(Context context, String seconds) {
        return setUrl(context, "Connect", seconds);
    }

    public static URL getStatusUrl(Context context) {
        return setUrl(context, "Browse", "enter");
    }

    public static URL getOkStatusUrl(Context context) {
        return setUrl(context, "Browse", "keepalive");
    }

    public static URL getBrowseExitUrl(Context context) {
        return setUrl(context, "Browse", "exit");
    }

    public static URL getExactOkUrl(Context context) {
        return setUrl(context, "Mode", "VIDEO");
    }

    public static URL getLiveExitUrl(Context context) {
        return setUrl(context, "Live", "exit");
    }

    public static URL getNotErrorUrl(Context context) {
        return setUrl(context, "ShortRecord", "start");
    }

    public static URL getTimestampUrl(Context context) {
        return getUrl(context, "Camera.Preview.MJPEG.TimeStamp.*");
    }

    public static URL getMenuSettingsUrl(Context context) {
        return getUrl(context, "Camera.Menu.*");
    }

    public static URL getRecordStatusUrl(Context context) {
        return getUrl(context, "Camera.Preview.MJPEG.status.*");
    }

    public static URL getRtspAvUrl(Context context) {
        return getUrl(context, "Camera.Preview.RTSP.av");
    }

    public static URL lcdPowerUrl(Context context, String lcdPower) {
        return setUrl(context, "LCDPower", lcdPower);
    }

    public static URL gSensorUrl(Context context, String gSensor) {
        return setUrl(context, "GSensor", gSensor);
    }

    public static URL pwrOnWifiUrl(Context context, String pwrOnWifi) {
        return setUrl(context, "ApkPwrOnWifi", pwrOnWifi);
    }

    /**
     * Sets the device clock to the phone's time now.
     */
    public static URL setTimestampUrl(Context context) {
        // yyyy-MM-dd-HH-mm-ss uses a 24-hour clock in the phone's default time zone, so the device
        // follows local time; URL-encoding leaves the digits and dashes unchanged.
        return setUrl(context, "TimeStamp", new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(Calendar.getInstance().getTime()));
    }

    /**
     * Deletes the file at path, a path as listed, e.g. "/SD/Normal/FILE0001.MP4".
     */
    public static URL getDeleteUrl(Context context, String path) {
        // The path is URL-encoded, so its slashes go out as %2F inside the property parameter.
        return commandUrl(context, "action=del&property=" + encode(path));
    }

    public static URL getUploadUrl(Context context) {
        return url(context, UPLOAD_PATH);
    }

    private static URL setUrl(Context context, String property, String value) {
        // Only the value is encoded; the property names passed in are fixed strings and are sent
        // as written.
        return commandUrl(context, "action=set&property=" + property + "&value=" + encode(value));
    }

    private static URL getUrl(Context context, String property) {
        // The property is sent unencoded, so a pattern such as Camera.Menu.* reaches the device
        // with its asterisk and dots as written.
        return commandUrl(context, "action=get&property=" + property);
    }

    private static URL commandUrl(Context context, String query) {
        return url(context, COMMAND_PATH + "?" + query);
    }

    private static URL url(Context context, String path) {
        String host = getHost(context);
        try {
            // The host may carry a port, so both a "host:port" override and a bare gateway address
            // form a valid authority.
            return host != null ? new URL("http://" + host + path) : null;
        } catch (MalformedURLException e) {
            return null;
        }
    }

    private static String encode(String value) {
        try {
            // Every Java platform must support UTF-8, so the catch that returns the raw value does
            // not run in practice; a space is encoded as "+".
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
