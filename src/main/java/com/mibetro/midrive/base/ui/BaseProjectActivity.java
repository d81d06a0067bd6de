/*
 * Wraps each subclass screen in a shared frame: status bar handling, a title bar, a select-mode
 * title bar with a bottom action row, an error or empty page inflated on first use, and a loading
 * dialog. onCreate installs the frame layout and caches its views. The overridden setContentView
 * methods then put subclass content inside the base content area, so they only work after
 * super.onCreate has run. Select mode is tracked only by the visibility of the select-mode title
 * bar. The return button and the home menu item both go through onBackPressed, so they leave
 * select mode first. When the screen stops, API and download requests tagged with the class's
 * simple name are cancelled.
 */
package com.mibetro.midrive.base.ui;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibetro.midrive.base.R;
import com.mibetro.midrive.base.service.ServiceFactory;
import com.mibetro.midrive.base.ui.action.ActionButton;
import com.mibetro.midrive.base.ui.action.Pollable;
import com.mibetro.midrive.base.ui.action.TextItem;
import com.mibetro.midrive.base.ui.view.ProgressDialog;
import com.mibetro.midrive.base.util.StatusBarUtil;

/**
 * 带标题栏、选择模式、错误页和加载框的页面基类
 */
public class BaseProjectActivity extends CustomActivity {

    /**
     * Root of the frame layout; on KitKat it is painted with the theme's window background, while
     * the window itself carries the status bar color.
     */
    private RelativeLayout rootLayout;

    private View titleContainer;
    private View titleBar;
    private ImageView returnButton;
    private RelativeLayout titleBarTitleContainer;
    private TextView titleText;
    private ImageView moreButton;
    private ImageView secondMoreButton;
    private TextView nextText;
    private RelativeLayout baseContent;

    /**
     * The select-mode views are looked up on the first entry into select mode and stay null until
     * then, which isSelectMode treats as not being in select mode.
     */
    private View selectModeTitleBar;
    private View selectModeContainer;
    /**
     * Supplied by enterSelectMode, started by a click on the option text, and stopped and cleared
     * by exitSelectMode.
     */
    private Pollable selectModeCallback;
    private TextView selectModeCancelText;
    private TextView selectModeTitleText;
    private TextView selectModeOptionText;
    private LinearLayout selectModeActionContainer;

    /**
     * errorView and its child views stay null until inflateErrorView expands the ViewStub on the
     * first showErrorWithAction or showEmptyView call.
     */
    private View errorView;
    private ImageView errorIcon;
    private TextView errorMsg;
    private TextView emptyMsg;
    private ImageView emptyAction;
    private TextView emptyMsgSub;

    /**
     * The dialog currently shown, if any; showLoadingDialog replaces it and hideLoading sets it
     * back to null.
     */
    ProgressDialog loadingDialog;

    /**
     * Assigned at the end of onCreate, and setContentView(int) depends on it.
     */
    private LayoutInflater inflater;

    private boolean isLoading;

    /**
     * On M and later this view receives the window insets that decide the app bar's top padding.
     */
    private View coordinatorLayout;
    private AppBarLayout appBarLayout;

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls super directly because this class's own setContentView override inserts into
        // baseContent, which is not looked up until further down.
        super.setContentView(R.layout.activity_base);

        coordinatorLayout = findViewById(R.id.coordinator_layout);
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar_layout);
        rootLayout = (RelativeLayout) findViewById(R.id.root);

        // On M and later the status bar is transparent with dark icons, and the app bar is padded
        // by the top inset so the title bar is not drawn under the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarUtil.setTransparentStatusBar(getWindow());
            StatusBarUtil.setMiuiDarkIcon(getWindow(), true);
            StatusBarUtil.setMeizuDarkIcon(getWindow(), true);
            coordinatorLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // For example, a 72 px top inset gives the app bar 72 px of top padding; the
                    // insets are returned unchanged so that other views still receive them.
                    int statusHeight = insets.getSystemWindowInsetTop();
                    appBarLayout.setPadding(0, statusHeight, 0, 0);
                    return insets;
                }
            });
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Tries one dark-icon helper and then the other; the empty branches mean success needs
            // nothing more, and the status bar is made gray only when both helpers return false.
            boolean statusTextDark = StatusBarUtil.setMiuiDarkIcon(getWindow(), true);
            if (statusTextDark) {

            } else {
                statusTextDark = StatusBarUtil.setMeizuDarkIcon(getWindow(), true);
                if (statusTextDark) {

                } else {
                    StatusBarUtil.setStatusBarGray(getWindow());
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // With a translucent status bar the window background shows through it:
            // colorPrimaryDark is used when a dark-icon helper succeeds, otherwise an opaque light
            // gray, while the root layout keeps the theme's window background.
            TypedValue typedValue = new TypedValue();
            // resolveRefs is true so resourceId names the color resource; the same TypedValue is
            // reused for the second lookup.
            getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
            int mRootViewColor = getResources().getColor(typedValue.resourceId);

            getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
            int mStatusBarColor = getResources().getColor(typedValue.resourceId);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            boolean statusTextDark = StatusBarUtil.setMiuiDarkIcon(getWindow(), true);
            if (statusTextDark) {
                getWindow().setBackgroundDrawable(new ColorDrawable(mStatusBarColor));
            } else {
                statusTextDark = StatusBarUtil.setMeizuDarkIcon(getWindow(), true);
                if (statusTextDark) {
                    getWindow().setBackgroundDrawable(new ColorDrawable(mStatusBarColor));
                } else {
                    getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(255, 207, 207, 207)));
                }
            }
            rootLayout.setBackgroundColor(mRootViewColor);
        }

        // initViews must run before any setTitle call can reach titleText; baseContent and
        // inflater are assigned only here.
        initViews();
        baseContent = (RelativeLayout) findViewById(R.id.base_content);
        inflater = LayoutInflater.from(this);

        // The app bar starts flat with no shadow; subclasses can raise it through
        // setAppbarElevation.
        setAppbarElevation(0);
    }

    /**
     * Derived from visibility rather than a flag: true only between showSelectModeTitleBar making
     * the bar VISIBLE and exitSelectMode making it INVISIBLE.
     */
    public boolean isSelectMode() {
        return selectModeTitleBar != null && selectModeTitleBar.getVisibility() == View.VISIBLE;
    }

    /**
     * The callback is stored before the bars are shown because the option text's listener reads it
     * at click time; with no actions, the bottom action row is not shown.
     */
    public void enterSelectMode(String title, Pollable pollable, TextItem option, ActionButton... actions) {
        selectModeCallback = pollable;
        setupSelectModeActions(actions);
        showSelectModeTitleBar(title, option);
    }

    private void showSelectModeTitleBar(String title, TextItem option) {
        // INVISIBLE rather than GONE keeps the normal title bar holding its space while it is
        // hidden.
        titleBar.setVisibility(View.INVISIBLE);
        if (selectModeTitleBar == null) {
            selectModeTitleBar = findViewById(R.id.select_mode_title_bar);
            selectModeCancelText = (TextView) selectModeTitleBar.findViewById(R.id.select_mode_title_bar_cancel);
            selectModeTitleText = (TextView) selectModeTitleBar.findViewById(R.id.select_mode_title_bar_title);
            selectModeOptionText = (TextView) selectModeTitleBar.findViewById(R.id.select_mode_title_bar_option);
        }
        selectModeTitleBar.setVisibility(View.VISIBLE);
        // A null or empty title shows as blank text.
        selectModeTitleText.setText(TextUtils.isEmpty(title) ? "" : title);
        selectModeCancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitSelectMode();
            }
        });
        // With a null option the option text keeps whatever an earlier bind left on it, and its
        // click still starts the current callback.
        if (option != null) {
            option.bind(selectModeOptionText, selectModeOptionText);
        }
        selectModeOptionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectModeCallback.start();
            }
        });
    }

    /**
     * Spaces the buttons with zero-width spacers of weight 1: one before the first button and one
     * after each button. So n actions get n+1 equal gaps; for two actions the row is gap, A, gap,
     * B, gap.
     */
    private void setupSelectModeActions(ActionButton... actions) {
        if (actions == null || actions.length == 0)
            return;

        if (selectModeContainer == null) {
            selectModeContainer = findViewById(R.id.select_mode_container);
            selectModeActionContainer = (LinearLayout) findViewById(R.id.select_mode_action_container);
        }
        selectModeContainer.setVisibility(View.VISIBLE);
        // Buttons from an earlier entry are removed so that repeated entries do not pile up.
        selectModeActionContainer.removeAllViews();
        for (int i = 0; i < actions.length; i++) {
            if (i == 0) {
                View gap = new View(this);
                selectModeActionContainer.addView(gap, new LinearLayout.LayoutParams(0, 1, 1));
            }

            ActionButton actionButton = actions[i];
            // Inflated without attaching so it takes the container's layout params; it is added
            // only after the action has bound its icon and title.
            View container = inflater.inflate(R.layout.select_mode_action, selectModeActionContainer, false);
            actionButton.bind(container, (ImageView) container.findViewById(R.id.select_mode_action_icon), (TextView) container.findViewById(R.id.select_mode_action_title));
            selectModeActionContainer.addView(container);

            View gap = new View(this);
            selectModeActionContainer.addView(gap, new LinearLayout.LayoutParams(0, 1, 1));
        }
    }

    /**
     * Restores the normal title bar and hides the select-mode bars; the callback is stopped once
     * and then cleared, so a second exit does not stop it again.
     */
    public void exitSelectMode() {
        titleBar.setVisibility(View.VISIBLE);
        selectModeTitleBar.setVisibility(View.INVISIBLE);
        if (selectModeContainer != null)
            selectModeContainer.setVisibility(View.GONE);
        if (selectModeCallback != null) {
            selectModeCallback.stop();
            selectModeCallback = null;
        }
    }

    /**
     * Ignored outside select mode, which also ensures selectModeTitleText has already been looked
     * up.
     */
    public void setSelectModeTitle(String title) {
        if (isSelectMode()) {
            selectModeTitleText.setText(TextUtils.isEmpty(title) ? "" : title);
        }
    }

    /**
     * The first back press only leaves select mode; a press outside select mode goes to the
     * default handling.
     */
    @Override
    public void onBackPressed() {
        if (isSelectMode())
            exitSelectMode();
        else
            super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Items are stacked in the app bar at full width with their own height.
     */
    public void addAppbarItem(View view) {
        appBarLayout.addView(view, new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, AppBarLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Sets the same value as both the AppBarLayout target elevation and the view elevation; 0
     * removes the app bar shadow.
     */
    public void setAppbarElevation(float elevation) {
        appBarLayout.setTargetElevation(elevation);
        ViewCompat.setElevation(appBarLayout, elevation);
    }

    /**
     * Inflates with attachToRoot true, so the subclass layout is added to baseContent instead of
     * replacing the window content.
     */
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        inflater.inflate(layoutResID, baseContent, true);
    }

    /**
     * The added view fills baseContent in both directions.
     */
    @Override
    public void setContentView(View view) {
        baseContent.addView(view, new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only requests tagged with exactly this class's simple name are cancelled here, so a
        // subclass request must use that tag to be cancelled when the screen stops.
        ServiceFactory.getApiService(this).cancel(getClass().getSimpleName());
        ServiceFactory.getDownloadService(this).cancel(getClass().getSimpleName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Caches the title bar views; the title text starts as the activity's label from getTitle.
     */
    private void initViews() {

        titleContainer = findViewById(R.id.title_container);
        titleBar = findViewById(R.id.title_bar);
        returnButton = (ImageView) findViewById(R.id.title_bar_return);
        titleBarTitleContainer = (RelativeLayout) findViewById(R.id.title_bar_title_container);
        titleText = (TextView) findViewById(R.id.title_bar_title);
        moreButton = (ImageView) findViewById(R.id.title_bar_more);
        secondMoreButton = (ImageView) findViewById(R.id.title_bar_more1);
        nextText = (TextView) findViewById(R.id.title_bar_next);

        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        titleText.setText(getTitle());
    }

    public void hideReturnButton() {
        returnButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Also makes the button visible again after hideReturnButton.
     */
    public void setReturnIcon(@DrawableRes int resId) {
        returnButton.setVisibility(View.VISIBLE);
        returnButton.setImageResource(resId);
    }

    /**
     * Replaces the default listener, so this button no longer calls onBackPressed.
     */
    public void setReturnIconAndListener(@DrawableRes int resId, View.OnClickListener listener) {
        returnButton.setVisibility(View.VISIBLE);
        returnButton.setImageResource(resId);
        returnButton.setOnClickListener(listener);
    }

    /**
     * Null or empty text keeps the label already in the layout, while the listener is always
     * replaced, even with null.
     */
    public void setNextButton(String text, View.OnClickListener listener) {
        if (!TextUtils.isEmpty(text))
            nextText.setText(text);
        nextText.setOnClickListener(listener);
        nextText.setVisibility(View.VISIBLE);
    }

    /**
     * A resId of 0 or less keeps the current icon.
     */
    public void setMoreButton(@DrawableRes int resId, View.OnClickListener listener) {
        if (resId > 0)
            moreButton.setImageResource(resId);
        moreButton.setOnClickListener(listener);
        moreButton.setVisibility(View.VISIBLE);
    }

    public void hideMoreButton() {
        moreButton.setVisibility(View.GONE);
    }

    /**
     * Clears the title container and inflates the layout with the container as parent for its
     * layout params, then returns the view so the caller can fill it.
     */
    public View inflateTitleLayout(@LayoutRes int layoutID) {
        titleBarTitleContainer.removeAllViews();
        View titleLayout = LayoutInflater.from(this).inflate(layoutID, titleBarTitleContainer, false);
        titleBarTitleContainer.addView(titleLayout);
        return titleLayout;
    }


    /**
     * Only the home item is consumed; every other item returns false without calling super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                consumed = true;
                break;
            default:
                break;
        }
        return consumed;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Both setTitle overloads update the platform title and the custom title text together.
        super.setTitle(title);
        titleText.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        titleText.setText(titleId);
    }

    @Override
    public void setTitleColor(int color) {
        super.setTitleColor(color);
        // Colors only the custom title text, along with the platform title.
        titleText.setTextColor(color);
    }


    /**
     * 展示加载错误
     * @param icon 错误图标
     * @param err  错误提示
     */
    public void showError(Drawable icon, @NonNull String err) {
        showErrorWithAction(icon, err, null);
    }

    /**
     * 展示带操作的加载错误提示
     * @param icon           错误图标
     * @param errMsg         错误提示
     * @param actionListener 点击操作回调
     */
    public void showErrorWithAction(Drawable icon, @NonNull String errMsg, View.OnClickListener actionListener) {
        // The first error or empty call inflates the stub; later calls reuse the same views.
        if (errorView == null)
            inflateErrorView();

        // A null icon keeps the icon shown last time.
        if (icon != null)
            errorIcon.setImageDrawable(icon);

        errorView.setVisibility(View.VISIBLE);
        errorMsg.setVisibility(View.VISIBLE);
        emptyMsg.setVisibility(View.GONE);
        emptyMsgSub.setVisibility(View.GONE);
        emptyAction.setVisibility(View.GONE);
        errorMsg.setText(errMsg);

        // With a listener, a tap anywhere on the page runs it, for example as a retry; otherwise
        // the page is made non-clickable.
        if (actionListener != null) {
            errorView.setOnClickListener(actionListener);
        } else {
            errorView.setClickable(false);
        }
    }

    /**
     * 展示空页面
     * @param icon 空页面图标
     * @param msg  空页面提示
     */
    public void showEmptyView(Drawable icon, @NonNull String msg) {
        if (errorView == null)
            inflateErrorView();

        if (icon != null)
            errorIcon.setImageDrawable(icon);

        // Empty mode shows only the empty text, with no sub text or action; hideError hides it.
        errorView.setVisibility(View.VISIBLE);
        errorMsg.setVisibility(View.GONE);
        emptyMsg.setVisibility(View.VISIBLE);
        emptyMsgSub.setVisibility(View.GONE);
        emptyAction.setVisibility(View.GONE);
        emptyMsg.setText(msg);
        // Clearing clickable stops a retry listener left by an earlier error from firing on the
        // empty page.
        errorView.setClickable(false);
    }

    /**
     * ViewStub.inflate replaces the stub and works only once, hence the errorView null checks
     * before each call.
     */
    private void inflateErrorView() {
        errorView = ((ViewStub) findViewById(R.id.error_container)).inflate();
        errorIcon = (ImageView) errorView.findViewById(R.id.error_icon);
        errorMsg = (TextView) errorView.findViewById(R.id.error_msg);
        emptyMsg = (TextView) errorView.findViewById(R.id.empty_msg);
        emptyMsgSub = (TextView) errorView.findViewById(R.id.empty_msg_sub);
        emptyAction = (ImageView) errorView.findViewById(R.id.empty_action);
    }

    /**
     * Does nothing if no error or empty page has been shown yet.
     */
    public void hideError() {
        if (errorView != null)
            errorView.setVisibility(View.GONE);
    }

    public void showLoading() {
        showLoadingDialog(null);
    }

    /**
     * Dismisses and replaces any current dialog, so only one is held at a time. Cancelling the
     * dialog finishes the whole activity, not just the dialog.
     */
    public void showLoadingDialog(String msg) {
        isLoading = true;
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        // A null or empty message keeps the dialog's default text.
        if (!TextUtils.isEmpty(msg)) {
            loadingDialog.setMessage(msg);
        }
        loadingDialog.show();
    }

    /**
     * Calling it again, or with no dialog open, only resets the flag.
     */
    public void hideLoading() {
        isLoading = false;
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void hideTitleContainer() {
        // GONE frees the space of the whole title area; showTitleContainer brings it back.
        titleContainer.setVisibility(View.GONE);
    }

    public void showTitleContainer() {
        titleContainer.setVisibility(View.VISIBLE);
    }
}
