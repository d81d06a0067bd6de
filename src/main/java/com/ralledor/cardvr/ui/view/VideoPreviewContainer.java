/*
 * Holds the camera preview fragment together with a status overlay that shows either loading or a
 * retry prompt. The fragment is attached once into the camera_preview container; showError and
 * showLoading switch it to its default preview before changing the overlay, and hideStatus removes
 * the overlay. The child views are looked up in onFinishInflate, so the container must be inflated
 * from XML before these methods run.
 */
package com.ralledor.cardvr.ui.view;

import android.content.Context;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibetro.midrive.viewer.BaseMediaViewer;
import com.ralledor.cardvr.R;
import com.ralledor.cardvr.ui.BaseActivity;

public class VideoPreviewContainer extends RelativeLayout {

    private RelativeLayout cameraPreview;
    private View statusPanel;
    private ImageView statusIcon;
    private TextView statusText;

    private boolean started;
    private BaseMediaViewer previewFragment;

    public VideoPreviewContainer(Context context) {
        super(context);
    }

    public VideoPreviewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoPreviewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        cameraPreview = (RelativeLayout) findViewById(R.id.camera_preview);
        statusPanel = findViewById(R.id.status_panel);
        statusIcon = (ImageView) findViewById(R.id.status_icon);
        statusText = (TextView) findViewById(R.id.status_tx);
    }

    public void attachPreview(BaseActivity activity, BaseMediaViewer fragment) {
        // Only the first call attaches a fragment; later calls do nothing even with a different
        // fragment, since started is never cleared.
        if (!started) {
            started = true;
            previewFragment = fragment;
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            // Replacing also removes a preview that the fragment manager restored after
            // recreation.
            transaction.replace(R.id.camera_preview, fragment);
            transaction.commit();
        }
    }

    /**
     * Turns off the fragment's loading indicator and shows the refresh icon and retry text, the
     * icon calling retryListener when tapped; clearAnimation stops any animation left on the icon.
     */
    public void showError(OnClickListener retryListener) {
        if (previewFragment != null) {
            previewFragment.showDefaultPreview();
            previewFragment.showLoading(false);
        }
        statusPanel.setVisibility(VISIBLE);
        statusIcon.setVisibility(VISIBLE);
        statusIcon.clearAnimation();
        statusIcon.setImageResource(R.mipmap.midrv1_ic_connect_refresh);
        statusIcon.setOnClickListener(retryListener);
        statusText.setVisibility(VISIBLE);
        statusText.setText(R.string.midr_v1_connect_retry);

    }

    /**
     * Hides the icon and text so the overlay shows no retry prompt while the fragment shows its
     * loading indicator.
     */
    public void showLoading() {
        if (previewFragment != null) {
            previewFragment.showDefaultPreview();
            previewFragment.showLoading(true);
        }
        statusPanel.setVisibility(VISIBLE);
        statusIcon.setVisibility(GONE);
        statusText.setVisibility(GONE);
    }

    public void hideStatus() {
        statusPanel.setVisibility(GONE);
    }
}
