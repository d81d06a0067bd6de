/*
 * Lists the current user's devices from the first platform device manager, shows an empty state
 * when there are none, and opens DeviceDetailActivity for a tapped row. loadDevices runs in
 * onResume, so the list is read again each time the screen returns to the foreground, for example
 * after the detail screen finishes. The adapter and view holder are inner classes that read the
 * activity's shared devices list. loadDevices changes that list in place and then notifies the
 * adapter.
 */
package com.mibetro.mijia.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.service.IPlatformDeviceManager;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.mijia.app.MiJiaApp;
import com.mibetro.mijia.app.R;
import com.mibetro.mijia.app.service.UserSession;
import com.mibetro.mijia.app.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class DeviceListActivity extends BaseActivity {
    private IPlatformDeviceManager deviceManager;
    /**
     * Created once and refilled on each reload. The adapter keeps no copy of its own, so its item
     * count and every bound row come from this list.
     */
    private List<PlatformDevice> devices = new ArrayList<PlatformDevice>();
    private RecyclerView recyclerView;
    private DeviceAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices_list);
        setTitle(R.string.mydevices);
        setMoreButton(R.drawable.ic_home_add, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener reads deviceManager at click time, after onCreate has assigned it,
                // and passes the logged-in user's id.
                deviceManager.addDevice(UserSession.getInstance(DeviceListActivity.this).loadProfile().getUserId());
            }
        });

        deviceManager = MiJiaApp.fromContext(this).getPlatformManagers().values().iterator().next();
        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        adapter = new DeviceAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadDevices();
    }

    public void loadDevices() {
        devices.clear();
        // This local variable shadows the field, and this.devices below is the adapter's backing
        // list. A null or empty result leaves that list empty after the clear above.
        List<PlatformDevice> devices = deviceManager.getDevices(UserSession.getInstance(this).loadProfile().getUserId());
        if (devices != null && devices.size() > 0) {
            this.devices.addAll(devices);
        }

        // Notifies the adapter after the clear and refill, so the item count it reports matches
        // the list.
        adapter.notifyDataSetChanged();

        // With no devices, shows the empty-state picture and text and hides the list. Otherwise it
        // removes any empty view and shows the list again.
        if (this.devices.size() <= 0) {
            showEmptyView(getResources().getDrawable(R.mipmap.ic_device_empty), getString(R.string.device_list_empty));
            recyclerView.setVisibility(View.GONE);
        } else {
            hideError();
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the raw Adapter type, so onBindViewHolder casts each holder. createHolder is the only
     * place holders are made, and it always returns a DeviceViewHolder, so the cast holds.
     */
    public class DeviceAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((DeviceViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public DeviceViewHolder createHolder(ViewGroup parent, int viewType) {
            return new DeviceViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_list, parent, false));
        }

        public void bindHolder(DeviceViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView icon;
        TextView nameView;
        View divider;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.device_icon);
            nameView = (TextView) itemView.findViewById(R.id.name);
            divider = itemView.findViewById(R.id.divider);
            itemView.setOnClickListener(this);
        }

        public void bind(int position) {
            PlatformDevice device = devices.get(position);
            icon.setImageResource(device.getBackgroundResId());
            // A non-empty alias wins. A null or empty alias falls back to the device name.
            String deviceName = TextUtils.isEmpty(device.getAlias()) ? device.getDeviceName() : device.getAlias();
            nameView.setText(deviceName);
            // Only rows below another row get a divider. With 3 devices, positions 0 and 1 show it
            // and position 2 hides it.
            divider.setVisibility(position < (devices.size() - 1) ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns NO_POSITION while a row is being removed or laid out
            // again. Ignoring those clicks keeps -1 from being used as an index into the list.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            PlatformDevice device = devices.get(getAdapterPosition());
            Intent intent = new Intent(DeviceListActivity.this, DeviceDetailActivity.class);
            // The device travels as a Parcelable under the "device" key. DeviceDetailActivity
            // reads it back and throws if it is missing.
            intent.putExtra("device", device);
            startActivity(intent);
        }
    }
}
