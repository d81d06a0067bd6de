/*
 * Builds a settings screen for a connected device: a list with up to four rows (screen power down,
 * G-sensor, Wi-Fi on power-on, timestamp) whose values come from two network reads. On resume the
 * timestamp is fetched first and its callbacks chain into the menu-settings fetch. A successful
 * settings fetch is copied onto the stored device record and the list is redrawn. The fields
 * timestamp and menuSettings are shared state: the view holder reads them to render each row and
 * to decide whether it is clickable, and the pick handlers write new values into them before
 * sending the matching request. Each change request shows a loading indicator and reports success
 * or failure with a toast.
 */
package com.ralledor.cardvr.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.ui.view.SelectDialog;
import com.mibetro.midrive.base.util.NetworkUtils;
import com.ralledor.cardvr.R;
import com.ralledor.cardvr.net.Callback;
import com.ralledor.cardvr.net.request.SetTimestampRequest;
import com.ralledor.cardvr.net.request.MenuSettingsRequest;
import com.ralledor.cardvr.net.request.LcdPowerRequest;
import com.ralledor.cardvr.net.request.PwrOnWifiRequest;
import com.ralledor.cardvr.net.request.GSensorRequest;
import com.ralledor.cardvr.net.request.TimestampRequest;
import com.ralledor.cardvr.model.CarDVTimestamp;
import com.ralledor.cardvr.model.DBDevice;
import com.ralledor.cardvr.model.MenuSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class DeviceSettingActivity extends BaseDeviceActivity {
    private RecyclerView recyclerView;
    private SettingAdapter adapter;
    private CarDVTimestamp timestamp;
    private MenuSettings menuSettings;
    private String[] resolutionNames;
    private String[] resolutionValues;
    /**
     * Each names array runs parallel to its values array: the label at index i in a names array is
     * shown for the device value at index i in the matching values array, so both resources must
     * keep the same length and order.
     */
    private String[] gSensorNames;
    private String[] gSensorValues;
    private String[] lcdPowerNames;
    private String[] lcdPowerValues;
    private String[] apkPwrOnWifiNames;
    private String[] apkPwrOnWifiValues;

    // Item types: 0 screen power down, 1 G-sensor, 2 Wi-Fi on power-on, 3 timestamp
    private List<Integer> menuItems = new ArrayList<Integer>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.midrv1_activity_setting);
        setTitle(getString(R.string.midr_v1_setting));
        // Rows are added in the order 0, 1, 3, and the Wi-Fi row is added last only when
        // isVersionOlder reports the firmware is not older than "1.0.11". An older firmware gives
        // [0, 1, 3] and three rows; a newer one gives [0, 1, 3, 2], so list position 2 is the
        // timestamp row, not the Wi-Fi row.
        menuItems.add(0);
        menuItems.add(1);
        menuItems.add(3);
        if (!NetworkUtils.isVersionOlder(getFWversion(), "1.0.11")) {
            menuItems.add(2);
        }

        resolutionNames = getResources().getStringArray(R.array.resolution_names);
        resolutionValues = getResources().getStringArray(R.array.resolution_values);
        gSensorNames = getResources().getStringArray(R.array.gsensor_names);
        gSensorValues = getResources().getStringArray(R.array.gsensor_values);
        lcdPowerNames = getResources().getStringArray(R.array.lcd_power_names);
        lcdPowerValues = getResources().getStringArray(R.array.lcd_power_values);
        apkPwrOnWifiNames = getResources().getStringArray(R.array.apk_pwr_On_wifi_names);
        apkPwrOnWifiValues = getResources().getStringArray(R.array.apk_pwr_On_wifi_values);

        // The adapter is created here, before onResume starts any load, so applySettingsToDevice
        // can call notifyDataSetChanged on an existing adapter when the data arrives.
        initRecyclerView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only missing data is fetched. With no timestamp, the whole chain runs: timestamp, then
        // menu settings. With a timestamp but no settings, only the settings are fetched. With
        // both loaded, nothing is requested. The loading indicator shown here is hidden only in
        // the loadMenuSettings callbacks, because loadTimestamp hands off to that request on every
        // outcome.
        if (timestamp == null) {
            showLoading();
            loadTimestamp();
        } else if (menuSettings == null) {
            showLoading();
            loadMenuSettings();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Both callbacks continue to loadMenuSettings, so a failed or empty timestamp read does not
     * block the settings. In that case timestamp keeps its old value (null on the first pass), the
     * timestamp row shows "----", and the next onResume runs the full chain again.
     */
    public void loadTimestamp() {
        TimestampRequest request = new TimestampRequest(this, new Callback<CarDVTimestamp>() {
            @Override
            public void onSuccess(CarDVTimestamp data) {
                if (data != null) {
                timestamp = data;
                }
                loadMenuSettings();
            }

            @Override
            public void onError(int code, String msg) {
                loadMenuSettings();
            }
        });
        request.start();
    }

    /**
     * Each outcome hides the loading indicator started by onResume. On error or null data,
     * menuSettings keeps its previous value, so the rows that depend on it stay "----" and stay
     * unclickable. The device record is updated only when the data is non-null.
     */
    public void loadMenuSettings() {
        MenuSettingsRequest request = new MenuSettingsRequest(this, new Callback<MenuSettings>() {
            @Override
            public void onSuccess(MenuSettings data) {
                hideLoading();
                if (data != null) {
                    menuSettings = data;
                    applySettingsToDevice();
                } else {
                    showToast(getString(R.string.midr_v1_connect_device_error));
                }
            }

            @Override
            public void onError(int code, String msg) {
                hideLoading();
                showToast(getString(R.string.midr_v1_connect_device_error));
            }
        });
        request.start();
    }


    /**
     * setGSensor, setScreenPowerDown and setWifi work the same way. The click handler has already
     * written the chosen value into menuSettings and redrawn the row. These callbacks only hide
     * the loading indicator and show a toast chosen by the Boolean result. Neither callback
     * changes menuSettings, so the row keeps the chosen value whatever the result.
     */
    public void setGSensor(String value) {
        showLoading();
        GSensorRequest request = new GSensorRequest(this, new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                hideLoading();
                showToast(getString(data ? R.string.midr_v1_set_gsensor_success : R.string.midr_v1_set_gsensor_error));
            }

            @Override
            public void onError(int code, String msg) {
                hideLoading();
                showToast(getString(R.string.midr_v1_set_gsensor_error));
            }
        });
        request.sendRequest(value);
    }

    public void setScreenPowerDown(String value) {
        showLoading();
        LcdPowerRequest request = new LcdPowerRequest(this, new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                hideLoading();
                showToast(getString(data ? R.string.midr_v1_set_screen_power_down_success : R.string.midr_v1_set_screen_power_down_error));
            }

            @Override
            public void onError(int code, String msg) {
                hideLoading();
                showToast(getString(R.string.midr_v1_set_screen_power_down_error));
            }
        });
        request.sendRequest(value);
    }

    public void setWifi(String value) {
        showLoading();
        PwrOnWifiRequest request = new PwrOnWifiRequest(this, new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                hideLoading();
                showToast(getString(data ? R.string.midr_v1_wifi_setting_success : R.string.midr_v1_wifi_setting_error));
            }

            @Override
            public void onError(int code, String msg) {
                hideLoading();
                showToast(getString(R.string.midr_v1_wifi_setting_error));
            }
        });
        request.sendRequest(value);
    }

    /**
     * Takes no argument. It is called after the confirm handler has written the current time into
     * the fields of timestamp and redrawn the row.
     */
    public void setTimestamp() {
        showLoading();
        SetTimestampRequest request = new SetTimestampRequest(this, new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                hideLoading();
                showToast(getString(data ? R.string.midr_v1_set_timeStamp_success : R.string.midr_v1_set_timeStamp_error));
            }
            @Override
            public void onError(int code, String msg) {
                hideLoading();
                showToast(getString(R.string.midr_v1_set_timeStamp_error));
            }
        });
        request.sendRequest();
    }

    /**
     * Copies each non-empty string field of menuSettings onto the device returned by getDevice, so
     * a blank or missing field leaves the stored value as it was. FWversionDate is checked only
     * for null. The loaded timestamp's date is copied when present, and reloadDevice then runs
     * once after all the setters. menuItems is fixed in onCreate, so a firmware version copied
     * here does not add or remove the Wi-Fi row until the activity is created again.
     */
    public void applySettingsToDevice() {
        if (menuSettings != null) {
            DBDevice device = getDevice();
            if (!TextUtils.isEmpty(menuSettings.getLCDPower())) {
                device.setLCDPower(menuSettings.getLCDPower());
            }
            if (!TextUtils.isEmpty(menuSettings.getGSensor())) {
                device.setGSensor(menuSettings.getGSensor());
            }
        if (!TextUtils.isEmpty(menuSettings.getFWversion())) {
          device.setFWversion(menuSettings.getFWversion());
        }
        if (menuSettings.getFWversionDate() != null) {
          device.setFWversionDate(menuSettings.getFWversionDate());
        }
        if (!TextUtils.isEmpty(menuSettings.getApkPwrOnWifi())) {
            device.setApkPwrOnWifi(menuSettings.getApkPwrOnWifi());
        }
        if (!TextUtils.isEmpty(menuSettings.getApkLanguage())) {
          device.setApkLanguage(menuSettings.getApkLanguage());
        }
        if (!TextUtils.isEmpty(menuSettings.getApkTFStatus())) {
          device.setApkTFStatus(menuSettings.getApkTFStatus());
        }
        if (!TextUtils.isEmpty(menuSettings.getApkEventStorageAvailable())) {
          device.setApkEventStorageAvailable(menuSettings.getApkEventStorageAvailable());
        }
        if (!TextUtils.isEmpty(menuSettings.getApkNormalStorageAvailable())) {
          device.setApkNormalStorageAvailable(menuSettings.getApkNormalStorageAvailable());
        }
            if (timestamp != null) {
                device.setTimestamp(timestamp.getDate());
            }
            reloadDevice();
        }
        // This refresh sits outside the null check, so the list is redrawn even when menuSettings
        // is null.
        adapter.notifyDataSetChanged();
    }

    private void initRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Row changes never resize the RecyclerView itself, which lets it skip relayout of its
        // parent on item updates.
        recyclerView.setHasFixedSize(true);
        adapter = new SettingAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * The three indexOf methods do a linear search with equals on the array element. A value that
     * is null or not found returns 0. For example, a device value missing from apkPwrOnWifiValues
     * renders apkPwrOnWifiNames[0] and preselects that first entry in the dialog.
     */
    public int indexOfApkPwrOnWifi(String value) {
        for (int index = 0; index < apkPwrOnWifiValues.length; index++) {
            if (apkPwrOnWifiValues[index].equals(value)) {
                return index;
            }
        }
        return 0;
    }

    public int indexOfLcdPower(String value) {
        for (int index = 0; index < lcdPowerValues.length; index++) {
            if (lcdPowerValues[index].equals(value)) {
                return index;
            }
        }
        return 0;
    }

    public int indexOfGSensor(String value) {
        for (int index = 0; index < gSensorValues.length; index++) {
            if (gSensorValues[index].equals(value)) {
                return index;
            }
        }
        return 0;
    }

    /**
     * A row's kind comes from menuItems.get(position), not from the position itself, and the row
     * count is the size of menuItems, which is three or four.
     */
    public class SettingAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((SettingViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public SettingViewHolder createHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the row view itself.
            return new SettingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.midrv1_item_setting, parent, false));
        }

        public void bindHolder(SettingViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return menuItems.size();
        }

    }

    public class SettingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameText;
        TextView valueText;
        View arrowView;
        View dividerView;

        public SettingViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.name);
            valueText = (TextView) itemView.findViewById(R.id.value);
            arrowView = itemView.findViewById(R.id.list_arrow);
            dividerView = itemView.findViewById(R.id.divide);
        }

        /**
         * Each case either sets or clears the click listener. Holders are reused across rows, so
         * without the clear a recycled row whose data is missing would keep the previous row's
         * listener. A row is clickable only when its value is loaded; otherwise it shows "----".
         */
        public void bind(int position) {
            switch ((int)menuItems.get(position)) {
                case 0:
                    nameText.setText(R.string.midr_v1_screen_power_down_title);
                    if (menuSettings != null && !TextUtils.isEmpty(menuSettings.getLCDPower())) {
                        valueText.setText(lcdPowerNames[indexOfLcdPower(menuSettings.getLCDPower())]);
                        itemView.setOnClickListener(this);
                    } else {
                        valueText.setText("----");
                        itemView.setOnClickListener(null);
                    }
                    dividerView.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    nameText.setText(R.string.midr_v1_gsensor_title);
                    if (menuSettings != null && !TextUtils.isEmpty(menuSettings.getGSensor())) {
                        valueText.setText(gSensorNames[indexOfGSensor(menuSettings.getGSensor())]);
                        itemView.setOnClickListener(this);
                    } else {
                        valueText.setText("----");
                        itemView.setOnClickListener(null);
                    }
                    dividerView.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    nameText.setText(R.string.midr_v1_wifi_setting);
                    // Unlike rows 0 and 1, this row checks only for null. An empty string renders
                    // the first label and makes the row clickable, but onClick's emptiness check
                    // then opens no dialog.
                    if (menuSettings != null && menuSettings.getApkPwrOnWifi() != null) {
                        valueText.setText(apkPwrOnWifiNames[indexOfApkPwrOnWifi(menuSettings.getApkPwrOnWifi())]);
                        itemView.setOnClickListener(this);
                    } else {
                        valueText.setText("----");
                        itemView.setOnClickListener(null);
                    }
                    // The divider is hidden only for the Wi-Fi row, which onCreate appends last
                    // when it is present.
                    dividerView.setVisibility(View.GONE);
                    break;
                case 3:
                    nameText.setText(R.string.midr_v1_timeStamp_title);
                    if (timestamp != null) {
                        valueText.setText(timestamp.formatDateString(DeviceSettingActivity.this));
                        itemView.setOnClickListener(this);
                    } else {
                        valueText.setText("----");
                        itemView.setOnClickListener(null);
                    }
                    dividerView.setVisibility(View.VISIBLE);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time and mapped through menuItems to the row kind,
            // matching bind.
            switch ((int)menuItems.get(getAdapterPosition())) {
                case 0:
                    if (menuSettings != null && !TextUtils.isEmpty(menuSettings.getLCDPower())) {
                        // The index is captured when the dialog opens and used both as the
                        // preselected entry and to ignore picking the same option. For example, if
                        // the current value matches lcdPowerValues[1], then index is 1: picking
                        // position 1 does nothing, while picking 0 writes lcdPowerValues[0]. The
                        // new value goes into menuSettings first, so notifyItemChanged redraws the
                        // row from it before the request is sent.
                        final int index = indexOfLcdPower(menuSettings.getLCDPower());
                        SelectDialog selectDialog = new SelectDialog(DeviceSettingActivity.this);
                        selectDialog.setTitleText(getString(R.string.midr_v1_screen_power_down_title));
                        selectDialog.setItems(Arrays.asList(lcdPowerNames), index);
                        selectDialog.setOnSelectListener(new SelectDialog.OnSelectListener() {
                            @Override
                            public void onSelect(int position) {
                                if (position != index) {
                                    String value = lcdPowerValues[position];
                                    menuSettings.setLCDPower(value);
                                    adapter.notifyItemChanged(getAdapterPosition());
                                    setScreenPowerDown(value);
                                }
                            }
                        });
                        selectDialog.show();
                    }
                    break;
                case 1:
                    if (menuSettings != null && !TextUtils.isEmpty(menuSettings.getGSensor())) {
                        // Same flow as the screen power row, using the G-sensor arrays and
                        // setGSensor.
                        final int index = indexOfGSensor(menuSettings.getGSensor());
                        SelectDialog selectDialog = new SelectDialog(DeviceSettingActivity.this);
                        selectDialog.setTitleText(getString(R.string.midr_v1_gsensor_title));
                        selectDialog.setItems(Arrays.asList(gSensorNames), index);
                        selectDialog.setOnSelectListener(new SelectDialog.OnSelectListener() {
                            @Override
                            public void onSelect(int position) {
                                if (position != index) {
                                    String value = gSensorValues[position];
                                    menuSettings.setGSensor(value);
                                    adapter.notifyItemChanged(getAdapterPosition());
                                    setGSensor(value);
                                }
                            }
                        });
                        selectDialog.show();
                    }
                    break;
                case 2:
                    if (menuSettings != null && !TextUtils.isEmpty(menuSettings.getApkPwrOnWifi())) {
                        // Same flow again, using the Wi-Fi arrays and setWifi. The emptiness check
                        // here is stricter than the one in bind.
                        final int index = indexOfApkPwrOnWifi(menuSettings.getApkPwrOnWifi());
                        SelectDialog selectDialog = new SelectDialog(DeviceSettingActivity.this);
                        selectDialog.setTitleText(getString(R.string.midr_v1_wifi_setting));
                        selectDialog.setItems(Arrays.asList(apkPwrOnWifiNames), index);
                        selectDialog.setOnSelectListener(new SelectDialog.OnSelectListener() {
                            @Override
                            public void onSelect(int position) {
                                if (position != index) {
                                    String value = apkPwrOnWifiValues[position];
                                    menuSettings.setApkPwrOnWifi(value);
                                    adapter.notifyItemChanged(getAdapterPosition());
                                    setWifi(value);
                                }
                            }
                        });
                        selectDialog.show();
                    }
                    break;
                case 3:
                    // This dialog is reachable only when timestamp is non-null, because bind
                    // attaches the click listener to this row only then; the confirm handler
                    // relies on that when it writes to timestamp. The cancel button gets no
                    // listener, so it just dismisses the dialog.
                    MessageDialog dialog = new MessageDialog(DeviceSettingActivity.this);
                    dialog.setTitleText(getString(R.string.midr_v1_timeStamp_title));
                    dialog.setMessage(getString(R.string.midr_v1_timeStamp_msg));
                    dialog.setLeftButton(getString(R.string.cancel), null);
                    dialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Calendar c = Calendar.getInstance();
                            // The current local time is formatted as six dash-separated,
                            // zero-padded fields, and splitting on "-" yields exactly six parts in
                            // year, month, day, hour, minute, second order. HH is 24-hour, so
                            // 2:05:09 pm gives "14", "05", "09" for the last three parts.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                            String[] timestampArray = sdf.format(c.getTime()).split("-");
                            timestamp.setYear(timestampArray[0]);
                            timestamp.setMonth(timestampArray[1]);
                            timestamp.setDay(timestampArray[2]);
                            timestamp.setHour(timestampArray[3]);
                            timestamp.setMinute(timestampArray[4]);
                            timestamp.setSecond(timestampArray[5]);
                            // The row is redrawn from the updated timestamp before the request is
                            // sent, so the new time shows immediately whatever the device replies.
                            adapter.notifyItemChanged(getAdapterPosition());
                            setTimestamp();
                        }
                    });
                    dialog.show();
                    break;
            }
        }
    }
}
