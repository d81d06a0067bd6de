/*
 * Requests the timestamp from ApiUrls.getTimestampUrl and copies its six fields, year through
 * second, into a CarDVTimestamp as strings.
 */
package com.ralledor.cardvr.net.request;

import android.content.Context;
import android.text.TextUtils;

import com.ralledor.cardvr.api.ApiUrls;
import com.ralledor.cardvr.model.CarDVTimestamp;
import com.ralledor.cardvr.net.Callback;

import java.net.URL;

public class TimestampRequest extends BaseRequest {

    public TimestampRequest(Context context, Callback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(String content) {
        return parseTimestamp(content);
    }

    public void start() {
        URL url = ApiUrls.getTimestampUrl(context);
        getService().sendRequest(url != null ? url.toString() : "", this, false, false, false);
    }

    /**
     * Returns null unless the body starts with 0\nOK\n. Each field is the first line after its
     * Camera.Preview.MJPEG.TimeStamp key, kept as text with no number check, so a value such as 07
     * stays 07.
     */
    public CarDVTimestamp parseTimestamp(String content) {
        CarDVTimestamp carDVTimestamp = null;
        if (!TextUtils.isEmpty(content) && content.startsWith("0\nOK\n")) {
            carDVTimestamp = new CarDVTimestamp();
            String str = "";
            String carDVTimestampStr = "Camera.Preview.MJPEG.TimeStamp.year=";
            // line.separator is "\n" on Android, the break used in the reply.
            String endStr = System.getProperty("line.separator");
            String[] tempArray = content.split(carDVTimestampStr);
            tempArray = tempArray[1].split(endStr);
            str = tempArray[0];

            carDVTimestampStr = "Camera.Preview.MJPEG.TimeStamp.month=";
            // Each step saves the value read by the step before it, before str is overwritten, so
            // year is taken here and second only after the last split.
            String year = str;
            tempArray = content.split(carDVTimestampStr);
            tempArray = tempArray[1].split(endStr);
            str = tempArray[0];

            carDVTimestampStr = "Camera.Preview.MJPEG.TimeStamp.day=";
            String month = str;
            tempArray = content.split(carDVTimestampStr);
            tempArray = tempArray[1].split(endStr);
            str = tempArray[0];

            carDVTimestampStr = "Camera.Preview.MJPEG.TimeStamp.hour=";
            String day = str;
            tempArray = content.split(carDVTimestampStr);
            tempArray = tempArray[1].split(endStr);
            str = tempArray[0];

            carDVTimestampStr = "Camera.Preview.MJPEG.TimeStamp.minute=";
            String hour = str;
            tempArray = content.split(carDVTimestampStr);
            tempArray = tempArray[1].split(endStr);
            str = tempArray[0];

            carDVTimestampStr = "Camera.Preview.MJPEG.TimeStamp.second=";
            String minute = str;
            tempArray = content.split(carDVTimestampStr);
            tempArray = tempArray[1].split(endStr);
            str = tempArray[0];
            String second = str;

            // Setters run only after all six keys were found; a missing key throws
            // ArrayIndexOutOfBoundsException out of the method first, so no half-filled object is
            // returned.
            carDVTimestamp.setYear(year);
            carDVTimestamp.setMonth(month);
            carDVTimestamp.setDay(day);
            carDVTimestamp.setHour(hour);
            carDVTimestamp.setMinute(minute);
            carDVTimestamp.setSecond(second);
        }
        return carDVTimestamp;
    }
}
