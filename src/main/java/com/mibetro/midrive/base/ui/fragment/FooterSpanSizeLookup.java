/*
 * Grid span lookup that stretches the load-more footer across a whole row and asks subclasses for
 * the span of each data row. It recognises the footer by the adapter's Integer.MAX_VALUE view
 * type, so it must be given the same adapter the list uses.
 */
package com.mibetro.midrive.base.ui.fragment;

import android.support.v7.widget.GridLayoutManager;

import com.mibetro.midrive.base.ui.adapter.LoadMoreAdapter;

public abstract class FooterSpanSizeLookup extends GridLayoutManager.SpanSizeLookup{

    private GridLayoutManager gm;
    private LoadMoreAdapter adapter;
    public FooterSpanSizeLookup(GridLayoutManager gm,LoadMoreAdapter adapter){
        this.gm = gm;
        this.adapter=adapter;
    }

    @Override
    public int getSpanSize(int position) {
        return adapter.getItemViewType(position) == Integer.MAX_VALUE ? gm.getSpanCount() : getDataSpanSize(position);
    }


    /**
     * 覆写此方法完成正常数据项SpanSize获取,FooterView占Gridlayout宽度,无需复写
     *
     * @param position 类似getSpanSize的position
     */
    public abstract int getDataSpanSize(int position);
}
