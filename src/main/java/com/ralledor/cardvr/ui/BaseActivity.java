/*
 * Shows the shared loading dialog with the please-wait text whenever a subclass asks for loading.
 */
package com.ralledor.cardvr.ui;

import com.mibetro.midrive.base.ui.BaseProjectActivity;
import com.ralledor.cardvr.R;

public class BaseActivity extends BaseProjectActivity {

    @Override
    public void showLoading() {
        showLoadingDialog(getString(R.string.midr_v1_please_wait));
    }
}
