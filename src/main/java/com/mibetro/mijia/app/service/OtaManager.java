/*
 * Tracks OTA update info per device model and pushes it to every platform device manager and to
 * one listener. On creation it gathers the distinct models from the platform managers and replays
 * cached database records. syncDevices rebuilds the model list and fires a general check whose
 * result only reaches setOtaInfo. It then checks the models one at a time, each reply starting the
 * next, while syncState marks a run so overlapping calls return at once. Per-model results go
 * through onOtaInfoUpdated into the map, the managers and the listener.
 */
package com.mibetro.mijia.app.service;

import android.content.Context;
import android.text.TextUtils;

import com.mibetro.mijia.app.MiJiaApp;
import com.mibetro.mijia.app.config.ChannelConfig;
import com.mibetro.mijia.app.request.OtaCheckRequest;
import com.mibetro.mijia.app.request.ResponseCallback;
import com.mibetro.mijia.app.model.DBDeviceOtaInfo;
import com.mibetro.midrive.base.callback.Callback;
import com.mibetro.midrive.base.service.IPlatformDeviceManager;
import com.mibetro.midrive.base.service.PlatformDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OtaManager {
	private static OtaManager instance;
	private Context context;
	private long otaTimestamp = -1;
	private DBDeviceOtaInfo otaInfo;
	private OtaListener listener;
	/**
	 * Latest info per device model; null values are allowed, and setListener skips them.
	 */
	private Map<String, DBDeviceOtaInfo> otaInfos = new HashMap<>();
	private long lastUpdate = -1;
    private DatabaseManager databaseManager;
	private List<String> deviceIds;
	public static OtaManager getInstance(Context context) {
		if (instance == null) {
			instance = new OtaManager(context.getApplicationContext());
		}
		return instance;
	}
	
	private OtaManager(Context context) {
		this.context = context;
		deviceIds = new ArrayList<>();
        databaseManager = DatabaseManager.getInstance(context);
		// Each distinct model is added once; a manager that is null or reports no device list is
		// skipped.
		Map<String, IPlatformDeviceManager> mgrs = MiJiaApp.fromContext(this.context).getPlatformManagers();
        if (mgrs != null) {
            for (IPlatformDeviceManager mgr : mgrs.values()) {
                if (mgr == null || mgr.getDevices(null) == null) {
                    continue;
                }
                for (PlatformDevice pd : mgr.getDevices(null)) {
                    if (!deviceIds.contains(pd.getModel())) {
                        deviceIds.add(pd.getModel());
                    }
                }
            }
        }
        for (String id : deviceIds) {
            // Cached records are found by the channel id derived from the model; a model with no
            // stored row gets no entry.
            DBDeviceOtaInfo info = databaseManager.loadOtaInfo(ChannelConfig.getTypeChannelId(id));
            if (info != null) {
                // This runs inside the constructor, before any listener can be set, so only the
                // map and the platform managers are updated.
                onOtaInfoUpdated(id, info);
            }
        }
	}

	/**
	 * Replaces any earlier listener and at once replays every non-null cached entry, so a listener
	 * set after a sync still gets current info.
	 */
	public void setListener(OtaListener l) {
		listener = l;
		if (otaInfos != null) {
			for (Map.Entry<String, DBDeviceOtaInfo> entry : otaInfos.entrySet()) {
				if (entry.getValue() == null) {
					continue;
				}
				listener.onOtaInfo(entry.getKey(), entry.getValue());
			}
		}
	}

	public void removeListener(OtaListener l) {
		// Clears only when the same object is passed; removing an old listener leaves the current
		// one in place.
		if (l == listener) {
			listener = null;
		}
	}

	public void sync() {
		syncDevices(null);
	}

	public void syncDevices(final Callback<Boolean> callback) {
		// While a per-model run is active, the callback gets true at once and no second run
		// starts.
		if (syncState == 1) {
			try {
				// Any exception thrown by the callback is swallowed, here and in the other
				// callback calls.
				if (callback != null) {
					callback.accept(true);
				}
			} catch (Exception e) {
			}
			return;
		}

		// A new list replaces the old one, so models no longer present drop out of this run.
		deviceIds = new ArrayList<>();
		Map<String, IPlatformDeviceManager> mgrs = MiJiaApp.fromContext(this.context).getPlatformManagers();
		if (mgrs != null) {
			for (IPlatformDeviceManager mgr : mgrs.values()) {
				if (mgr == null || mgr.getDevices(null) == null) {
					continue;
				}
				for (PlatformDevice pd : mgr.getDevices(null)) {
					if (!deviceIds.contains(pd.getModel())) {
						deviceIds.add(pd.getModel());
					}
				}
			}
		}

		// The result of this general check goes only to setOtaInfo; its errors are ignored and it
		// does not hold up the per-model run.
		OtaCheckRequest request = new OtaCheckRequest(context, new ResponseCallback<DBDeviceOtaInfo>() {
			@Override
			public void onSuccess(DBDeviceOtaInfo remoteOtaInfo) {
				setOtaInfo(remoteOtaInfo);
			}

			@Override
			public void onError(int code, String msg) {

			}
		});
		request.requestUpdate();
		// syncState is set before the first request, so a call made during the run takes the early
		// return.
		if (deviceIds != null && deviceIds.size() > 0) {
			syncState = 1;
			syncDeviceAt(0, callback);
		} else {
			syncState = 0;
			try {
				if (callback != null) {
					callback.accept(true);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Walks deviceIds through callbacks: each reply, success or error, calls the next index. With
	 * three models the final callback fires when the call for index 3 finds the list exhausted.
	 * syncState stays 1 until that last reply arrives.
	 */
	private void syncDeviceAt(final int index, final Callback<Boolean> callback) {
		if (index >= deviceIds.size()) {
			syncState = 0;
			try {
				if (callback != null) {
					callback.accept(true);
				}
			} catch (Exception e) {
			}
			return;
		}
		final String id = deviceIds.get(index);
		OtaCheckRequest request = new OtaCheckRequest(this.context, new ResponseCallback<DBDeviceOtaInfo>() {
			@Override
			public void onSuccess(DBDeviceOtaInfo remoteOtaInfo) {
				// A null success result leaves the stored info for this model untouched.
				if (remoteOtaInfo != null) {
					onOtaInfoUpdated(id, remoteOtaInfo);
				}
				syncDeviceAt(index + 1, callback);
			}

			@Override
			public void onError(int code, String msg) {
				// An error skips this model so the remaining ones are still checked.
				syncDeviceAt(index + 1, callback);
			}
		});
		request.requestUpdateForChannel(id, "");
	}

	/**
	 * 0 means idle and 1 means a per-model run is in progress.
	 */
	private int syncState = 0;

	/**
	 * Stores the general check result together with the time it arrived.
	 */
	public void setOtaInfo(DBDeviceOtaInfo otaInfo) {
		otaTimestamp = System.currentTimeMillis();
		this.otaInfo = otaInfo;
	}

	/**
	 * Records the info and the update time, then forwards it. Every platform manager gets the
	 * version, timestamp, size, description lines and downloaded file. The listener is called
	 * afterwards, even when the info is null.
	 */
	public void onOtaInfoUpdated(String deviceType, DBDeviceOtaInfo otaInfo) {
		lastUpdate = System.currentTimeMillis();
		otaInfos.put(deviceType, otaInfo);
		if (otaInfo != null) {
			List<String> lines = new ArrayList<>();
			if (!TextUtils.isEmpty(otaInfo.getDescription())) {
				// A description of "Fix A\nFix B" gives two lines; a null or empty description
				// sends an empty list.
				String[] tokens = otaInfo.getDescription().split("\n");
				if (tokens != null && tokens.length > 0) {
					lines = Arrays.asList(tokens);
				}
			}
			Map<String, IPlatformDeviceManager> mgrs = MiJiaApp.fromContext(this.context).getPlatformManagers();
			if (mgrs != null) {
				for (IPlatformDeviceManager mgr : mgrs.values()) {
					// Every manager receives the info for this model, not only those that have
					// such a device.
					mgr.setOtaInfo(deviceType, otaInfo.getVersion(), otaInfo.getUploadTimestamp(), otaInfo.getFileSize(), lines,
							otaInfo.getDownloadedFile());
				}
			}
		}
		if (listener != null) {
			listener.onOtaInfo(deviceType, otaInfo);
		}
	}

	public interface OtaListener {
		void onOtaInfo(String deviceType, DBDeviceOtaInfo otaInfo);
	}

}
