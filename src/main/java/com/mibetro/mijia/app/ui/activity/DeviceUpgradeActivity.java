/*
 * Checks whether a firmware update exists for the user's devices, shows whether they are current,
 * and downloads the update package into a per-model cache folder. onCreate derives deviceId,
 * builds the downloader and views, then either calls checkUpgrade or goes straight to the
 * up-to-date view when the user has no devices. A check result flows through applyOtaInfo to
 * showNewVersion or showLatestVersion. The download button asks for storage permission, then
 * startDownload and download run a listener that unpacks archives, records the file path on
 * otaInfo, saves it to the database and notifies OtaManager. updateDownloadState then shows
 * whether that recorded file still exists.
 */
package com.mibetro.mijia.app.ui.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.callback.Action;
import com.mibetro.midrive.base.service.IPlatformDeviceManager;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.ui.view.HorizontalProgressDialog;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.NetworkUtils;
import com.mibetro.midrive.download.DownloadListener;
import com.mibetro.midrive.download.DownloadManager;
import com.mibetro.midrive.download.cache.FileNameGenerator;
import com.mibetro.mijia.app.MiJiaApp;
import com.mibetro.mijia.app.R;
import com.mibetro.mijia.app.request.OtaCheckRequest;
import com.mibetro.mijia.app.request.ResponseCallback;
import com.mibetro.mijia.app.model.DBDeviceOtaInfo;
import com.mibetro.mijia.app.service.DatabaseManager;
import com.mibetro.mijia.app.service.OtaManager;
import com.mibetro.mijia.app.service.UserSession;
import com.mibetro.mijia.app.ui.BaseActivity;
import com.mibetro.mijia.app.ui.adapter.OtaListAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DeviceUpgradeActivity extends BaseActivity {
    /**
     * Status panel, used for the checking, up-to-date and check-error states.
     */
    private View statusContainer;
    private ImageView statusIcon;
    private TextView statusInfo;
    private RecyclerView statusList;
    private View retryButton;

    /**
     * Update panel, filled by showNewVersion with the offered version's number, date, size and
     * per-device details.
     */
    private View otaContainer;
    private ImageView deviceIcon;
    private TextView lastVersionView;
    private TextView lastVersionDateView;
    private TextView lastVersionSizeView;
    private RecyclerView motaDetailList;

    /**
     * Download controls, switched by updateDownloadState between the download button and the
     * downloaded state.
     */
    private View bottomContainer;
    private View downloadButton;
    private View downloadSuccessView;
    private View downloadSuccessSubView;

    private SimpleDateFormat dateFormat;
    private IPlatformDeviceManager deviceManager;
    /**
     * Set only by applyOtaInfo. download, its listener and updateDownloadState all read it without
     * a null check, so a check result must be applied before any of them runs.
     */
    private DBDeviceOtaInfo otaInfo;
    private DownloadManager otaDownloader;
    private OtaManager otaInfoStore;
    /**
     * A new dialog is made on each startDownload. The download listener and onPause reach the
     * current one through this field.
     */
    private HorizontalProgressDialog progressDialog;
    private MessageDialog cancelDialog;
    /**
     * Read once here and used for every getDevices call on this screen.
     */
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_ota);
        setTitle(R.string.setting_device_ota);
        // The date pattern comes from a string resource and is used only for the upload date in
        // showNewVersion.
        dateFormat = new SimpleDateFormat(getString(R.string.date_format_yyyyMMdd));
        userId = UserSession.getInstance(this).loadProfile().getUserId();
        otaInfoStore = OtaManager.getInstance(this);
        deviceManager = MiJiaApp.fromContext(this).getPlatformManagers().values().iterator().next();

        // deviceId must be set before initDownloader(), which puts it in the download directory path.
        // It is also the key passed to onOtaInfoUpdated after a download.
        deviceId = deviceManager.getDevices(userId) != null && deviceManager.getDevices(userId).size() > 0
                ? deviceManager.getDevices(userId).get(0).getModel() : null;

        initDownloader();
        initViews();
        // getDevices is asked again here rather than cached. With no devices, the screen shows the
        // up-to-date state without starting a request.
        if (deviceManager.getDevices(userId) != null && deviceManager.getDevices(userId).size() > 0)
            checkUpgrade(deviceManager.getDevices(userId).get(0).getModel());
        else
            showLatestVersion();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen closes both dialogs. The progress dialog is cancelled rather than
        // dismissed, so the OnCancelListener set in startDownload also stops the running download.
        if (cancelDialog != null && cancelDialog.isShowing()) {
            cancelDialog.dismiss();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    /**
     * Holds the first device's model as set in onCreate, or null when the user has no devices.
     */
    private String deviceId;

    /**
     * Builds a downloader whose files live under the disk cache in ota/<deviceId>. It runs in
     * onCreate and again before each download. A null deviceId becomes the folder name "null"
     * through string concatenation.
     */
    public void initDownloader() {
        File diskCacheDir = NetworkUtils.getDiskCacheDir(this, "MiDriveMijiaApp");
        otaDownloader = new DownloadManager.Builder(this).
                setDirectory(new File(diskCacheDir, "ota" + File.separator + deviceId)).setCacheSize(1)
                .setNamer(new FileNameGenerator() {
                    @Override
                    public String generate(String url) {
                        // Names the cached file after the URL's last path segment, so
                        // "a/b/pkg.zip" is saved as "pkg.zip". A URL with no "/" gives lastIndexOf
                        // -1, so the whole URL becomes the name.
                        return url.substring(url.lastIndexOf("/") + 1);
                    }
                }).build();
    }

    private void initViews() {
        statusContainer = findViewById(R.id.status_container);
        statusIcon = (ImageView) findViewById(R.id.status_icon);
        statusInfo = (TextView) findViewById(R.id.status_info);
        statusList = (RecyclerView) findViewById(R.id.status_list);
        retryButton = findViewById(R.id.retry);

        otaContainer = findViewById(R.id.ota_container);
        deviceIcon = (ImageView) findViewById(R.id.device_icon);
        lastVersionView = (TextView) findViewById(R.id.last_version);
        lastVersionDateView = (TextView) findViewById(R.id.last_version_date);
        lastVersionSizeView = (TextView) findViewById(R.id.last_version_size);
        motaDetailList = (RecyclerView) findViewById(R.id.mota_detail_list);

        bottomContainer = findViewById(R.id.bottom_container);
        downloadButton = findViewById(R.id.download);
        downloadSuccessView = findViewById(R.id.download_success);
        downloadSuccessSubView = findViewById(R.id.download_success_sub);

        statusList.setLayoutManager(new LinearLayoutManager(this));
        statusList.setItemAnimator(new DefaultItemAnimator());
        statusList.setHasFixedSize(true);
        motaDetailList.setLayoutManager(new LinearLayoutManager(this));
        motaDetailList.setItemAnimator(new DefaultItemAnimator());
        motaDetailList.setHasFixedSize(true);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The download writes to external storage, so initDownloader and startDownload run
                // only once WRITE_EXTERNAL_STORAGE has been granted.
                requestPermissions(new Action() {
                    @Override
                    public void execute() {
                        initDownloader();
                        startDownload();
                    }
                }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            }
        });
    }

    private void startDownload() {
        // Keeps the screen on while downloading. The cancel, success, error and no-space callbacks
        // turn it off again.
        otaContainer.setKeepScreenOn(true);
        progressDialog = new HorizontalProgressDialog(DeviceUpgradeActivity.this);
        progressDialog.setMessage(getString(R.string.downloading));
        progressDialog.setProgressInfo("", 0);
        // Cancelling the dialog itself, as onPause does, stops the transfer for the current URL.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                otaDownloader.cancel(otaInfo.getDownloadUrl());
            }
        });
        // The dialog's own cancel control stops the transfer at once and then asks for
        // confirmation. The left button, or dismissing the question, calls download again with the
        // same URL and MD5. The right button cancels the progress dialog for good.
        progressDialog.setCancelListener(new HorizontalProgressDialog.CancelListener() {
            @Override
            public void onCancel() {
                otaDownloader.cancel(otaInfo.getDownloadUrl());
                cancelDialog = new MessageDialog(DeviceUpgradeActivity.this);
                cancelDialog.setMessage(getString(R.string.setting_device_ota_download_cancel));
                cancelDialog.setLeftButton(getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        download(otaInfo.getDownloadUrl(), otaInfo.getMd5());
                    }
                });
                cancelDialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressDialog.cancel();
                    }
                });
                cancelDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        download(otaInfo.getDownloadUrl(), otaInfo.getMd5());
                    }
                });
                cancelDialog.show();
            }
        });
        progressDialog.show();

        // First attempt. The same call is repeated when the user backs out of cancelling.
        download(otaInfo.getDownloadUrl(), otaInfo.getMd5());
    }

    private void download(String downloadUrl, String md5) {
        // -1 means no sample has been taken yet, so the first onProgress after each download()
        // call only records a baseline and reports no speed.
        lastDownladedBytes = -1;
        lastSampleTime = System.currentTimeMillis();
        otaDownloader.download(downloadUrl, md5, new DownloadListener() {
            @Override
            public void onProgress(long total, long downloaded) {
                // Percent done in integer arithmetic: 512 of 2048 bytes gives 25.
                int progress = (int) (downloaded * 100 / total);
                long speed = 0;
                if (lastDownladedBytes < 0) {
                    lastDownladedBytes = downloaded;
                    lastSampleTime = System.currentTimeMillis();
                } else {
                    // sample the download speed at most every 300ms
                    if (System.currentTimeMillis() - lastSampleTime > 300) {
                        long elapsedSinceLastSample = System.currentTimeMillis() - lastSampleTime;
                        long downloadedSinceLastSample = downloaded - lastDownladedBytes;
                        // A byte count lower than the last sample is clamped to 0, so the speed
                        // can never go negative.
                        if (downloadedSinceLastSample < 0) {
                            downloadedSinceLastSample = 0;
                        }
                        // Bytes per second over the sample window: 600000 bytes in 400 ms gives
                        // 600000 * 1000 / 400 = 1500000 B/s.
                        speed = downloadedSinceLastSample * 1000 / elapsedSinceLastSample;

                        lastDownladedBytes = downloaded;
                        lastSampleTime = System.currentTimeMillis();
                    }
                }
                // Speed stays 0 on the first call and between samples. In those cases only the
                // percentage is passed to the dialog.
                if (speed > 0) {
                    progressDialog.setProgressInfo(NetworkUtils.formatFileSize(speed, "B", 1) + "/s", progress);
                } else {
                    progressDialog.setProgress(progress);
                }

            }

            @Override
            public void onExists() {

            }

            @Override
            public void onCancel() {
                // otaInfo is left unchanged, so updateDownloadState shows the download button
                // again unless a file recorded earlier is still on disk.
                otaContainer.setKeepScreenOn(false);
                updateDownloadState();
            }

            @Override
            public void onSuccess(final File file) {

                // Archives are unpacked on a new thread. Database and view work is posted back
                // through handler, and each outcome posts exactly one runnable.
                if (file.getName().endsWith(".zip")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                List<File> files = NetworkUtils.unzipFile(file);
                                if (files.size() > 0) {
                                    // prefer the SD_CarDV file, otherwise take the first extracted one
                                    String path = null;
                                    // Checks every extracted file, so the last one whose name
                                    // contains SD_CarDV wins. If none matches, path stays null and
                                    // the empty check below picks the first file.
                                    for (File each : files) {
                                        path = each.getName().contains("SD_CarDV") ? each.getAbsolutePath()
                                                : path;
                                    }
                                    final String target = TextUtils.isEmpty(path) ? files.get(0).getAbsolutePath()
                                            : path;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Records the extracted file's path, not the
                                            // archive's, on the record that is saved and passed to
                                            // OtaManager.
                                            otaInfo.setDownloadedFile(target);
                                            // update database
                                            DatabaseManager.getInstance(DeviceUpgradeActivity.this)
                                                    .saveOtaInfo(otaInfo);
                                            otaInfoStore.onOtaInfoUpdated(deviceId, otaInfo);
                                            progressDialog.setProgressInfo("", 100);
                                            progressDialog.dismiss();
                                            otaContainer.setKeepScreenOn(false);
                                            showToast(getString(R.string.download_success));
                                            updateDownloadState();
                                        }
                                    });

                                } else {
                                    // An archive that yields no files is reported as a failed
                                    // download.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                            otaContainer.setKeepScreenOn(false);
                                            showToast(getString(R.string.download_fail));
                                            updateDownloadState();
                                        }
                                    });
                                }

                            } catch (Exception e) {
                                // Any exception while unpacking is reported as a failed download,
                                // like the empty case.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        otaContainer.setKeepScreenOn(false);
                                        showToast(getString(R.string.download_fail));
                                        updateDownloadState();
                                    }
                                });
                            }
                            // Runs after whichever result was posted, so the archive is removed in
                            // every outcome. Only the archive is deleted here, not the extracted
                            // files.
                            file.delete();
                        }
                    }).start();

                } else {
                    // Non-zip files are kept as downloaded, and their path is stored as is.
                    otaInfo.setDownloadedFile(file.getAbsolutePath());
                    DatabaseManager.getInstance(DeviceUpgradeActivity.this).saveOtaInfo(otaInfo);
                    otaInfoStore.onOtaInfoUpdated(deviceId, otaInfo);
                    // Sets the bar to 100 and clears the speed text before closing the dialog.
                    progressDialog.setProgressInfo("", 100);
                    progressDialog.dismiss();
                    otaContainer.setKeepScreenOn(false);
                    showToast(getString(R.string.download_success));
                    updateDownloadState();
                }
            }

            @Override
            public void onError() {
                // A failed transfer keeps any earlier recorded file, and updateDownloadState
                // decides the buttons from that.
                progressDialog.dismiss();
                otaContainer.setKeepScreenOn(false);
                showToast(getString(R.string.download_fail));
                updateDownloadState();
            }

            @Override
            public void onNoSpace() {
                // Same cleanup as onError, but with a storage-specific message.
                progressDialog.dismiss();
                otaContainer.setKeepScreenOn(false);
                showToast(getString(R.string.setting_device_ota_download_storage_unavailable));
                updateDownloadState();
            }

            @Override
            public void onVerifying() {
                // Switches the message to the MD5 check and holds the bar at 100 while it runs.
                progressDialog.setMessage(getString(R.string.setting_device_ota_download_progress_md5));
                progressDialog.setProgressInfo("", 100);
            }
        }, true);
    }

    /**
     * Speed-sampling state for the active download, reset by each download() call.
     */
    private long lastDownladedBytes;
    private long lastSampleTime;

    private void checkUpgrade(final String deviceId) {
        showChecking();
        // Start time of the request, used to keep the checking state on screen for a minimum time.
        final long at = System.currentTimeMillis();
        OtaCheckRequest request = new OtaCheckRequest(this, new ResponseCallback<DBDeviceOtaInfo>() {
            @Override
            public void onSuccess(final DBDeviceOtaInfo result) {
                // The delay is 500 minus the elapsed time. A reply after 120 ms waits 380 ms more,
                // and one after 700 ms runs at once.
                long cost = System.currentTimeMillis() - at;
                // keep the checking state visible for at least 500ms
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A null result means no update record and is shown as up to date. A
                        // non-null record is handed to OtaManager before it is applied.
                        if (result != null) {
                            otaInfoStore.onOtaInfoUpdated(deviceId, result);
                            applyOtaInfo(result);

                        } else {
                            showLatestVersion();
                        }
                    }
                }, cost < 500 ? 500 - cost : 0);
            }

            @Override
            public void onError(int code, String message) {
                // Errors use the same minimum delay, so a quick failure does not flash past the
                // loading state.
                long cost = System.currentTimeMillis() - at;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showCheckError();
                    }
                }, cost < 500 ? 500 - cost : 0);
            }
        });
        request.requestUpdateForChannel(deviceId, "");
    }

    /**
     * Clears any earlier animation and icon click listener, then spins the loading icon one turn
     * per second with no end. Only the clearAnimation calls in the other state views stop it.
     */
    public void showChecking() {
        statusContainer.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        statusList.setVisibility(View.GONE);
        statusInfo.setText(R.string.setting_device_ota_checking);
        statusIcon.setOnClickListener(null);
        statusIcon.clearAnimation();
        statusIcon.setImageResource(R.mipmap.ic_status_loading);
        // The pivot is the icon's centre, half its own width and height.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        statusIcon.setAnimation(rotate);
        rotate.start();
    }

    /**
     * Lists the devices with null update info. This is shown when the check returns nothing, when
     * no device is older than the offer, and when the user has no devices.
     */
    public void showLatestVersion() {
        statusContainer.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        statusIcon.clearAnimation();
        statusIcon.setImageResource(R.mipmap.ic_status_success);
        statusIcon.setOnClickListener(null);
        statusInfo.setText(R.string.setting_device_ota_newer);

        statusList.setVisibility(View.VISIBLE);
        statusList.setAdapter(new OtaListAdapter(this, null, deviceManager.getDevices(userId)));
    }

    /**
     * The retry button becomes visible here. The status icon keeps whatever click listener it had,
     * and the earlier states set it to null.
     */
    public void showCheckError() {
        statusContainer.setVisibility(View.VISIBLE);

        retryButton.setVisibility(View.VISIBLE);
        statusList.setVisibility(View.GONE);
        statusInfo.setText(R.string.setting_device_ota_check_error);
        statusIcon.clearAnimation();
        statusIcon.setImageResource(R.mipmap.ic_status_warn);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Follows the same branch as onCreate: check again with the first device's model,
                // or show the up-to-date state if the device list is now empty.
                if (deviceManager.getDevices(userId) != null && deviceManager.getDevices(userId).size() > 0)
                    checkUpgrade(deviceManager.getDevices(userId).get(0).getModel());
                else
                    showLatestVersion();
            }
        });
    }

    /**
     * An update counts as new as soon as isVersionOlder(device version, offered version) is true
     * for any of the user's devices. One match is enough, so the loop stops there. A null device
     * list means no update.
     */
    public void applyOtaInfo(DBDeviceOtaInfo result) {
        // Stored before the comparison, so the download and updateDownloadState work from this
        // record even when the view shows no update.
        otaInfo = result;

        boolean hasNewVersion = false;
        if (deviceManager.getDevices(userId) != null) {
            for (PlatformDevice device : deviceManager.getDevices(userId)) {
                if (NetworkUtils.isVersionOlder(device.getVersion(), otaInfo.getVersion())) {
                    hasNewVersion = true;
                    break;
                }
            }
        }

        if (hasNewVersion) {
            showNewVersion();
        } else {
            showLatestVersion();
        }
    }

    public void showNewVersion() {
        statusContainer.setVisibility(View.GONE);
        statusIcon.clearAnimation();
        statusIcon.setOnClickListener(null);

        otaContainer.setVisibility(View.VISIBLE);
        // Reached only when applyOtaInfo matched a device, so get(0) finds one as long as the list
        // has not changed between calls.
        deviceIcon.setImageResource(deviceManager.getDevices(userId).get(0).getIconResId());
        lastVersionView.setText(getString(R.string.setting_device_ota_new_version, otaInfo.getVersion()));
        // A missing upload time falls back to today's date, and below, a missing size shows as
        // zero bytes.
        if (otaInfo.getUploadTimestamp() != null) {
            lastVersionDateView.setText(dateFormat.format(new Date(otaInfo
                    .getUploadTimestamp())));
        } else {
            lastVersionDateView.setText(dateFormat.format(new Date()));
        }
        if (otaInfo.getFileSize() != null) {
            lastVersionSizeView.setText(NetworkUtils.formatFileSize(otaInfo
                    .getFileSize(), "B", 1));
        } else {
            lastVersionSizeView.setText(NetworkUtils.formatFileSize(0, "B", 1));
        }

        // Unlike the up-to-date list, this adapter gets the offered record along with the devices.
        motaDetailList.setAdapter(new OtaListAdapter(this, otaInfo, deviceManager.getDevices(userId)));

        // Runs last so the bottom panel reflects any file already downloaded for this record.
        updateDownloadState();
    }

    /**
     * Picks the bottom state from the path stored on otaInfo. A non-empty path whose file exists
     * shows the downloaded views and a delete action in the title bar. An empty path or a missing
     * file shows the download button and hides that action.
     */
    public void updateDownloadState() {
        bottomContainer.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(otaInfo.getDownloadedFile())) {
            final File file = new File(otaInfo.getDownloadedFile());

            if (file != null && file.exists()) {
                downloadButton.setVisibility(View.GONE);
                downloadSuccessView.setVisibility(View.VISIBLE);
                downloadSuccessSubView.setVisibility(View.VISIBLE);
                setMoreButton(R.drawable.ic_home_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MessageDialog dlg = new MessageDialog(DeviceUpgradeActivity.this);
                        dlg.setMessage(getString(R.string.setting_device_ota_delete_confirm));
                        dlg.setLeftButton(getString(R.string.cancel), null);
                        dlg.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Deletes only the file. The path stays on otaInfo and in the
                                // database, and the following updateDownloadState finds the file
                                // gone and shows the download button again.
                                if (file != null && file.exists()) {
                                    file.delete();
                                }
                                updateDownloadState();
                            }
                        });
                        dlg.show();
                    }
                });
            } else {
                downloadButton.setVisibility(View.VISIBLE);
                downloadSuccessView.setVisibility(View.GONE);
                downloadSuccessSubView.setVisibility(View.GONE);
                hideMoreButton();
            }
        } else {
            downloadButton.setVisibility(View.VISIBLE);
            downloadSuccessView.setVisibility(View.GONE);
            downloadSuccessSubView.setVisibility(View.GONE);
            hideMoreButton();
        }
    }

}
