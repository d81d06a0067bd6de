/*
 * Abstract fragment base that wraps every subclass view in a shared frame layout. On top of that
 * layout it can show a full-screen error or empty-state panel, which is inflated from a ViewStub
 * on first use. It also offers a modal progress dialog and a main-thread handler that passes
 * messages to handleMessage only while the host activity is alive. Subclasses put their content
 * into the supplied container through createView.
 */
package com.mibetro.midrive.base.ui;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibetro.midrive.base.R;
import com.mibetro.midrive.base.ui.view.ProgressDialog;

import java.lang.ref.WeakReference;

public abstract class BaseFragment extends Fragment {
    /**
     * Set by showCircleProgress and cleared by hideCircleProgress; isLoading reports it.
     */
    private boolean mLoading;
    ProgressDialog progressDialog;
    private FrameLayout mRoot;
    private ImageView mNetErrorIcon;
    private TextView mNetErrorMsg;
    private View mErrorContainer;
    private TextView mEmptyMsg;
    private TextView mEmptySubMsg;
    private ImageView mEmptyAction;
    /**
     * Created in onCreate, so it is null before that; posting to it is safe after the fragment
     * goes away because the handler holds the fragment only weakly.
     */
    public Handler mSafeHandler;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSafeHandler = new FragmentHandler(this);
    }

    @Override
    @Nullable
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        // Inflated without a parent, so the root element's own layout_* attributes are not
        // applied; the fragment manager attaches the returned view.
        mRoot = (FrameLayout) inflater.inflate(R.layout.fragment_base, null);
        RelativeLayout content = mRoot.findViewById(R.id.fragment_content);
        // createView returns nothing, so a subclass must add its views to the content container
        // itself.
        createView(inflater, content, savedInstanceState);
        return mRoot;
    }

    public abstract void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    private static class FragmentHandler extends Handler {
        WeakReference<BaseFragment> fragmentRef;

        private FragmentHandler(BaseFragment fragment) {
            this.fragmentRef = new WeakReference<BaseFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // fragmentRef is always set by the constructor, so in practice this check never
            // returns.
            if(fragmentRef == null)
                return;

            BaseFragment activity = fragmentRef.get();
            // Messages are dropped once the fragment is collected, detached from its activity, or
            // the activity is finishing.
            if(activity != null && activity.getActivity() != null && !activity.getActivity().isFinishing() )
                activity.handleMessage(msg);
        }
    }

    public void handleMessage(Message msg){}

    public void showFullScreenError(int action) {
        // Action 0 selects the network-error picture and text; any other value selects the
        // empty-state picture and text.
        if (action == 0) {
            showFullScreenNetError(getResources().getDrawable(R.mipmap.pic_error), getString(R.string.net_error), null);
        } else {
            showFullScreenEmptyError(getResources().getDrawable(R.mipmap.pic_empty), getString(R.string.net_empty), null, null, null);
        }
    }


    public void showFullScreenError(int action, @NonNull String msg) {
        if (action == 0) {
            showFullScreenNetError(getResources().getDrawable(R.mipmap.pic_error), msg, null);
        } else {
            showFullScreenEmptyError(getResources().getDrawable(R.mipmap.pic_empty), msg, null, null, null);
        }
    }

    public void showFullScreenError(Drawable img, @NonNull String msg) {
        showFullScreenNetError(img, msg, null);
    }

    public void showFullScreenNetError(Drawable img, @NonNull String msg, View.OnClickListener onClickListener) {
        // Error views are inflated lazily; they need mRoot, so these methods work only after
        // onCreateView.
        if (mErrorContainer == null)
            initErrorViews();
        // A null image keeps whatever icon the layout or an earlier call set.
        if (img != null)
            mNetErrorIcon.setImageDrawable(img);
        mErrorContainer.setVisibility(View.VISIBLE);

        mNetErrorMsg.setVisibility(View.VISIBLE);
        mEmptyMsg.setVisibility(View.GONE);
        mEmptySubMsg.setVisibility(View.GONE);
        mEmptyAction.setVisibility(View.GONE);

        mNetErrorMsg.setText(msg);
        if (onClickListener != null) {
            // Setting a click listener also makes the container clickable, so the whole panel acts
            // as a retry target.
            mErrorContainer.setOnClickListener(onClickListener);
        } else {
            mErrorContainer.setClickable(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The ViewStub is replaced by its layout after its first inflate, so the reference is
        // dropped here to make the next view inflate from the new root's stub.
        mErrorContainer = null;
    }

    public void showFullScreenEmptyError(Drawable img, @NonNull String msg, String subMsg,
                                         Drawable action, View.OnClickListener listener) {
        if (mErrorContainer == null)
            initErrorViews();
        if (img != null)
            mNetErrorIcon.setImageDrawable(img);
        mErrorContainer.setVisibility(View.VISIBLE);

        mNetErrorMsg.setVisibility(View.GONE);
        mEmptyMsg.setVisibility(View.VISIBLE);
        mEmptyMsg.setText(msg);
        // An empty or null subMsg hides the secondary line.
        if (!TextUtils.isEmpty(subMsg)) {
            mEmptySubMsg.setVisibility(View.VISIBLE);
            mEmptySubMsg.setText(subMsg);
        } else {
            mEmptySubMsg.setVisibility(View.GONE);
        }
        if (action != null) {
            mEmptyAction.setVisibility(View.VISIBLE);
            mEmptyAction.setImageDrawable(action);
        } else {
            mEmptyAction.setVisibility(View.GONE);
        }
        // Clearing the action icon's listener when none is given keeps an earlier call's listener
        // from firing.
        if (listener != null) {
            mEmptyAction.setOnClickListener(listener);
        } else {
            mEmptyAction.setOnClickListener(null);
        }
        // In the empty state only the action icon handles taps; the container itself is made
        // non-clickable.
        mErrorContainer.setClickable(false);
    }

    private void initErrorViews() {
        // A ViewStub can be inflated only once; onDestroyView's reset keeps this from running
        // twice against the same root.
        ViewStub viewStub = (ViewStub) mRoot.findViewById(R.id.error_container);
        mErrorContainer = viewStub.inflate();
        mNetErrorIcon = mErrorContainer.findViewById(R.id.error_icon);
        mNetErrorMsg = mErrorContainer.findViewById(R.id.error_msg);
        mEmptyMsg = mErrorContainer.findViewById(R.id.empty_msg);
        mEmptySubMsg = mErrorContainer.findViewById(R.id.empty_msg_sub);
        mEmptyAction = mErrorContainer.findViewById(R.id.empty_action);
    }

    public void hideFullScreenError() {
        if (mErrorContainer != null)
            mErrorContainer.setVisibility(View.GONE);
    }

    public boolean isFullScreenErrorShowing() {
        // False until the first error has been shown, and after the view is destroyed.
        return mErrorContainer != null && mErrorContainer.getVisibility() == View.VISIBLE;
    }

    public View getFullScreenErrorContainer() {
        return mErrorContainer;
    }

    public void showCircleProgress() {
        showCircleProgress(null);
    }

    /**
     * Any dialog already showing is dismissed first, so at most one progress dialog exists;
     * cancelling it finishes the host activity.
     */
    public void showCircleProgress(String msg) {
        mLoading = true;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                getActivity().finish();
            }
        });
        if (!TextUtils.isEmpty(msg))
            progressDialog.setMessage(msg);
        progressDialog.show();
    }

    /**
     * Can be called repeatedly; it does nothing when no dialog is showing.
     */
    public void hideCircleProgress() {
        mLoading = false;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public boolean isLoading() {
        return mLoading;
    }

}
