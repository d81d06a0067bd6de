/*
 * Holds process-wide channel, product, category and type identifiers as mutable statics, together
 * with the current channel name and numbers, which setChannel overwrites at startup. The ids sent
 * to the server combine a four-digit base with a three-digit number. As a result getChannelId and
 * getTypeChannelId produce seven-digit ids in the same form as the listed product and type
 * constants.
 */
package com.mibetro.mijia.app.config;

import android.text.TextUtils;

import com.mibetro.midrive.base.config.H5Urls;
import com.mibetro.midrive.base.util.LogUtil;

public class ChannelConfig extends H5Urls {
    public static Long rootChannelId = 4L;
    public static Long channelBaseId = 4001L;
    public static Long productIdOne = 4001001L;
    public static Long productIdTwo = 4001002L;
    public static Long productIdThree = 4001003L;
    public static Long productIdFour = 4001004L;
    public static Long productIdFive = 4001005L;
    public static Long productIdSix = 4001006L;
    public static Long categoryId = 5L;
    public static Long categoryBaseId = 5001L;
    public static long categoryIdOne = 5001001L;
    public static long categoryIdTwo = 5001002L;
    public static Long categoryIdThree = 5001003L;
    public static Long categoryIdFour = 5001004L;
    public static Long categoryIdFive = 5001005L;
    public static Long categoryIdSix = 5001006L;
    public static Long typeId = 6L;
    public static Long typeBaseId = 6001L;
    public static Long typeIdOne = 6001001L;
    public static Long typeIdTwo = 6001002L;
    public static Long typeIdThree = 6001003L;
    public static Long typeIdFour = 6001004L;
    public static Long typeIdFive = 6001005L;
    public static Long typeIdSix = 6001006L;
    public static Long typeIdNine = 6001009L;
    public static Long typeIdTen = 6001010L;

    //服务器时间偏差值
    public static long serverTimeOffset = 0L;

    public static String regionCodeCn = "mj_cn";
    public static String regionCodeCnDebug = "mj_cn_debug";
    public static String regionCodeIntl = "mj_intl";
    public static String regionCodeTh = "mj_th";
    public static String regionCodeHk = "mj_hk";

    public static String channelNameOne;
    public static String channelNameTwo;
    public static String channelNameThree;
    public static String channelNameFour;
    public static String channelNameFive;
    public static String channelNameSix;
    public static String channelNameSeven;
    public static String channelNameEight;

    public static int typeCodeOne = 1;
    public static int typeCodeTwo = 2;
    public static int typeCodeThree = 3;
    public static int typeCodeFive = 5;
    public static int typeCodeSeven = 7;

    public static int defaultTypeCode = 2;

    /**
     * Defaults used until setChannel runs: the debug region code for the name and type code two
     * for both numbers.
     */
    public static String channelName = regionCodeCnDebug;
    public static int channelNumber = typeCodeTwo;
    public static int deviceChannelNumber = defaultTypeCode;
    public static int defaultVersion = 1;

    /**
     * Each argument is applied only when it is valid. A null or empty name, or a negative number,
     * keeps the current value, while zero is accepted.
     */
    public static void setChannel(String newChannelName, int newChannelNumber, int newDeviceChannelNumber) {
        LogUtil.debug("midrive_channel:" + newChannelName + " channelNumber : " + newChannelNumber + "  deviceChannelNumber : " + newDeviceChannelNumber);
        if (!TextUtils.isEmpty(newChannelName)) {
            channelName = newChannelName;
        }
        if (newChannelNumber >= 0) {
            channelNumber = newChannelNumber;
        }
        if (newDeviceChannelNumber >= 0) {
            deviceChannelNumber = newDeviceChannelNumber;
        }

    }

    public static long getChannelId() {
        // Base times 1000 plus the number: with the default channelNumber 2 this gives 4001 * 1000
        // + 2 = 4001002, the same value as productIdTwo.
        return channelBaseId * 1000 + channelNumber;
    }

    public static long getTypeChannelId(String model) {
        // The result depends only on deviceChannelNumber, and the model argument does not change
        // it. The default 2 gives 6001 * 1000 + 2 = 6001002, matching typeIdTwo.
        return typeBaseId * 1000 + deviceChannelNumber;
    }
}
