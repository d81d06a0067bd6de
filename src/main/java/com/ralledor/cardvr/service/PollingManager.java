package com.ralledor.cardvr.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralledor.cardvr.net.Callback;
import com.ralledor.cardvr.net.request.BrowseExitRequest;
import com.ralledor.cardvr.net.request.OkStatusRequest;
import com.ralledor.cardvr.net.request.StatusRequest;

/**
 * Manager of device connection polling
 */
public class PollingManager {
    private static PollingManager instance;

    private Context appContext;
    /**
     * 1 follows a true status reply and is the only state in which pollStatus sends. 2 follows
     * failure, 3 and 4 record checkConnection results, and 0 follows stopPolling.
     */
    private int state = 0;
    private int failureCount;
    /**
     * Raised by stopPolling, so replies to requests sent before the stop leave polling stopped.
     */
    private int generation;
    private Handler handler;

    public static PollingManager getInstance(Context context) {
        if (instance == null) {
            instance = new PollingManager(context);
        }
        return instance;
    }

    private PollingManager(Context context) {
        this.appContext = context.getApplicationContext();
        // Scheduled polls run on the main looper regardless of the calling thread.
        handler = new MessageHandler(Looper.getMainLooper());
    }

    public boolean stopPolling() {
        boolean sent = false;
        generation++;
        // Pending messages are cleared first so a queued poll or restart cannot revive polling
        // after the reset.
        handler.removeMessages(1);
        handler.removeMessages(2);
        // In state 1 a BrowseExitRequest is sent with its result ignored and false is returned.
        // Otherwise nothing is sent and true is returned.
        if (state == 1) {
            state = 0;
            BrowseExitRequest request = new BrowseExitRequest(appContext, new Callback<Boolean>() {
                @Override
                public void onSuccess(Boolean value) {

                }

                @Override
                public void onError(int errorCode, String errorInfo) {

                }
            });
            request.start();
        } else {
            state = 0;
            sent = true;
        }
        return sent;
    }

    public void startPolling(final com.mibetro.midrive.base.callback.Callback<Boolean> callback) {
        handler.removeMessages(1);
        handler.removeMessages(2);
        final int started = generation;
        final StatusRequest request = new StatusRequest(appContext, new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean value) {
                // True schedules a poll in 10 s. False schedules a restart in 5 s. A reply that
                // comes after stopPolling schedules nothing. The caller gets true either way
                // because the request completed.
                if (started != generation) {
                    // Polling was stopped while the request was in flight.
                } else if (value) {
                    state = 1;
                    failureCount = 0;
                    handler.sendEmptyMessageDelayed(1, 10000L);
                } else {
                    state = 2;
                    handler.sendEmptyMessageDelayed(2, 5000L);
                }
                if (callback != null) {
                    try {
                        callback.accept(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorInfo) {
                // A failed status request restarts after 5 s, unless polling was stopped
                // meanwhile, and reports false to the caller.
                if (started == generation) {
                    state = 2;
                    handler.sendEmptyMessageDelayed(2, 5000L);
                }
                if (callback != null) {
                    try {
                        callback.accept(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        request.start();
    }

    /**
     * Check device connection
     *
     * @param callback check result
     */
    public void checkConnection(final com.mibetro.midrive.base.callback.Callback<Boolean> callback) {
        // Pending polls are cancelled and not rescheduled here, so polling stays off until
        // startPolling runs again.
        handler.removeMessages(1);
        handler.removeMessages(2);
        final long start = System.currentTimeMillis();
        final BrowseExitRequest request = new BrowseExitRequest(appContext, new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean value) {
                state = 3;
                if (callback != null) {
                    try {
                        callback.accept(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorInfo) {
                state = 4;
                long end = System.currentTimeMillis();
                long duration = end - start;
                // A failure is never reported sooner than 300 ms after the start. Example: failing
                // after 120 ms waits 180 ms more, and failing after 400 ms reports at once.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            try {
                                callback.accept(false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, duration < 300 ? (300 - duration) : 0);
            }
        });

        request.start();
    }

    public void pollStatus() {
        // Outside state 1 this does nothing, so a stale poll message has no effect.
        if (state == 1) {
            // Both messages are cleared before sending so at most one follow-up is pending.
            handler.removeMessages(2);
            handler.removeMessages(1);
            final int started = generation;
            OkStatusRequest request = new OkStatusRequest(appContext, new Callback<Boolean>() {
                @Override
                public void onSuccess(Boolean value) {
                    // A reply that comes after stopPolling is dropped.
                    if (started != generation) {
                        return;
                    }
                    if (value) {
                        failureCount = 0;
                    } else {
                        // The counter is reset only by a true reply, here or to startPolling.
                        // From 0 it takes four consecutive failures to exceed 2, leave state 1
                        // and restart in 5 s.
                        if (failureCount > 2) {
                            state = 2;
                            handler.sendEmptyMessageDelayed(2, 5000L);
                            return;
                        }
                        failureCount ++;
                    }
                    handler.sendEmptyMessageDelayed(1, 10000L);
                }

                @Override
                public void onError(int errorCode, String errorInfo) {
                    if (started != generation) {
                        return;
                    }
                    // Errors share the counter with false replies, so a mix of both adds up to the
                    // same limit.
                    if (failureCount > 2) {
                        state = 2;
                        handler.sendEmptyMessageDelayed(2, 5000L);
                    } else {
                        failureCount ++;
                        handler.sendEmptyMessageDelayed(1, 10000L);
                    }
                }
            });
            request.start();
        }
    }

    public class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Message 1 polls status in state 1. Message 2 restarts polling with no caller
            // callback.
            if (msg.what == 1) {
                pollStatus();
            } else if (msg.what == 2) {
                startPolling(null);
            }
        }
    }
}
