/*
 * Fetches the menu settings as key=value text and copies selected keys into a MenuSettings object.
 * Each key is parsed on its own, so one missing or malformed value never stops the others.
 */
package com.ralledor.cardvr.net.request;

import android.content.Context;
import android.text.TextUtils;

import com.mibetro.midrive.base.util.LogUtil;
import com.ralledor.cardvr.api.ApiUrls;
import com.ralledor.cardvr.model.MenuSettings;
import com.ralledor.cardvr.net.Callback;

import java.net.URL;
import java.text.SimpleDateFormat;

public class MenuSettingsRequest extends BaseRequest {


    public MenuSettingsRequest(Context context, Callback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(String content) {
        return parseMenuSettings(content);
    }

    public void start() {
        URL url = ApiUrls.getMenuSettingsUrl(context);
        getService().sendRequest(url != null ? url.toString() : "", this, false, false, false);
    }

    /**
     * Returns null unless the body starts with 0\nOK\n, otherwise an object holding only the keys
     * that parsed. For each key the text after its first "Key=" is split at the line separator and
     * the first line taken; a missing key leaves array[1] out of range, which the empty catch
     * swallows, so that setting stays unset.
     */
    public MenuSettings parseMenuSettings(String content) {
        MenuSettings menuSettings = null;
        if (!TextUtils.isEmpty(content) && content.startsWith("0\nOK\n")) {
            menuSettings = new MenuSettings();
            String str = "";

            try {
                String[] array = content.split("LCDPower=");
                // line.separator is "\n" on Android, matching the reply's line breaks.
                array = array[1].split(System.getProperty("line.separator"));
                LogUtil.debug("WW", "eeeeeee = " + array[0]);
                str = array[0];
                menuSettings.setLCDPower(str);
            } catch (Exception e) {
            }

            try {
                String[] array = content.split("GSensor=");
                array = array[1].split(System.getProperty("line.separator"));
                LogUtil.debug("WW", "eeeeeee = " + array[0]);
                str = array[0];
                menuSettings.setGSensor(str);
            } catch (Exception e) {
            }

            try {
                String[] array = content.split("FWversion=");
                array = array[1].split(System.getProperty("line.separator"));
                LogUtil.debug("WW", "eeeeeee = " + array[0]);
                str = array[0];
                String[] parts = str.split(" ");
                String[] versionArray = parts[0].split("\\.");
                if(versionArray.length>3){
                    menuSettings.setFWversion(versionArray[0]+"."+versionArray[1]+"."+versionArray[2]);
                }else {
                    menuSettings.setFWversion(parts[0]);
                }
                // The second space-separated token is read as yyyy-MM-dd into epoch milliseconds;
                // if it is missing or malformed, the version set above is kept and only the date
                // stays unset.
                menuSettings.setFWversionDate(new SimpleDateFormat("yyyy-MM-dd").parse(parts[1]).getTime());
            } catch (Exception e) {
            }

            try {
                String[] array = content.split("ApkPwrOnWifi=");
                array = array[1].split(System.getProperty("line.separator"));
                LogUtil.debug("WW", "eeeeeee = " + array[0]);
                str = array[0];
                menuSettings.setApkPwrOnWifi(str);
            } catch (Exception e) {
            }

            try {
                String[] array = content.split("ApkLanguage=");
                array = array[1].split(System.getProperty("line.separator"));
                LogUtil.debug("WW", "eeeeeee = " + array[0]);
                str = array[0];
                menuSettings.setApkLanguage(str);
            } catch (Exception e) {
            }

            try {
                String[] array = content.split("ApkTFStatus=");
                array = array[1].split(System.getProperty("line.separator"));
                LogUtil.debug("WW", "eeeeeee = " + array[0]);
                str = array[0];
                menuSettings.setApkTFStatus(str);
            } catch (Exception e) {
            }

            try {
                String[] array = content.split("ApkStorageStatus=");
                array = array[1].split(System.getProperty("line.separator"));
                LogUtil.debug("WW", "eeeeeee = " + array[0]);
                str = array[0];
                // Expects two space-separated values, event then normal; with only one, the event
                // value is set and the normal one left unset.
                String[] parts = str.split(" ");
                menuSettings.setApkEventStorageAvailable(parts[0]);
                menuSettings.setApkNormalStorageAvailable(parts[1]);
            } catch (Exception e) {
            }
        }
        return menuSettings;
    }

}
