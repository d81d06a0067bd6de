/*
 * Wraps a subclass's data list in a RecyclerView adapter that can add one footer row for paging.
 * The footer is a single view inflated by attachRecyclerView, which must run before the loading or
 * error methods because they use its icon and text. showLoading records the current data count as
 * footerPosition and inserts the footer there. showError keeps the row but swaps the spinner for a
 * message, and finishLoading removes the footer and reports the rows loaded in the meantime. Item
 * count, view type, holder creation and binding all branch on loadState, with Integer.MAX_VALUE
 * marking the footer type.
 */
package com.mibetro.midrive.base.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.R;

import java.util.List;

public abstract class LoadMoreAdapter extends RecyclerView.Adapter {

    /**
     * Starts at LOAD_BEGIN, so there is no footer row until showLoading runs; LOADDING and
     * LOAD_ERROR are the only states in which the footer is counted.
     */
    private LoadState loadState = LoadState.LOAD_BEGIN;
    private View footerView;
    private ImageView loadingIcon;
    private TextView loadingText;
    private RecyclerView recyclerView;
    /**
     * Adapter position of the footer, equal to the data count when loading began; while the footer
     * shows, every position below it is a data row.
     */
    private int footerPosition;

    public void attachRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Inflated against the list for its layout params but not attached; this one view instance
        // backs every footer holder.
        footerView = LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.prt_custom_page_load_foot, recyclerView, false);
        loadingIcon = (ImageView) footerView.findViewById(R.id.poll_loading);
        loadingText = (TextView) footerView.findViewById(R.id.poll_text);
    }

    /**
     * 覆写此方法完成数据数量统计
     */
    public abstract int getDataItemCount();

    @Override
    public final int getItemCount() {
        // While the footer shows, the count stays at footerPosition + 1, so data rows added during
        // the load stay hidden from the list until finishLoading reports them. Example: 20 rows
        // when loading began gives 21, even if the data grows to 30.
        if (loadState == LoadState.LOADDING || loadState == LoadState.LOAD_ERROR) {
            return footerPosition + 1;
        } else {
            return getDataItemCount();
        }
    }

    @Override
    public final int getItemViewType(int position) {

        if (loadState == LoadState.LOADDING || loadState == LoadState.LOAD_ERROR) {
            if (position >= footerPosition) {
                // Integer.MAX_VALUE is the footer's view type, so data rows must not use it;
                // FooterSpanSizeLookup tests for this value.
                return Integer.MAX_VALUE;
            } else {
                return getDataItemViewType(position);
            }
        } else {
            return getDataItemViewType(position);
        }
    }

    public abstract int getDataItemViewType(int position);

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (loadState == LoadState.LOADDING || loadState == LoadState.LOAD_ERROR) {
            if (viewType == Integer.MAX_VALUE) {
                // The footer view is shared, so it is detached from any earlier parent before a
                // new holder wraps it, because a view cannot have two parents.
                if (footerView.getParent() != null) {
                    ((ViewGroup) footerView.getParent()).removeView(footerView);
                }
                return new FooterViewHolder(footerView);
            } else {
                return onCreateDataViewHolder(parent, viewType);
            }
        } else {
            return onCreateDataViewHolder(parent, viewType);
        }
    }

    /**
     * 覆写此方法完成ViewHolder构建
     *
     * @param parent   类似onCreateViewHolder的parent
     * @param viewType 类似onCreateViewHolder的viewType
     * @return 返回对应的ViewHolder
     */
    public abstract RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType);

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        // Payloads are ignored, so every bind is a full bind.
        onBindViewHolder(holder, position);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (loadState == LoadState.LOADDING || loadState == LoadState.LOAD_ERROR) {
            // the footer row needs no binding
            if (position < footerPosition) {
                onBindDataViewHolder(holder, position);
            }
        } else {
            onBindDataViewHolder(holder, position);
        }
    }

    /**
     * 覆写此方法完成ViewHolder数据的绑定
     *
     * @param holder   ViewHolder
     * @param position Item位置
     */
    public abstract void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position);

    public boolean isLoading() {
        return loadState == LoadState.LOADDING;
    }

    public void showLoading() {
        // From LOAD_ERROR the footer row is already in the list, so only its spinner and text are
        // restored and no insert is notified.
        if (loadState == LoadState.LOAD_ERROR) {
            loadState = LoadState.LOADDING;
            footerPosition = getDataItemCount();
            RotateAnimation rotate = new RotateAnimation(0, 360,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(1000);
            rotate.setRepeatCount(Animation.INFINITE);
            loadingIcon.clearAnimation();
            loadingIcon.setAnimation(rotate);
            loadingIcon.setVisibility(View.VISIBLE);
            loadingText.setText(R.string.custom_loading);
        } else if (loadState != LoadState.LOADDING) {
            // Reached from LOAD_BEGIN or LOAD_FINSH; a call made while already LOADDING does
            // nothing.
            loadState = LoadState.LOADDING;
            footerPosition = getDataItemCount();

            // Turns the icon once about its centre every 1000 ms and repeats until clearAnimation
            // runs.
            RotateAnimation rotate = new RotateAnimation(0, 360,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(1000);
            rotate.setRepeatCount(Animation.INFINITE);
            loadingIcon.clearAnimation();
            loadingIcon.setAnimation(rotate);
            loadingIcon.setVisibility(View.VISIBLE);
            loadingText.setText(R.string.custom_loading);
            // The footer goes right after the last data row and is then scrolled into view.
            notifyItemInserted(footerPosition);
            recyclerView.smoothScrollToPosition(footerPosition);
        }

    }

    public void finishLoading() {
        loadState = LoadState.LOAD_FINSH;

        // Rows added since loading began. Example: footerPosition 20 with 30 data rows gives 10,
        // so slot 20 changes from footer to data and rows 21 to 29 are inserted; 20 rows gives 0,
        // and the footer is simply removed.
        int changeCount = getDataItemCount() - footerPosition;
        if (changeCount <= 0) {
            notifyItemRemoved(footerPosition);
        } else {
            notifyItemChanged(footerPosition);
            if (changeCount > 1) {
                notifyItemRangeInserted(footerPosition + 1, changeCount - 1);
            }
        }
    }

    public void showError(String errmsg) {
        // No change is notified: the footer row stays in place showing the message, and the next
        // showLoading reuses it.
        loadState = LoadState.LOAD_ERROR;
        loadingIcon.clearAnimation();
        loadingIcon.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(errmsg)) {
            loadingText.setText(errmsg);
        } else {
            loadingText.setText(R.string.net_error);
        }
    }

    /**
     * Holder for the shared footer view; nothing is ever bound to it.
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    public enum LoadState {
        LOAD_BEGIN, LOADDING, LOAD_FINSH, LOAD_ERROR
    }
}
