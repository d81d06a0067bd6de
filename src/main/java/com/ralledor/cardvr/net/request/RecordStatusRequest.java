/*
 * Requests the recording status from ApiUrls.getRecordStatusUrl and reads the record and mode
 * values of the key=value reply into a CarDVRecordStatus.
 */
package com.ralledor.cardvr.net.request;

import android.content.Context;
import android.text.TextUtils;

import com.ralledor.cardvr.api.ApiUrls;
import com.ralledor.cardvr.model.CarDVRecordStatus;
import com.ralledor.cardvr.net.Callback;

import java.net.URL;

public class RecordStatusRequest extends BaseRequest {

    public RecordStatusRequest(Context context, Callback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(String content) {
        return parseRecordStatus(content);
    }

    public void start() {
        URL url = ApiUrls.getRecordStatusUrl(context);
        getService().sendRequest(url != null ? url.toString() : "", this, false, false, false);
    }

    /**
     * Returns null unless the body starts with 0\nOK\n. Each value is the text between its key and
     * the next line break. Nothing is caught here, so a reply missing either key throws
     * ArrayIndexOutOfBoundsException to the caller instead of returning a partial object.
     */
    public CarDVRecordStatus parseRecordStatus(String content) {
        CarDVRecordStatus carDVRecordStatus = null;
        if (!TextUtils.isEmpty(content) && content.startsWith("0\nOK\n")) {
            carDVRecordStatus = new CarDVRecordStatus();
            String str = "";
            String carDVRecordStatusStr = "Camera.Preview.MJPEG.status.record=";
            String[] tempArray = content.split(carDVRecordStatusStr);
            tempArray = tempArray[1].split(System.getProperty("line.separator"));
            str = tempArray[0];
            carDVRecordStatus.setStatus(str);
            carDVRecordStatusStr = "Camera.Preview.MJPEG.status.mode=";
            tempArray = content.split(carDVRecordStatusStr);
            tempArray = tempArray[1].split(System.getProperty("line.separator"));
            str = tempArray[0];
            carDVRecordStatus.setMode(str);
        }
        return carDVRecordStatus;
    }
}
