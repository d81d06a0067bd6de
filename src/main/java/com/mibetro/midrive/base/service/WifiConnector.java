/*
 * Joins a Wi-Fi network by SSID and reports the outcome once through a BiCallback. connect
 * registers with AppWifiManager for connection events and runs ConnectTask on a new thread. The
 * task turns Wi-Fi on, enables a saved or newly added network entry, and calls WifiManager's
 * hidden connect through reflection. The task posts integer state codes to ConnectHandler on the
 * main looper, which either finishes at once or arms a timeout. finish, reached from the handler,
 * from onConnected or from onPasswordFailure, unregisters, clears pending messages and invokes the
 * callback with a success flag and a result code.
 */
package com.mibetro.midrive.base.service;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.mibetro.midrive.base.callback.BiCallback;
import com.mibetro.midrive.base.util.LogUtil;
import com.mibetro.midrive.base.util.NetworkUtils;
import com.mibetro.midrive.base.util.ReflectUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class WifiConnector implements AppWifiManager.ConnectionListener{

    private final static String TAG = WifiConnector.class.getSimpleName();

    private AppWifiManager appWifiManager;
    private WifiManager wifiManager;
    private String ssid;
    /**
     * Receives the success flag and the result code passed to finish.
     */
    private BiCallback<Boolean, Integer> callback;
    /**
     * Bound to the main looper, so finish and the callback run on the main thread even when codes
     * come from the worker thread.
     */
    private ConnectHandler handler;


    public WifiConnector(AppWifiManager appWifiManager, BiCallback<Boolean, Integer> callback) {
        this.appWifiManager = appWifiManager;
        this.wifiManager = appWifiManager.getWifiManager();
        this.callback = callback;
        handler = new ConnectHandler(Looper.getMainLooper());
    }

    /**
     * The listener is registered before the worker starts, so a connection event during the
     * attempt reaches onConnected. The cipher is always WPA, and the password matters only when a
     * network entry has to be added.
     */
    public void connect(final String ssid, String password) {
        this.ssid = ssid;
        appWifiManager.addConnectionListener(this);
        new Thread(new ConnectTask(ssid, password, WifiCipher.WIFICIPHER_WPA)).start();
    }

    class ConnectTask implements Runnable{
        private WifiCipher cipher;
        private String password;
        private boolean forceReconnect;
        private String ssid;

        public ConnectTask(String ssid, String password, WifiCipher cipher) {
            this.ssid = ssid;
            this.password = password;
            this.cipher = cipher;
        }

        @Override
        public void run() {
            // The return value is ignored. The loop below decides how long to wait.
            enableWifi();

            long s = System.currentTimeMillis();
            // The loop polls every 100 ms while the state is ENABLING, for at most 2000 ms or
            // about 20 polls, then continues whatever the state.
            while (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING && System.currentTimeMillis() < s + 2000) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
            }
            WifiConfiguration wifiConfig = NetworkUtils.findWifiConfiguration(appWifiManager.getContext(), ssid);
            // With forceReconnect set, the found entry is removed, re-added from the given
            // password after a disconnect, and looked up again after a 300 ms pause.
            if (wifiConfig != null && forceReconnect) {
                LogUtil.debug(TAG, "removeNetwork");
                wifiManager.removeNetwork(wifiConfig.networkId);
                WifiConfiguration wifiConfiguration = createConfiguration(ssid, password, cipher);
                if (wifiConfiguration != null) {
                    wifiManager.disconnect();
                    wifiManager.addNetwork(wifiConfiguration);
                }

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                wifiConfig = NetworkUtils.findWifiConfiguration(appWifiManager.getContext(), ssid);
            }
            // A non-null entry is enabled directly with no password check. A null entry leads to
            // adding a new one built from the password.
            if (wifiConfig != null) {
                // Passing true disables the other networks. A false result posts code 1, which
                // finishes with 1.
                boolean bwifiEnabled = wifiManager.enableNetwork(wifiConfig.networkId, true);
                LogUtil.debug(TAG, "existed wifiConfig " + wifiConfig.networkId + " enable " +
                        bwifiEnabled);
                if (!bwifiEnabled) {
                    sendState(1);
                } else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    connectByReflection(wifiConfig);
                }
            } else {
                // With no entry and no password, code 5 is posted, which finishes with 4.
                if (TextUtils.isEmpty(password)) {
                    sendState(5);
                } else {
                    WifiConfiguration newWifiConfig = createConfiguration(ssid, password, cipher);
                    if (newWifiConfig == null) {
                        sendState(1);
                        LogUtil.debug(TAG, "create wifiConfig fail!");
                    } else {
                        wifiManager.disconnect();
                        // addNetwork returns the new network id, or -1 on failure. A negative id
                        // posts code 6, which finishes with 5.
                        int addSuccess = wifiManager.addNetwork(newWifiConfig);

                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (addSuccess < 0) {
                            LogUtil.debug(TAG, "created wifiConfig add fail");
                            sendState(6);
                        } else {
                            boolean enabled = wifiManager.enableNetwork(addSuccess, true);
                            LogUtil.debug(TAG, "created wifiConfig " + addSuccess + " enable " + enabled);
                            if (!enabled) {
                                sendState(1);
                            } else {
                                try {

                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                connectByReflection(newWifiConfig);
                            }
                        }
                    }
                }
            }
        }

        private boolean enableWifi() {
            // Short-circuits: setWifiEnabled is called only when Wi-Fi is off.
            return wifiManager.isWifiEnabled() || wifiManager.setWifiEnabled(true);
        }

        /**
         * Looks up WifiManager.ActionListener by name and implements it with a dynamic Proxy. The
         * listener's onSuccess posts code 2, which arms a 15 s timeout. Its other callbacks try
         * reconnect() and post 2 on success or 3, a 4 s timeout, on failure. Any exception while
         * doing this falls back to the same reconnect path.
         */
        public void connectByReflection(WifiConfiguration config) {
            try {
                Class<?> actionListenerClass = Class.forName("android.net.wifi.WifiManager$ActionListener");
                ListenerProxy proxy = new ListenerProxy(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.debug(TAG, "Wifi Reflex connect success");
                        sendState(2);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.debug(TAG, "Wifi Reflex connect fail");
                        boolean reconnected = wifiManager.reconnect();
                        LogUtil.debug(TAG, "Wifi Reflex reconnect " + reconnected);

                        sendState(reconnected ? 2 : 3);
                    }
                });
                ReflectUtils.invokeMethod(WifiManager.class.getName(), wifiManager, "connect", new Class[]{WifiConfiguration.class, actionListenerClass}, new Object[]{config, Proxy.newProxyInstance(actionListenerClass.getClassLoader(), new Class[]{actionListenerClass}, proxy)});
            } catch (Exception exp) {
                exp.printStackTrace();
                boolean reconnected = wifiManager.reconnect();
                LogUtil.debug(TAG, "Wifi Reflex reconnect " + reconnected);
                sendState(reconnected ? 2 : 3);
            }
        }

        /**
         * Codes here are not result codes: ConnectHandler maps each one to a finish code or a
         * timeout.
         */
        private void sendState(int state) {
            if (handler != null) {
                handler.sendEmptyMessage(state);
            }
        }
        public class ListenerProxy implements InvocationHandler {
            private Runnable onSuccessTask;
            private Runnable onFailureTask;

            public ListenerProxy(Runnable onSuccessTask, Runnable onFailureTask) {
                this.onSuccessTask = onSuccessTask;
                this.onFailureTask = onFailureTask;
            }

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                // Every proxied call other than onSuccess runs the failure task, and null is
                // returned.
                if ("onSuccess".equals(method.getName())) {
                    onSuccessTask.run();
                } else {
                    onFailureTask.run();
                }
                return null;
            }
        }
    }

    /**
     * Ends the attempt: stops listening and drops pending state codes and the timeout. It reports
     * success when the state is 0 or the device is already on the SSID. Exceptions from the
     * callback are swallowed.
     */
    public boolean finish(int state) {
        appWifiManager.removeConnectionListener(this);
        if (handler != null) {
            // Clearing all messages removes any armed timeout, so once finish runs, a later code 4
            // cannot call finish(3) again.
            handler.removeCallbacksAndMessages(null);
            if (callback != null) {
                try {
                    // Success is computed at this moment. For example, a timeout finish(3) still
                    // reports true if the device is by then on ssid, while finish(2) from a
                    // password failure reports false unless it is.
                    callback.accept(state == 0 || NetworkUtils.isConnectedToWifi(appWifiManager.getContext(), ssid), state);
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
        }
        return true;
    }

    @Override
    public String getSsid() {
        // Holds the SSID from the latest connect call, or null before any call.
        return ssid;
    }

    @Override
    public void onConnected() {
        finish(0);
    }

    @Override
    public void onPasswordFailure() {
        finish(2);
    }

    /**
     * Builds an entry for the given cipher after clearing every allowed-set. WIFICIPHER_INVALID
     * leaves only the SSID set. A configuration is returned in every case.
     */
    public static WifiConfiguration createConfiguration(String ssid, String password, WifiCipher cipher) {
        WifiConfiguration wc = new WifiConfiguration();
        wc.allowedAuthAlgorithms.clear();
        wc.allowedGroupCiphers.clear();
        wc.allowedKeyManagement.clear();
        wc.allowedPairwiseCiphers.clear();
        wc.allowedProtocols.clear();
        // Android expects SSIDs in double quotes, so Dashcam becomes "Dashcam" with the quotes
        // included.
        wc.SSID = "\"" + ssid + "\"";

        //nopass
        if (cipher == WifiCipher.WIFICIPHER_NOPASS) {
            // With hiddenSSID set, the device also probes for a network that does not broadcast
            // its name.
            wc.hiddenSSID = true;
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        //wep
        if (cipher == WifiCipher.WIFICIPHER_WEP) {
            if (!TextUtils.isEmpty(password)) {
                // A key of 10, 26 or 58 hex digits, such as 1234567890, is stored raw. Anything
                // else, such as abcde, is quoted and used as an ASCII key. An empty password sets
                // no key.
                if (isWepKey(password)) {
                    wc.wepKeys[0] = password;
                } else {
                    wc.wepKeys[0] = "\"" + password + "\"";
                }
            }
            wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wc.wepTxKeyIndex = 0;
        }
        //wpa
        if (cipher == WifiCipher.WIFICIPHER_WPA) {
            // The passphrase is quoted as ASCII, so a null password becomes the literal text null
            // in quotes. Both TKIP and CCMP are allowed for group and pairwise ciphers.
            wc.preSharedKey = "\"" + password + "\"";
            wc.hiddenSSID = true;
            wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

            wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wc.status = WifiConfiguration.Status.ENABLED;
        }
        return wc;
    }

    private static boolean isHexString(String s) {
        for (int i = s.length() - 1; i >= 0; --i) {
            char c = s.charAt(i);
            // The codes 48-57, 65-70 and 97-102 are '0'-'9', 'A'-'F' and 'a'-'f'. Any other
            // character fails, and an empty string passes.
            if ((c < 48 || c > 57) && (c < 65 || c > 70) && (c < 97 || c > 102)) {
                return false;
            }
        }

        return true;
    }

    private static boolean isWepKey(String password) {
        int length = password.length();
        // The length is checked first, so isHexString runs only for 10, 26 or 58 characters.
        return (length == 10 || length == 26 || length == 58) && isHexString(password);
    }

    private class ConnectHandler extends Handler {

        public ConnectHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // Maps posted codes 1, 5 and 6 to finish codes 1, 4 and 5 and code 4 to finish code 3.
            // Other codes are ignored.
            switch (msg.what) {
                case 1:
                    finish(1);
                    break;
                case 2:
                    // Code 2 means the connect call was accepted. If onConnected does not finish
                    // first within 15000 ms, code 4 ends the attempt with 3. Code 3 waits only
                    // 4000 ms.
                    sendEmptyMessageDelayed(4, 15000);
                    break;
                case 3:
                    sendEmptyMessageDelayed(4, 4000);
                    break;
                case 4:
                    finish(3);
                    break;
                case 5:
                    finish(4);
                    break;
                case 6:
                    finish(5);
                    break;
            }
        }
    }

    /**
     * connect always passes WIFICIPHER_WPA. The other values are reachable only through
     * createConfiguration.
     */
    public enum WifiCipher {
        WIFICIPHER_WEP, WIFICIPHER_WPA, WIFICIPHER_NOPASS, WIFICIPHER_INVALID
    }
}
