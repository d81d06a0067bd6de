/*
 * Turns update info and a device into a flat list of typed rows for a RecyclerView: label rows,
 * remark rows and one device row. The constructor fixes the list once. getItemViewType reads each
 * row's viewType, createItemHolder inflates the matching layout, and ItemHolder.bind casts the row
 * back by that same type. The types are 0 for a label, 1 for a remark and 2 for the device, set by
 * the Item subclass constructors.
 */
package com.ralledor.cardvr.ui.ota;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralledor.cardvr.R;
import com.ralledor.cardvr.model.DBDevice;
import com.ralledor.cardvr.model.OtaInfo;

import java.util.ArrayList;
import java.util.List;

public class OtaItemAdapter extends RecyclerView.Adapter<OtaItemAdapter.ItemHolder> {

    private Context context;
    public List<Item> items;

    @Override
    public OtaItemAdapter.ItemHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createItemHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(OtaItemAdapter.ItemHolder holder, int position) {
        bindItemHolder(holder, position);
    }


    /**
     * Without otaInfo the list is only the device row. Example: two remarks give five rows, namely
     * remark label, remark, remark, version label and device; with no remarks the remark label is
     * dropped, leaving the version label and the device.
     */
    public OtaItemAdapter(Context context, OtaInfo otaInfo, DBDevice device) {
        this.context = context;
        items = new ArrayList<>();
        if (otaInfo == null) {
            items.add(new DeviceItem(device));
        } else {
            List<String> remarks = otaInfo.getRemarks();
            if (remarks.size() > 0) {
                items.add(new LabelItem(this.context.getString(R.string.midr_v1_device_ota_remark_label)));
            }
            for (String remark : remarks) {
                items.add(new RemarkItem(remark));
            }
            items.add(new LabelItem(this.context.getString(R.string.midr_v1_device_ota_version_label)));
            items.add(new DeviceItem(device));
        }
    }

    /**
     * Types 0, 1 and 2 each inflate their own layout, with attachToRoot false because RecyclerView
     * adds the view itself.
     */
    public ItemHolder createItemHolder(ViewGroup viewGroup, int viewType) {
        ItemHolder holder = null;
        switch (viewType) {
            case 0:
                holder = new ItemHolder(
                        LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.midrv1_item_ota_label, viewGroup, false));
                break;
            case 1:
                holder = new ItemHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.midrv1_item_ota_remark, viewGroup, false));
                break;
            case 2:
                holder = new ItemHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.midrv1_item_ota_device, viewGroup, false));
                break;
        }
        return holder;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    public void bindItemHolder(ItemHolder holder, int position) {
        holder.bind(items.get(position));
    }

    public class Item {
        /**
         * The value createItemHolder and bind both switch on: 0 for a label, 1 for a remark, 2 for
         * the device.
         */
        int viewType;

        public Item(int viewType) {
            this.viewType = viewType;
        }
    }

    public class LabelItem extends Item {
        String text;

        public LabelItem(String text) {
            super(0);
            this.text = text;
        }
    }

    public class RemarkItem extends Item {
        String text;

        public RemarkItem(String text) {
            super(1);
            this.text = text;
        }
    }

    public class DeviceItem extends Item {
        DBDevice device;

        public DeviceItem(DBDevice device) {
            super(2);
            this.device = device;
        }
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView versionView;

        /**
         * Both views are looked up in every layout; a layout without one of the ids leaves that
         * field null, and only device rows use versionView.
         */
        public ItemHolder(View itemView) {
            super(itemView);
            this.nameView = (TextView) itemView.findViewById(R.id.name);
            this.versionView = (TextView) itemView.findViewById(R.id.version);
        }

        public void bind(Item item) {
            // The holder's type, fixed when the holder is created, decides the cast, so a row's
            // subclass must match its viewType.
            switch (getItemViewType()) {
                case 0:
                    nameView.setText(((LabelItem) item).text);
                    break;
                case 1:
                    nameView.setText(((RemarkItem) item).text);
                    break;

                case 2:
                    DBDevice device = ((DeviceItem) item).device;
                    // Only a null alias falls back to the name; an empty alias is shown as it is.
                    nameView.setText(device.getAlias() == null ? device.getName() : device.getAlias());
                    versionView.setText(device.getFWversion());
                    break;
            }
        }
    }
}
