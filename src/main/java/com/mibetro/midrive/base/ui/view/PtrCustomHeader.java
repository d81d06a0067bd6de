/*
 * Serves as the pull-to-refresh header for PtrFrameLayout: the frame calls the PtrUIHandler
 * methods through reset, prepare, refresh and complete, and each sets the status text and shows,
 * spins or hides the refresh icon. onUIPositionChange switches the hint when a finger drags across
 * the refresh offset. On completion the time is stored in SharedPreferences under lastUpdateKey,
 * and getLastUpdateTime formats that stamp's age; RefreshTimer calls the empty
 * onRefreshStateChanged each second between prepare and refresh begin.
 */
package com.mibetro.midrive.base.ui.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.R;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 自定义下拉刷新列表头部样式
 */
public class PtrCustomHeader extends FrameLayout implements PtrUIHandler {

    /**
     * Duration in ms of flipUpAnim and flipDownAnim, which exist only after setRotateAniTime has
     * created them with a new non-zero value.
     */
    private int rotateDuration = 150;
    /**
     * -1 means unknown; getLastUpdateTime loads it from preferences on first use, and
     * onUIRefreshComplete sets it to now.
     */
    private long lastUpdateMillis = -1;
    private ImageView refreshIcon;
    private TextView statusText;
    private RotateAnimation flipDownAnim,flipUpAnim;
    private boolean refreshing;
    private String lastUpdateKey;
    /**
     * Pattern comes from a string resource and is used only when the stamp is at least 25 whole
     * hours old.
     */
    private SimpleDateFormat dateFormat;

    private RefreshTimer refreshTimer = new RefreshTimer();

    /**
     * Self-reposting one-second tick on this view's message queue; start() does nothing unless a
     * key is set, and stop() clears the flag and removes pending posts so no tick survives it.
     */
    private class RefreshTimer implements Runnable {
        private boolean running = false;

        private void start() {
            if (!TextUtils.isEmpty(lastUpdateKey)) {
                running = true;
                run();
            }
        }

        private void stop() {
            running = false;
            PtrCustomHeader.this.removeCallbacks(this);
        }

        @Override
        public void run() {
            onRefreshStateChanged();
            if (running) postDelayed(this, 1000);
        }
    }

    public PtrCustomHeader(Context context) {
        super(context);
        initView(null);
    }

    public PtrCustomHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public PtrCustomHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    protected void initView(AttributeSet attrs) {
        dateFormat = new SimpleDateFormat(getContext().getString(R.string.date_format_yyyyMMddHHmmss));
        // Inflates into this FrameLayout as parent, so the header layout becomes its child; the
        // icon starts hidden.
        View header = LayoutInflater.from(getContext()).inflate(R.layout.prt_custom_page_load_head, this);
        statusText = (TextView) header.findViewById(R.id.poll_text);
        refreshIcon = (ImageView) header.findViewById(R.id.poll_refreshing);
        hideRefreshIcon();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the ticking so no delayed post stays queued on a detached view.
        if (refreshTimer != null) {
            refreshTimer.stop();
        }
    }

    public void setRotateAniTime(int time) {
        // 0 or an unchanged value is ignored; any other value rebuilds both flip animations with
        // it.
        if (time == rotateDuration || time == 0) {
            return;
        }
        rotateDuration = time;
        createAnimations();
    }

    /**
     * Specify the last update time by this key string
     *
     * @param key
     */
    public void setLastUpdateTimeKey(String key) {
        // Null or empty keys are ignored, keeping any earlier key.
        if (!TextUtils.isEmpty(key)) {
            this.lastUpdateKey = key;
        }
    }

    /**
     * Using an object to specify the last update time.
     *
     * @param object
     */
    public void setLastUpdateTimeRelateObject(Object object) {
        // The class name becomes the key, so all instances of one class share a stored time.
        setLastUpdateTimeKey(object.getClass().getName());
    }

    private void createAnimations() {
        // flipUpAnim turns from 0 to -180 degrees and flipDownAnim back; fillAfter keeps each end
        // angle after it finishes.
        flipUpAnim = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipUpAnim.setInterpolator(new LinearInterpolator());
        flipUpAnim.setDuration(rotateDuration);
        flipUpAnim.setFillAfter(true);
        flipDownAnim = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipDownAnim.setInterpolator(new LinearInterpolator());
        flipDownAnim.setDuration(rotateDuration);
        flipDownAnim.setFillAfter(true);
    }

    private void hideRefreshIcon() {
        refreshIcon.clearAnimation();
        refreshIcon.setVisibility(GONE);
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        hideRefreshIcon();
        refreshing = true;
        onRefreshStateChanged();
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        refreshing = true;
        onRefreshStateChanged();
        refreshTimer.start();
        refreshIcon.clearAnimation();
        refreshIcon.setVisibility(GONE);
        // Both branches set the same text, so the pull-to-refresh mode makes no difference here.
        if (frame.isPullToRefresh()) {
            statusText.setText(getResources().getString(R.string.custom_refresh));
        } else {
            statusText.setText(getResources().getString(R.string.custom_refresh));
        }

    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        // A fresh infinite 0-360 rotation, one turn per second, is attached on each refresh and
        // the icon shown; onUIRefreshComplete and onUIReset clear it.
        refreshing = false;
        RotateAnimation mRotateAnim = new RotateAnimation(0,360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnim.setDuration(1000);
        mRotateAnim.setRepeatCount(Animation.INFINITE);
        refreshIcon.setAnimation(mRotateAnim);
        refreshIcon.setVisibility(VISIBLE);
        statusText.setText(R.string.custom_refreshing);
        onRefreshStateChanged();
        refreshTimer.stop();
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        refreshIcon.clearAnimation();
        refreshIcon.setVisibility(GONE);
        statusText.setText(getResources().getString(R.string.custom_refresh_complete));
        // The preference file name is fixed, so all headers in the app write to one store, keyed
        // by lastUpdateKey; without a key nothing is saved.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("cube_ptr_classic_last_update", Context.MODE_PRIVATE);
        if (!TextUtils.isEmpty(lastUpdateKey)) {
            lastUpdateMillis = new Date().getTime();
            sharedPreferences.edit().putLong(lastUpdateKey, lastUpdateMillis).commit();
        }
    }

    private void onRefreshStateChanged() {
        // intentionally empty: the last update time is not displayed
    }

    private String getLastUpdateTime() {
        String content = null;
        // Preferences are read only while the cached value is -1; a missing key also yields -1,
        // and then null is returned.
        if (lastUpdateMillis == -1 && !TextUtils.isEmpty(lastUpdateKey)) {
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("cube_ptr_classic_last_update", Context.MODE_PRIVATE);
            lastUpdateMillis = sharedPreferences.getLong(lastUpdateKey, -1);
        }
        if (lastUpdateMillis != -1) {
            long past = new Date().getTime() - lastUpdateMillis;
            int seconds = (int) (past / 1000);
            // Ages under one second or in the future give null. E.g. 45 s gives the seconds text,
            // 3600 s gives 60 minutes, 3660 s gives 1 hour since minutes 61 exceeds 60, and 90000
            // s (25 hours) gives the formatted date.
            if (past >= 0 && seconds > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(getContext().getString(R.string.cube_ptr_last_update));
                if (seconds < 60) {
                    sb.append(seconds + getContext().getString(R.string.cube_ptr_seconds_ago));
                } else {
                    int minutes = seconds / 60;
                    if (minutes > 60) {
                        int hours = minutes / 60;
                        if (hours > 24) {
                            Date date = new Date(lastUpdateMillis);
                            sb.append(dateFormat.format(date));
                        } else {
                            sb.append(hours + getContext().getString(R.string.cube_ptr_hours_ago));
                        }
                    } else {
                        sb.append(minutes + getContext().getString(R.string.cube_ptr_minutes_ago));
                    }
                }
                content = sb.toString();
            }
        }
        return content;
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
        // Only crossings of the refresh offset count: dropping below it from at or past it shows
        // the pull hint, passing it from at or below shows the start hint, and both need a finger
        // down in the prepare state.
        final int mOffsetToRefresh = frame.getOffsetToRefresh();
        final int currentPos = ptrIndicator.getCurrentPosY();
        final int lastPos = ptrIndicator.getLastPosY();

        if (currentPos < mOffsetToRefresh && lastPos >= mOffsetToRefresh) {
            if (isUnderTouch && status == PtrFrameLayout.PTR_STATUS_PREPARE) {
                showPullHint(frame);
            }
        } else if (currentPos > mOffsetToRefresh && lastPos <= mOffsetToRefresh) {
            if (isUnderTouch && status == PtrFrameLayout.PTR_STATUS_PREPARE) {
                showStartHint(frame);
            }

        }
    }

    private void showStartHint(PtrFrameLayout frame) {
        // Sets the start text only when isPullToRefresh is false; otherwise the text is left
        // unchanged.
        if (!frame.isPullToRefresh())
            statusText.setText(R.string.custom_refresh_start);
    }

    private void showPullHint(PtrFrameLayout frame) {
        if (frame.isPullToRefresh()) {
            statusText.setText(getResources().getString(R.string.custom_refresh));
        } else {
            statusText.setText(getResources().getString(R.string.custom_refresh));
        }
    }


}
