/*
 * Settings screen with a fixed five-row list (version, app update, agreement, feedback, about) and
 * a logout button behind a confirmation dialog. onCreate computes versionName before initViews, so
 * row 0 has its text when first bound. Rows are drawn by position in SettingItemHolder.bind and
 * dispatched by position in its onClick, so both switches and getItemCount must change together.
 * The update row opens UpgradeActivity when that class can be loaded at runtime and otherwise
 * sends the user to the app's store page.
 */
package com.mibetro.mijia.app.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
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
import com.mibetro.mijia.app.R;
import com.mibetro.mijia.app.service.UserSession;
import com.mibetro.mijia.app.ui.BaseActivity;

public class SettingActivity extends BaseActivity {

    private RecyclerView list;
    private SettingAdapter adapter;

    private String versionName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setTitle(R.string.setting);

        PackageManager manager = getPackageManager();
        try {
            // Adds a "V" prefix: a package versionName of 2.1.0 shows as V2.1.0. If the package
            // lookup throws, versionName stays null and row 0 shows no value.
            versionName = "V"+manager.getPackageInfo(getPackageName(), 0).versionName;
            String debugId = "";
            if (!TextUtils.isEmpty(debugId)) {
                versionName = debugId + versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        initViews();
    }

    private void initViews() {
        list = (RecyclerView) findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setItemAnimator(new DefaultItemAnimator());
        list.setHasFixedSize(true);
        adapter = new SettingAdapter();
        list.setAdapter(adapter);

        // Logout happens only through the dialog's right button, so a single tap never logs out.
        findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessageDialog dialog = new MessageDialog(SettingActivity.this);

                dialog.setMessage(getString(R.string.setting_logout_confirm));
                dialog.setLeftButton(getString(R.string.cancel), null);
                dialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Runs only on confirm. What follows the logout is left to UserSession.
                        UserSession.getInstance(SettingActivity.this).logout();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Looks the class up by name with reflection, so this screen needs no compile-time reference
     * to it. A ClassNotFoundException falls back to openMarket.
     */
    private void openUpgrade() {
        Class upgradeClass;
        try {
            upgradeClass = Class.forName("com.mibetro.mijia.app.ui.activity.UpgradeActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            upgradeClass = null;
        }

        if (upgradeClass != null) {
            Intent i = new Intent(SettingActivity.this, upgradeClass);
            startActivity(i);
        } else {
            openMarket();
        }
    }

    private void openMarket() {
        try {
            // Builds a market: URI with this app's package id and limits the intent to the store
            // app package. Any exception, including no activity that can handle it, leads to the
            // error toast.
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage("com.android.vending");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            showToast(getString(R.string.setting_app_ota_market_error));
        }
    }


    /**
     * Uses the raw adapter type. The cast in onBindViewHolder holds because createHolder is the
     * only place holders are made.
     */
    public class SettingAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((SettingItemHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public SettingItemHolder createHolder(ViewGroup parent, int viewType) {
            return new SettingItemHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_setting, parent, false));
        }

        public void bindHolder(SettingItemHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            // Must match the cases 0 to 4 in SettingItemHolder.bind. A larger count would bind
            // rows that have no case.
            return 5;
        }
    }

    public class SettingItemHolder extends RecyclerView.ViewHolder implements View
            .OnClickListener {

        TextView nameView;
        TextView valueView;
        View arrowView;
        View dividerView;

        public SettingItemHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            valueView = (TextView) itemView.findViewById(R.id.value);
            arrowView = itemView.findViewById(R.id.list_arrow);
            dividerView = itemView.findViewById(R.id.divide);
            itemView.setOnClickListener(this);
        }

        /**
         * Each case sets every field because holders are recycled across positions. Row 4 hides
         * its divider as the last row. Row 0 hides the arrow and has no click case.
         */
        public void bind(int position) {
            switch (position) {
                case 0:
                    nameView.setText(R.string.version);
                    valueView.setText(versionName);
                    arrowView.setVisibility(View.GONE);
                    dividerView.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    nameView.setText(R.string.ota);
                    valueView.setText("");
                    arrowView.setVisibility(View.VISIBLE);
                    dividerView.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    nameView.setText(R.string.agreement_and_privacy);
                    valueView.setText("");
                    arrowView.setVisibility(View.VISIBLE);
                    dividerView.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    nameView.setText(R.string.feedback);
                    valueView.setText("");
                    arrowView.setVisibility(View.VISIBLE);
                    dividerView.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    nameView.setText(R.string.about);
                    valueView.setText("");
                    arrowView.setVisibility(View.VISIBLE);
                    dividerView.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public void onClick(View view) {
            // Positions 0 and any other unmatched value do nothing. That includes NO_POSITION
            // (-1), which getAdapterPosition returns while an update is pending.
            switch(getAdapterPosition()) {
                case 1:
                    openUpgrade();
                    break;
                case 2:
                    Intent intent = new Intent(SettingActivity.this, AgreementActivity.class);
                    intent.putExtra("agree", true);
                    startActivity(intent);
                    break;
                case 3:
                    startActivity(new Intent(SettingActivity.this, FeedBackActivity.class));
                    break;
                case 4:
                    startActivity(new Intent(SettingActivity.this, AboutActivity.class));
                    break;
            }
        }
    }

}
