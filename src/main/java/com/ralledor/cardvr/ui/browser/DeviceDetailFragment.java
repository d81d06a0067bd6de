/*
 * Shows one stored device as a fixed eight-row list and lets the user rename it. createView builds
 * the RecyclerView with a DetailAdapter, gets the DeviceDbService, then loads the DBDevice whose
 * MAC matches the PlatformDevice passed under the "device" argument. The adapter maps each
 * position to one of three row layouts. DetailViewHolder fills the label/value rows from the
 * shared device field. Tapping the name row opens an InputDialog; the confirmed text is saved as
 * the alias and that row is redrawn. Rows are bound during layout, after createView has returned,
 * so device is already set when they read it.
 */
package com.ralledor.cardvr.ui.browser;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.ui.BaseFragment;
import com.mibetro.midrive.base.ui.CustomActivity;
import com.mibetro.midrive.base.ui.view.InputDialog;
import com.mibetro.midrive.base.util.LogUtil;
import com.ralledor.cardvr.R;
import com.ralledor.cardvr.model.DBDevice;
import com.ralledor.cardvr.service.DeviceDbService;

public class DeviceDetailFragment extends BaseFragment {
    private static final String TAG = DeviceDetailFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private DetailAdapter adapter;

    private DeviceDbService deviceStore;
    /**
     * Set once by loadDevice and read by every bind and click. The rename dialog changes its alias
     * in place before saving it.
     */
    private DBDevice device;

    @Override
    public void createView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // With attachToRoot true, inflate adds the layout to container and returns container
        // itself, so initList searches for the list inside container.
        View root = layoutInflater.inflate(R.layout.midrv1_fragment_device_detail, container, true);
        initList(root);

        // deviceStore must be assigned before loadDevice, which reads it.
        deviceStore = DeviceDbService.getInstance(getContext());

        loadDevice();
    }

    private void initList(View root) {
        recyclerView = (RecyclerView) root.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The row count is fixed at eight and rows are only rebound, never added or removed, so
        // the list's own size does not depend on its contents.
        recyclerView.setHasFixedSize(true);
        adapter = new DetailAdapter();
        recyclerView.setAdapter(adapter);
    }

    private void loadDevice() {
        // The fragment must be created with an arguments Bundle that holds a PlatformDevice under
        // "device".
        PlatformDevice platformDevice =  getArguments().getParcelable("device");

        // A missing argument and a MAC with no stored record both fail view creation with the same
        // exception.
        if(platformDevice == null){
            LogUtil.debug(TAG, "not an available device!");
            throw new IllegalArgumentException("not an available device!");
        }
        device = deviceStore.loadDevice(platformDevice.getMac());
        if(device == null){
            LogUtil.debug(TAG, "not an available device!");
            throw new IllegalArgumentException("not an available device!");
        }
    }

    /**
     * Eight fixed rows. Positions 0, 2 and 4 use view type 0 (the empty layout), position 1 uses
     * type 1 (the head layout), and positions 3, 5, 6 and 7 use type 2 (the label/value layout).
     * Since getItemCount is 8, the super fallback is reached only for positions outside 0..7.
     */
    public class DetailAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemViewType(int position) {
            switch (position) {
                case 0:
                case 2:
                case 4:
                    return 0;
                case 1:
                    return 1;
                case 3:
                case 5:
                case 6:
                case 7:
                    return 2;
            }
            return super.getItemViewType(position);
        }

        @Override
        public int getItemCount() {
            return 8;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((DetailViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        /**
         * All three layouts are wrapped in the same DetailViewHolder class. Rows of types 0 and 1
         * are never filled, because bind only handles positions 3, 5, 6 and 7.
         */
        public DetailViewHolder createHolder(ViewGroup parent, int viewType) {
            DetailViewHolder holder = null;
            switch (viewType) {
                case 0:
                    holder = new DetailViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.midrv1_item_device_detail_empty, parent, false));
                    break;
                case 1:
                    holder = new DetailViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.midrv1_item_device_detail_head, parent, false));
                    break;
                case 2:
                    holder = new DetailViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.midrv1_item_device_detail, parent, false));
                    break;
            }
            return holder;
        }

        public void bindHolder(DetailViewHolder holder, int position) {
            holder.bind(position);
        }
    }

    public class DetailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView nameView;
        TextView valueView;
        View arrowView;
        View dividerView;

        public DetailViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            valueView = (TextView) itemView.findViewById(R.id.value);
            arrowView = itemView.findViewById(R.id.list_arrow);
            dividerView = itemView.findViewById(R.id.divide);
        }

        /**
         * Holders of the same view type are recycled between positions 3, 5, 6 and 7. Each case
         * therefore sets the arrow, the click listener and the divider explicitly. Only position 3
         * gets the arrow and a click handler. Positions 5 and 6 show a divider, and 3 and 7 hide
         * it.
         */
        public void bind(int position) {
            switch (position) {
                case 3:
                    nameView.setText(R.string.midr_v1_device_detail_name);
                    // TextUtils.isEmpty is true for both null and "", so the device name is shown
                    // whenever no alias has been set.
                    String alias = TextUtils.isEmpty(device.getAlias()) ? device.getName() : device.getAlias();
                    valueView.setText(alias);
                    arrowView.setVisibility(View.VISIBLE);
                    itemView.setOnClickListener(this);
                    dividerView.setVisibility(View.GONE);
                    break;
                case 5:
                    nameView.setText(R.string.midr_v1_device_detail_model);
                    // The value is the platform-name string followed directly by the model, with
                    // no separator added.
                    valueView.setText(getString(R.string.midr_v1_platform_name) + device.getModel());
                    arrowView.setVisibility(View.GONE);
                    itemView.setOnClickListener(null);
                    dividerView.setVisibility(View.VISIBLE);
                    break;
                case 6:
                    nameView.setText(R.string.midr_v1_device_detail_mac);
                    valueView.setText(device.getMac());
                    arrowView.setVisibility(View.GONE);
                    itemView.setOnClickListener(null);
                    dividerView.setVisibility(View.VISIBLE);
                    break;
                case 7:
                    nameView.setText(R.string.midr_v1_device_detail_fw_version);
                    valueView.setText(device.getFWversion());
                    arrowView.setVisibility(View.GONE);
                    itemView.setOnClickListener(null);
                    dividerView.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            // The listener is only attached at position 3. The position check guards against a
            // holder that was rebound elsewhere while the click was pending.
            int index = getAdapterPosition();
            if(index == 3){
                // Pre-fills the dialog with the same alias-or-name text that row 3 displays.
                String alias = TextUtils.isEmpty(device.getAlias()) ? device.getName() : device.getAlias();
                InputDialog inputDialog = new InputDialog(getContext());
                inputDialog.setTitleText(getString(R.string.midr_v1_device_detail_name));
                inputDialog.setInitialText(alias);
                inputDialog.setHint(getString(R.string.midr_v1_device_detail_name_hint));
                // The dialog is configured to accept between 1 and 20 characters.
                inputDialog.setMinLength(1);
                inputDialog.setMaxLength(20);
                inputDialog.setOnConfirmListener(new InputDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm(String inputText) {
                        // Updates the in-memory record, persists it, and then rebinds row 3, which
                        // reads the new alias back from device.
                        device.setAlias(inputText);
                        deviceStore.saveDevice(device);
                        adapter.notifyItemChanged(3);
                        // The confirmation toast appears only when the hosting activity is a
                        // CustomActivity.
                        if(getActivity() instanceof CustomActivity){
                            ((CustomActivity)getActivity()).showToast(getString(R.string.midr_v1_device_detail_change_success));
                        }
                    }
                });
                inputDialog.show();
            }
        }
    }
}
