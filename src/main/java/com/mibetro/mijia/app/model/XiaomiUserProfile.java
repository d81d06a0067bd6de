/*
 * Holds a signed-in user's token, nickname, id and avatar addresses at several sizes. The only
 * logic is in getMiliaoIcon, which picks the largest non-empty sized avatar and otherwise falls
 * back to the plain icon field. All other accessors store and return their values unchanged.
 */
package com.mibetro.mijia.app.model;

import android.text.TextUtils;

public class XiaomiUserProfile {

    private String token;
    private String miliaoNick;
    private String userId;

    private String miliaoIcon;
    private String miliaoIcon_orig;
    private String miliaoIcon_75;
    private String miliaoIcon_90;
    private String miliaoIcon_120;
    private String miliaoIcon_320;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getMiliaoNick() {
        return miliaoNick;
    }

    public void setMiliaoNick(String miliaoNick) {
        this.miliaoNick = miliaoNick;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Checks the sizes from 320 down to 75 and returns the first one that is non-empty. For
     * example, if 320 is empty, 120 is "a.png" and 90 is "b.png", it returns "a.png". If all four
     * are empty, it returns miliaoIcon as stored, which may itself be null or empty. The _orig
     * value is never consulted here.
     */
    public String getMiliaoIcon() {
        return !TextUtils.isEmpty(miliaoIcon_320) ? miliaoIcon_320 :
                !TextUtils.isEmpty(miliaoIcon_120) ? miliaoIcon_120 :
                        !TextUtils.isEmpty(miliaoIcon_90) ? miliaoIcon_90 :
                                !TextUtils.isEmpty(miliaoIcon_75) ? miliaoIcon_75 : miliaoIcon;
    }

    /**
     * Sets only the fallback value, which getMiliaoIcon ignores whenever any sized icon is
     * non-empty.
     */
    public void setMiliaoIcon(String miliaoIcon) {
        this.miliaoIcon = miliaoIcon;
    }

    public String getMiliaoIcon_orig() {
        return miliaoIcon_orig;
    }

    public void setMiliaoIcon_orig(String miliaoIcon_orig) {
        this.miliaoIcon_orig = miliaoIcon_orig;
    }

    public String getMiliaoIcon_75() {
        return miliaoIcon_75;
    }

    public void setMiliaoIcon_75(String miliaoIcon_75) {
        this.miliaoIcon_75 = miliaoIcon_75;
    }

    public String getMiliaoIcon_90() {
        return miliaoIcon_90;
    }

    public void setMiliaoIcon_90(String miliaoIcon_90) {
        this.miliaoIcon_90 = miliaoIcon_90;
    }

    public String getMiliaoIcon_120() {
        return miliaoIcon_120;
    }

    public void setMiliaoIcon_120(String miliaoIcon_120) {
        this.miliaoIcon_120 = miliaoIcon_120;
    }

    public String getMiliaoIcon_320() {
        return miliaoIcon_320;
    }

    public void setMiliaoIcon_320(String miliaoIcon_320) {
        this.miliaoIcon_320 = miliaoIcon_320;
    }

}
