/*
 * Shows the app version and the distribution channel on the about screen, and opens the agreement
 * page when that row is tapped. The version name comes from the package manager, and the channel
 * label comes from ChannelConfig.
 */
package com.mibetro.mijia.app.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mibetro.mijia.app.R;
import com.mibetro.mijia.app.config.ChannelConfig;
import com.mibetro.mijia.app.ui.BaseActivity;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle(R.string.about);
        initViews();
    }

    private void initViews() {
        TextView versionText = (TextView) findViewById(R.id.version_name);
        // A channel name "mj_abc" becomes "abc" and is shown as "ABC". Note that replace removes
        // every occurrence of "mj_", not only a leading one.
        String channelName = ChannelConfig.channelName.replace("mj_", "");
        versionText.setText(getString(R.string.app_version, getVersionName(),
                channelName.toUpperCase()));
        findViewById(R.id.agreement_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, AgreementActivity.class);
                // Passing agree=true opens the agreement screen in read-only mode: no agree or
                // deny buttons, and back works normally.
                intent.putExtra("agree", true);
                startActivity(intent);
            }
        });
    }

    private String getVersionName() {
        PackageManager pm = getPackageManager();
        String versionName = "";
        // If the package is not found, the error is printed and the empty string is returned, so
        // the label shows no version.
        try {
            versionName = pm.getPackageInfo(getPackageName(), 0).versionName;
            if (!TextUtils.isEmpty("")) {
                versionName = "" + versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

}
