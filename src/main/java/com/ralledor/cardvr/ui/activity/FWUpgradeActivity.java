/*
 * Shows the firmware package known for the connected device model and sends it to the device over
 * the network. onCreate looks up the OtaInfo for the model, and refreshUi fills the version, date,
 * size and detail list from it, or hides the panel when there is none. The push button, once
 * confirmed, calls pushFirmware. That method opens a progress dialog and starts a FileUploader
 * whose listener updates the progress and, on failure, offers a retry that calls pushFirmware
 * again with a higher attempt count. Cancelling the progress dialog, including from onPause, sets
 * the cancelled flag and stops the uploader.
 */
package com.ralledor.cardvr.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.ui.view.HorizontalProgressDialog;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.NetworkUtils;
import com.ralledor.cardvr.MstarDeviceManager;
import com.ralledor.cardvr.R;
import com.ralledor.cardvr.model.OtaInfo;
import com.ralledor.cardvr.net.request.FileUploader;
import com.ralledor.cardvr.ui.ota.OtaItemAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FWUpgradeActivity extends BaseDeviceActivity {

    /**
     * Null when the manager has no package for this model; refreshUi then hides otaContainer.
     */
    private OtaInfo otaInfo;
    private View otaContainer;
    private ImageView deviceIcon;
    private TextView lastVersion;
    private TextView lastVersionDate;
    private TextView lastVersionSize;
    private RecyclerView detailList;
    private View pushButton;
    private HorizontalProgressDialog progressDialog;
    private FileUploader uploader;
    /**
     * Set by cancelUpload and cleared at the start of each pushFirmware; while it is set,
     * onProgress ignores callbacks.
     */
    private boolean cancelled;
    /**
     * Holds whichever confirmation or result dialog is open, so a new dialog can dismiss the
     * previous one first and onPause can dismiss it.
     */
    private MessageDialog dialog;
    private SimpleDateFormat dateFormat;
    /**
     * Together with lastProgressTime this is the previous progress sample used for the speed
     * calculation; -1 means no sample has been taken yet for the current upload.
     */
    private long lastUploadedBytes;
    private long lastProgressTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.midrv1_activity_device_ota);
        setTitle(R.string.midr_v1_device_ota);
        dateFormat = new SimpleDateFormat(
                getString(R.string.date_format_yyyyMMdd));
        // Must run before refreshUi, which reads otaInfo; the lookup is keyed by the device model.
        otaInfo = MstarDeviceManager.getInstance(this).getOtaInfo(getModel());
        initViews();
        refreshUi();
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The progress dialog is cancelled rather than dismissed, which runs its cancel listener,
        // so leaving the screen also stops a running upload.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    private void initViews() {
        otaContainer = findViewById(R.id.ota_container);
        deviceIcon = (ImageView) findViewById(R.id.device_icon);
        lastVersion = (TextView) findViewById(R.id.last_version);
        lastVersionDate = (TextView) findViewById(R.id.last_version_date);
        lastVersionSize = (TextView) findViewById(R.id.last_version_size);
        detailList = (RecyclerView) findViewById(R.id.mota_detail_list);
        pushButton = findViewById(R.id.push);
        detailList.setLayoutManager(new LinearLayoutManager(this));
        detailList.setItemAnimator(new DefaultItemAnimator());
        detailList.setHasFixedSize(true);
        pushButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The push is offered only when the package path is set and that file exists
                // locally; otherwise the click does nothing.
                if (!TextUtils.isEmpty(otaInfo.getFile()) && new File(otaInfo.getFile()).exists()) {
                    MessageDialog dialog = new MessageDialog(FWUpgradeActivity.this);
                    dialog.setMessage(getString(R.string.midr_v1_device_ota_push_alert));
                    dialog.setLeftButton(getString(R.string.cancel), null);
                    dialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The first upload starts at attempt 0; each retry from the failure
                            // dialog adds one.
                            pushFirmware(0);
                        }
                    });
                    dialog.show();
                }
            }
        });
    }



    public void refreshUi() {
        if (otaInfo != null) {
            otaContainer.setVisibility(View.VISIBLE);
        } else {
            otaContainer.setVisibility(View.GONE);
            return;
        }
        deviceIcon.setImageResource(R.mipmap.midrv1_device_icon);
        lastVersion.setText(getString(R.string.midr_v1_device_ota_new_version,
                otaInfo.getVersion()));
        // When the package has no upload time, the current date is shown; when it has no size,
        // zero bytes is shown.
        if (otaInfo.getUploadTime() != null) {
            lastVersionDate.setText(dateFormat.format(new Date(otaInfo
                    .getUploadTime())));
        }else {
            lastVersionDate.setText(dateFormat.format(new Date()));
        }
        if (otaInfo.getSize() != null) {
            lastVersionSize.setText(NetworkUtils.formatFileSize(
                    otaInfo.getSize(), "B", 1));
        }else {
            lastVersionSize.setText(NetworkUtils.formatFileSize(
                    0, "B", 1));
        }
        detailList
                .setAdapter(new OtaItemAdapter(this, otaInfo, getDevice()));
    }

    /**
     * A failure on attempt 0, 1 or 2 shows a retry dialog that calls this again with attempt + 1,
     * while a failure on attempt 3 closes the activity. One push therefore runs at most four
     * uploads. Each call builds a new progress dialog and uploader.
     */
    public void pushFirmware(final int attempt) {
        progressDialog = new HorizontalProgressDialog(this);
        progressDialog.setMessage(getString(R.string.midr_v1_device_ota_push_progress_uploading));
        progressDialog.setProgressInfo("", 0);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelUpload();
            }
        });
        // This listener only asks for confirmation; the upload stops when the user confirms,
        // because progressDialog.cancel() then fires the OnCancelListener above.
        progressDialog.setCancelListener(new HorizontalProgressDialog.CancelListener() {
            @Override
            public void onCancel() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = new MessageDialog(FWUpgradeActivity.this);
                dialog.setMessage(getString(R.string.midr_v1_device_ota_push_cancel));
                dialog.setLeftButton(getString(R.string.cancel), null);
                dialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressDialog.cancel();
                    }
                });
                dialog.show();
            }
        });
        progressDialog.show();
        // The reset makes the first progress callback of this upload only record a sample and
        // report zero speed.
        lastUploadedBytes = -1;
        lastProgressTime = System.currentTimeMillis();
        cancelled = false;
        // The screen is kept on while uploading; onCancelled and onFinished clear this again.
        otaContainer.setKeepScreenOn(true);
        NetworkUtils.bindProcessToWifi(this);
        File file = new File(otaInfo.getFile());
        uploader = new FileUploader(this, new FileUploader.UploadListener() {
            @Override
            public void onProgress(long totalBytes, long uploadedBytes) {
                if (!cancelled) {
                    // Example: 300000 of 1200000 bytes uploaded gives 100 * 300000 / 1200000 = 25.
                    int progress = (int) (100 * uploadedBytes / totalBytes);
                    // Bytes per second since the previous sample, sampled at most every 300 ms
                    long speed;
                    if (lastUploadedBytes < 0) {
                        speed = 0;
                        lastUploadedBytes = uploadedBytes;
                        lastProgressTime = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() - lastProgressTime > 300) {
                        long elapsed = System.currentTimeMillis() - lastProgressTime;
                        long delta = uploadedBytes - lastUploadedBytes;
                        // A count lower than the last sample is treated as no progress, so speed
                        // never goes negative.
                        if (delta < 0) {
                            delta = 0;
                        }
                        speed = 1000 * delta / elapsed;
                        lastUploadedBytes = uploadedBytes;
                        lastProgressTime = System.currentTimeMillis();
                    } else {
                        speed = 0;
                    }
                    // Speed only chooses which call updates the dialog: a positive sample uses
                    // setProgressInfo with empty text, and every other callback uses setProgress.
                    if (speed > 0) {
                        progressDialog.setProgressInfo("", progress);
                    } else {
                        progressDialog.setProgress(progress);
                    }
                }
            }

            @Override
            public void onCancelled() {
                otaContainer.setKeepScreenOn(false);
            }

            @Override
            public void onFinished(boolean result) {
                otaContainer.setKeepScreenOn(false);
                // The progress dialog closes on both outcomes before the result dialog appears.
                progressDialog.dismiss();
                if (result) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    dialog = new MessageDialog(FWUpgradeActivity.this);
                    dialog.setTitleText(getString(R.string.midr_v1_device_ota_push_success));
                    dialog.setMessage(getString(R.string.midr_v1_device_ota_push_success_info));
                    dialog.setSingleButton(getString(R.string.confirm), null);
                    dialog.show();
                } else {
                    // Attempt 3 is the last one allowed, so its failure closes the activity
                    // instead of offering another retry.
                    if (attempt > 2) {
                        finish();
                        return;
                    }
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    dialog = new MessageDialog(FWUpgradeActivity.this);
                    dialog.setMessage(getString(R.string.midr_v1_device_ota_push_error_info));
                    dialog.setLeftButton(getString(R.string.cancel), null);
                    dialog.setRightButton(getString(R.string.midr_v1_retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pushFirmware(attempt + 1);
                        }
                    });
                    dialog.show();
                }
            }
        });
        // The local package is uploaded under the fixed name SD_CarDV.bin; results arrive through
        // the listener above.
        uploader.upload(file, "SD_CarDV.bin");
    }

    /**
     * The flag is set before the uploader is cancelled, so progress callbacks arriving during
     * cancellation are ignored. The uploader is checked for null because it is only created in
     * pushFirmware.
     */
    private void cancelUpload() {
        cancelled = true;
        if (uploader != null) {
            uploader.cancel();
        }
    }
}
