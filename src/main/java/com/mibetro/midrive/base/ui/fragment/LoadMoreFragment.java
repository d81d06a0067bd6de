/*
 * Supplies a RecyclerView as the content of the pull-to-refresh fragment and drives load-more
 * paging through a LoadMoreAdapter. Each setter stores its value and also applies it if the list
 * already exists, so the setters work before or after the view is built. When scrolling stops with
 * the last row visible and load-more enabled, the adapter footer is shown and onLoadMore runs.
 * Subclasses end a load with finishLoadMore or showLoadMoreError, each posted after a short delay,
 * and a pull refresh also closes the footer.
 */
package com.mibetro.midrive.base.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.mibetro.midrive.base.ui.adapter.LoadMoreAdapter;

public abstract class LoadMoreFragment extends RefreshFragment {

    private int listBackgroundColor = Color.TRANSPARENT;
    private int visibility = View.VISIBLE;
    private boolean hasFixedSize = true;
    private RecyclerView.ItemDecoration itemDecoration;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private LoadMoreAdapter adapter;
    private int touchSlop;
    private boolean loadMoreEnabled = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public final View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createRecyclerView();
    }

    private View createRecyclerView() {
        recyclerView = new RecyclerView(getContext());
        recyclerView.setBackgroundColor(listBackgroundColor);
        recyclerView.setVisibility(visibility);
        // Item animations are off, so footer inserts and removals show up at once.
        recyclerView.setItemAnimator(null);
        if (itemDecoration != null) {
            recyclerView.addItemDecoration(itemDecoration);
        }
        recyclerView.setHasFixedSize(hasFixedSize);
        if (layoutManager != null) {
            recyclerView.setLayoutManager(layoutManager);
        }
        // The adapter needs the list for its footer view and for scrolling, so it is attached
        // before it is set.
        if (adapter != null) {
            adapter.attachRecyclerView(recyclerView);
            recyclerView.setAdapter(adapter);
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Checked only when scrolling comes to rest, not on each scroll step.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && canLoadMore()) {
                    // Uses the adapter without a null check, so setAdapter must come before the
                    // user can scroll. onLoadMore then loads the next page or closes the footer.
                    adapter.showLoading();
                    onLoadMore();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        return recyclerView;
    }

    public void setListBackgroundColor(@ColorInt int color) {
        this.listBackgroundColor = color;
        if (recyclerView != null) {
            recyclerView.setBackgroundColor(listBackgroundColor);
        }
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
        if (recyclerView != null) {
            recyclerView.setVisibility(visibility);
        }
    }

    public void setItemDecoration(RecyclerView.ItemDecoration itemDecoration) {
        this.itemDecoration = itemDecoration;
        // On a live list this adds the decoration, and any one added earlier this way stays
        // attached as well.
        if (recyclerView != null) {
            recyclerView.addItemDecoration(itemDecoration);
        }
    }

    public void setGridLayoutManager(GridLayoutManager layoutManager, FooterSpanSizeLookup sizeLookup) {
        this.layoutManager = layoutManager;
        // Lets the grid cache span indexes per position instead of recomputing them on each
        // layout.
        sizeLookup.setSpanIndexCacheEnabled(true);
        layoutManager.setSpanSizeLookup(sizeLookup);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(layoutManager);
        }
    }

    public void setAdapter(LoadMoreAdapter adapter) {
        this.adapter = adapter;
        if (recyclerView != null) {
            this.adapter.attachRecyclerView(recyclerView);
            this.recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Off by default; until it is enabled, reaching the end of the list never shows the footer.
     */
    public void setLoadMoreEnabled(boolean loadMoreEnabled) {
        this.loadMoreEnabled = loadMoreEnabled;
    }

    private boolean canLoadMore() {
        // All four must hold: load-more enabled, no pull refresh running, no load already running,
        // and the last adapter position on screen.
        return loadMoreEnabled && !isRefreshing() && !adapter.isLoading() && isLastItemVisible();
    }

    private boolean isLastItemVisible() {
        if (this.layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager lm = (LinearLayoutManager) this.layoutManager;
            // The item count includes the footer when it shows, so this checks the adapter's last
            // position. Example: with 20 data rows and no footer, position 19 must be visible.
            return lm.findLastVisibleItemPosition() == lm.getItemCount() - 1;
        } else {
            GridLayoutManager gm = (GridLayoutManager) this.layoutManager;
            return gm.findLastVisibleItemPosition() == gm.getItemCount() - 1;
        }
    }

    @Override
    protected void onRefresh() {
        // A refresh ends any load-more in progress by closing the footer through finishLoading.
        adapter.finishLoading();
    }

    /**
     * Called when the loading footer shows. Subclasses load the next page here; by default the
     * footer is closed again 1000 ms later.
     */
    public void onLoadMore() {
        finishLoadMoreLater();
    }

    public void finishLoadMore() {
        // Closes the footer 100 ms later, posted on mSafeHandler.
        mSafeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.finishLoading();
            }
        }, 100);
    }

    public void showLoadMoreError(final String errmsg) {
        // Shows the message in the footer 100 ms later. The adapter then no longer reports
        // loading, so the next idle scroll at the end calls showLoading again, which retries from
        // the error state.
        mSafeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.showError(errmsg);
            }
        }, 100);
    }

    public void finishLoadMoreLater() {
        // Same as finishLoadMore but after 1000 ms; the default onLoadMore uses this one.
        mSafeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.finishLoading();
            }
        }, 1000);
    }

}
