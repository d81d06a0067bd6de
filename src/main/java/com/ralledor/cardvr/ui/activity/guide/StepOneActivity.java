/*
 * First guide screen: it shows the setup instructions with Wi-Fi icons drawn into two lines of
 * text. Its next button asks for location permissions and then moves to StepTwoActivity with the
 * user id.
 */
package com.ralledor.cardvr.ui.activity.guide;

import android.Manifest;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.mibetro.midrive.base.callback.Action;
import com.ralledor.cardvr.R;

public class StepOneActivity extends GuideBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.midrv1_activity_guide_step_one);
        setTitle(R.string.midr_v1_guide_step_one_title);
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLocationPermission();
            }
        });
        String info_2 = getString(R.string.midr_v1_guide_step_one_info_2);
        SpannableString ss = new SpannableString(info_2);
        Drawable drawable = getResources().getDrawable(R.mipmap.midrv1_ic_wifi);
        // An ImageSpan draws its drawable within the drawable's bounds, so they are set to the
        // intrinsic size first.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        // The icon replaces the last two characters of the string, so the string must be at least
        // two characters long.
        ss.setSpan(imageSpan, info_2.length() - 2, info_2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ((TextView) findViewById(R.id.info_2)).setText(ss);

        String info_3 = getString(R.string.midr_v1_guide_step_one_info_3);
        ss = new SpannableString(info_3);
        drawable = getResources().getDrawable(R.mipmap.midrv1_ic_wifi_off);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        ss.setSpan(imageSpan, info_3.length() - 2, info_3.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ((TextView) findViewById(R.id.info_3)).setText(ss);
    }

    /**
     * Both actions handed to requestPermissions start StepTwoActivity, so the guide goes on
     * whichever one runs. The coarse and fine location permissions are asked for together.
     */
    private void requestLocationPermission() {
        requestPermissions(new Action() {
            @Override
            public void execute() {
                startActivity(createIntent(StepTwoActivity.class));
            }
        }, new Action() {
            @Override
            public void execute() {
                startActivity(createIntent(StepTwoActivity.class));
            }
        }, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
