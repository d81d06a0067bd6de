/*
 * Builds a pull-to-refresh screen around whatever content view a subclass returns from
 * createContentView. createView inflates the refresh layout and makes the content its only child,
 * wrapping it in a NestedScrollView unless it already scrolls, then sets up the header, handlers
 * and pull behaviour. A pull or setRefreshing(true) runs onRefresh once, guarded by the refreshing
 * flag, and finishRefreshDelayed clears the flag and closes the header 100 ms later. While a
 * full-screen error view is showing, it moves down with the pulled header.
 */
package com.mibetro.midrive.base.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mibetro.midrive.base.R;
import com.mibetro.midrive.base.util.ReflectUtils;
import com.mibetro.midrive.base.ui.BaseFragment;
import com.mibetro.midrive.base.ui.view.PtrCustomHeader;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

public abstract class RefreshFragment extends BaseFragment {

    private PtrClassicFrameLayout refreshLayout;
    private PtrCustomHeader header;
    private View content;

    private boolean refreshing;

    private int backgroundColor = Color.TRANSPARENT;

    @Override
    public final void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a non-null container, inflate attaches the layout to it and returns the container,
        // so the lookup below searches inside the container.
        View view = inflater.inflate(R.layout.fregment_pull_down_refresh, container);

        refreshLayout = (PtrClassicFrameLayout) view.findViewById(R.id.rotate_header_frame);
        refreshLayout.setBackgroundColor(backgroundColor);


        View contentView = createContentView(inflater, refreshLayout, savedInstanceState);
        // A null content view is replaced by placeholder text, so the layout always gets a child.
        if (contentView == null) {
            TextView textView = new TextView(getContext());
            textView.setText("content view cannt be null");
            contentView = textView;
        }
        // These types scroll on their own; any other view is wrapped so the pull gesture still has
        // a scrolling child, and fillViewport lets short content fill the screen.
        if (contentView instanceof RecyclerView
                || contentView instanceof AbsListView
                || contentView instanceof ScrollView
                || contentView instanceof NestedScrollView) {
            content = contentView;
        } else {
            NestedScrollView nsv = new NestedScrollView(getContext());
            nsv.setFillViewport(true);
            nsv.addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            content = nsv;
        }

        // Clears what the layout inflated, so the content becomes its only child.
        refreshLayout.removeAllViews();
        // 给Content设置LayoutParams
        ViewGroup.LayoutParams lp = content.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Whatever params the content had, it is forced to fill the refresh layout.
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        content.setLayoutParams(lp);
        refreshLayout.addView(content);

        // 反射给mContent设置值
        ReflectUtils.setFieldValue("in.srain.cube.views.ptr.PtrFrameLayout", refreshLayout, "mContent", content);
        // 为刷新控件设置各种属性以及回调

        setupRefresh(view);
    }

    public abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    private void setupRefresh(View view) {
        header = new PtrCustomHeader(getActivity());
        header.setLastUpdateTimeRelateObject(this);
        refreshLayout.setHeaderView(header);
        refreshLayout.addPtrUIHandler(header);
        refreshLayout.addPtrUIHandler(new PtrUIHandler() {
            @Override
            public void onUIReset(PtrFrameLayout frame) {
                // Puts the error container back in place once the header has reset.
                if (isFullScreenErrorShowing()) {
                    getFullScreenErrorContainer().setTranslationY(0);
                }
            }

            @Override
            public void onUIRefreshPrepare(PtrFrameLayout frame) {

            }

            @Override
            public void onUIRefreshBegin(PtrFrameLayout frame) {

            }

            @Override
            public void onUIRefreshComplete(PtrFrameLayout frame) {

            }

            @Override
            public void onUIPositionChange(PtrFrameLayout frame,
                                           boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {


                if (isFullScreenErrorShowing()) {
                    // Follows the header's pulled offset, never going above zero, so the error
                    // view moves down with the content.
                    int y = ptrIndicator.getCurrentPosY();
                    if (y < 0) y = 0;
                    getFullScreenErrorContainer().setTranslationY(y);
                }
            }
        });
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // onRefresh runs only once per refresh; a pull that arrives while already
                // refreshing is completed at once without calling it. finishRefreshDelayed ends
                // the refresh 100 ms after onRefresh returns, whatever work onRefresh has started.
                if (!refreshing) {
                    refreshing = true;
                    onRefresh();
                    finishRefreshDelayed();
                } else {
                    refreshLayout.refreshComplete();
                }
            }
        });

        // 阻尼系数
        refreshLayout.setResistance(1.5f);
        // 触发刷新时移动的位置比例
        refreshLayout.setRatioOfHeaderHeightToRefresh(1.10f);
        // 回弹延时
        refreshLayout.setDurationToClose(200);
        // 头部回弹时间
        refreshLayout.setDurationToCloseHeader(1000);
        // 刷新时保持头部
        refreshLayout.setPullToRefresh(false);
        refreshLayout.setKeepHeaderWhenRefresh(true);
    }

    public void setBackgroundColor(@ColorInt int color) {
        this.backgroundColor = color;
        if (refreshLayout != null) {
            refreshLayout.setBackgroundColor(this.backgroundColor);
        }
    }

    public void setRefreshEnabled(boolean enabled) {
        // refreshLayout is assigned in createView, so this must be called only after that.
        refreshLayout.setEnabled(enabled);
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        // Repeating the current state is a no-op, so autoRefresh and refreshComplete are not
        // issued twice. autoRefresh begins the refresh at once, and the handler then raises the
        // flag and calls onRefresh.
        if (this.refreshing == refreshing) {
            return;
        }
        if (refreshing) {
            refreshLayout.autoRefresh();
        } else {
            this.refreshing = refreshing;
            refreshLayout.refreshComplete();
        }
    }

    /**
     * 子类覆写此方法实现刷新处理其中尽量加入postDelay(),保证refreshLayout加载动画正常显示一段后再停止
     */
    protected void onRefresh() {

    }

    public void finishRefreshDelayed() {
        // Posts setRefreshing(false) 100 ms later on mSafeHandler, which clears the flag and
        // closes the header.
        mSafeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setRefreshing(false);
            }
        }, 100);
    }
}
