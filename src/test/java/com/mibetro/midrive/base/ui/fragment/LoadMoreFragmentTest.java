package com.mibetro.midrive.base.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mibetro.midrive.base.R;
import com.mibetro.midrive.base.ui.CustomActivity;
import com.mibetro.midrive.base.ui.adapter.LoadMoreAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoadMoreFragmentTest {

    /** A file grid as the browser builds it: four columns, pull to refresh, pages loaded at the end. */
    public static class FilesFragment extends LoadMoreFragment {
        final List<String> files = new ArrayList<>();
        final FileAdapter adapter = new FileAdapter();
        int refreshes;
        int loadMores;

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4);
            setGridLayoutManager(layoutManager, new FooterSpanSizeLookup(layoutManager, adapter) {
                @Override
                public int getDataSpanSize(int position) {
                    return 1;
                }
            });
            setAdapter(adapter);
            setLoadMoreEnabled(true);
        }

        @Override
        public void onRefresh() {
            refreshes++;
        }

        @Override
        public void onLoadMore() {
            loadMores++;
        }

        class FileAdapter extends LoadMoreAdapter {
            @Override
            public int getDataItemCount() {
                return files.size();
            }

            @Override
            public int getDataItemViewType(int position) {
                return 0;
            }

            @Override
            public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
                TextView view = new TextView(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(files.get(position));
            }
        }
    }

    /**
     * Runs the main looper for the given time, one task at a time with the clock 1 ms further each
     * time: the refresh frame animates its header by reposting itself at once until its scroller is
     * done, which a plain idle() would repeat forever with the clock standing still.
     */
    private static void idleFor(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        while (SystemClock.uptimeMillis() < end) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 100, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void pullRefreshesAndScrollingToTheEndLoadsMoreWithFooter() {
        CustomActivity host = Robolectric.buildActivity(CustomActivity.class).setup().get();
        FrameLayout container = new FrameLayout(host);
        container.setId(View.generateViewId());
        host.setContentView(container);
        FilesFragment fragment = new FilesFragment();
        for (int i = 0; i < 40; i++) {
            fragment.files.add("file " + i);
        }
        host.getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commitNow();
        idleFor(100);

        // Pulling the list down past the header and letting go starts one refresh, which closes
        // shortly after.
        View refreshFrame = fragment.getView().findViewById(R.id.rotate_header_frame);
        touch(refreshFrame, MotionEvent.ACTION_DOWN, 50);
        for (int y = 100; y <= 600; y += 50) {
            touch(refreshFrame, MotionEvent.ACTION_MOVE, y);
        }
        touch(refreshFrame, MotionEvent.ACTION_UP, 600);
        assertEquals(1, fragment.refreshes);
        assertTrue(fragment.isRefreshing());
        idleFor(150);
        assertFalse(fragment.isRefreshing());
        idleFor(2000);

        // Scrolling stops at the last row: the footer row is added across the grid and the next page
        // is asked for once.
        RecyclerView list = (RecyclerView) ((ViewGroup) refreshFrame).getChildAt(0);
        LoadMoreAdapter adapter = fragment.adapter;
        list.smoothScrollToPosition(39);
        idleFor(2000);
        assertEquals(1, fragment.loadMores);
        assertEquals(41, adapter.getItemCount());
        assertEquals(Integer.MAX_VALUE, adapter.getItemViewType(40));
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanSizeLookup().getSpanSize(40));
        View footer = list.findViewHolderForAdapterPosition(40).itemView;
        assertSame(list, footer.getParent());
        assertEquals(host.getString(R.string.custom_loading), ((TextView) footer.findViewById(R.id.poll_text)).getText().toString());

        // The page arrives: the footer row becomes the first new file and the footer leaves.
        for (int i = 40; i < 44; i++) {
            fragment.files.add("file " + i);
        }
        fragment.finishLoadMore();
        idleFor(200);
        assertEquals(44, adapter.getItemCount());
        assertEquals(0, adapter.getItemViewType(40));
        assertFalse(footer.isAttachedToWindow());
        assertEquals("file 40", ((TextView) list.findViewHolderForAdapterPosition(40).itemView).getText().toString());
        assertEquals(1, fragment.loadMores);
    }
}
