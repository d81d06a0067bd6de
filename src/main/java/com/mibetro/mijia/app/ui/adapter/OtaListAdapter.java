/*
 * Builds the flat list of rows for a firmware update screen and binds them into a RecyclerView.
 * The constructor fixes the rows once. With no firmware record it lists only the devices; with
 * one, it adds a label and one row per description line, then a label and the devices. Each row
 * carries its view type (0 label, 1 remark, 2 device), which drives both view creation and
 * binding.
 */
package com.mibetro.mijia.app.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.util.NetworkUtils;
import com.mibetro.mijia.app.R;
import com.mibetro.mijia.app.model.DBDeviceOtaInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OtaListAdapter extends RecyclerView.Adapter<OtaListAdapter.ItemViewHolder> {

    private Context context;
    /**
     * Public and mutable: rows changed from outside only appear after the adapter is notified of
     * the change.
     */
    public List<ListItem> items;
    /**
     * When null there is no firmware to compare against, so every device row hides its marker.
     */
    private DBDeviceOtaInfo ota;

    public OtaListAdapter(Context context, DBDeviceOtaInfo ota, List<PlatformDevice> devices) {
        this.context = context;
        this.ota = ota;
        items = new ArrayList<>();
        if (ota == null) {
            if (devices != null) {
                for (PlatformDevice d : devices) {

                    items.add(new DeviceItem(d));
                }
            }
        } else {
            List<String> remarks = new ArrayList<String>();
            if (!TextUtils.isEmpty(ota.getDescription())) {
                // Each line of the description becomes one remark row, so "Fix A\nFix B" gives two
                // rows. split drops trailing empty strings, but a blank line in the middle still
                // produces an empty row.
                String[] infos = ota.getDescription().split("\n");

                if (infos != null && infos.length > 0) {
                    remarks = Arrays.asList(infos);
                }
            }
            // Each label is added only when its section has rows, so an empty description or
            // device list adds no heading.
            if (remarks.size() > 0) {
                items.add(new LabelItem(context.getString(R.string.setting_device_ota_remark_label)));
            }
            for (String r : remarks) {
                items.add(new RemarkItem(r));
            }
            if (devices != null && devices.size() > 0) {
                items.add(new LabelItem(context.getString(R.string.setting_device_ota_version_label)));
            }
            if (devices != null) {
                for (PlatformDevice d : devices) {
                    items.add(new DeviceItem(d));
                }
            }

        }
    }

    /**
     * The three item classes use types 0, 1 and 2. Any other type leaves the holder null.
     */
    @Override
    public OtaListAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        OtaListAdapter.ItemViewHolder holder = null;
        switch (viewType) {
            case 0:
                holder = new OtaListAdapter.ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ota_label, parent, false));
                break;
            case 1:
                holder = new OtaListAdapter.ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ota_remark, parent, false));
                break;
            case 2:
                holder = new OtaListAdapter.ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ota_device, parent, false));
                break;

        }
        return holder;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes from the row itself, so it matches the cast in bindItem as long as rows
        // are built through the subclasses.
        return items.get(position).viewType;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        holder.bindItem(items.get(position));
    }

    public class ListItem {
        int viewType;

        public ListItem(int viewType) {
            this.viewType = viewType;
        }
    }

    public class LabelItem extends ListItem {
        String label;

        public LabelItem(String label) {
            super(0);
            this.label = label;
        }
    }

    public class RemarkItem extends ListItem {
        String remark;

        public RemarkItem(String remark) {
            super(1);
            this.remark = remark;
        }
    }

    public class DeviceItem extends ListItem {
        PlatformDevice device;

        public DeviceItem(PlatformDevice device) {
            super(2);
            this.device = device;
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView versionView;
        View newerIcon;

        /**
         * All three views are looked up for every layout, but only device rows use versionView and
         * newerIcon.
         */
        public ItemViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            versionView = (TextView) itemView.findViewById(R.id.version);
            newerIcon = itemView.findViewById(R.id.newer);
        }


        public void bindItem(ListItem item) {
            switch (getItemViewType()) {
                case 0:
                    nameView.setText(((LabelItem) item).label);
                    break;
                case 1:
                    nameView.setText(((RemarkItem) item).remark);
                    break;
                case 2:
                    PlatformDevice d = ((DeviceItem) item).device;
                    // Shows the alias whenever it is non-null, even when it is empty, and falls
                    // back to the device name otherwise.
                    nameView.setText(d.getAlias() == null ? d.getDeviceName() : d.getAlias());
                    versionView.setText(d.getVersion());
                    if(ota==null){
                        newerIcon.setVisibility(View.GONE);
                    }else if(NetworkUtils.isVersionOlder(d.getVersion(), ota.getVersion())){
                        newerIcon.setVisibility(View.VISIBLE);
                    }else{
                        newerIcon.setVisibility(View.INVISIBLE);
                    }
                    break;

            }

        }
    }
}
