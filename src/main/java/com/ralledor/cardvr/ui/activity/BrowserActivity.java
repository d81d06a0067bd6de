/*
 * Lists the device's recorded files in two tabs: Normal at position 0 and Event at position 1,
 * each a BrowserFragment given its directory name. On the first resume it shows a loading dialog,
 * waits 300 ms and starts PollingManager. If polling succeeds, it requests the Normal listing and
 * then the Event listing one after the other, and hides the dialog after the second reply. Locking
 * blocks tab taps, swiping and the select button. After recreation, the pager adapter swaps the
 * fragments the FragmentManager restored for the new instances held in this activity's fields.
 */
package com.ralledor.cardvr.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.mibetro.midrive.base.callback.Callback;
import com.mibetro.midrive.base.ui.view.NoScrollViewPager;
import com.ralledor.cardvr.R;
import com.ralledor.cardvr.net.request.FileBrowserRequest;
import com.ralledor.cardvr.service.PollingManager;
import com.ralledor.cardvr.model.FileBrowserResult;
import com.ralledor.cardvr.model.FileNode;
import com.ralledor.cardvr.ui.browser.BrowserFragment;
import com.viewpagerindicator.TabPageIndicator;

public class BrowserActivity extends BaseDeviceActivity {

    private TabPageIndicator tabIndicator;
    private NoScrollViewPager pager;
    private BrowserFragment eventFragment;
    private BrowserFragment normalFragment;
    /**
     * Per tab position, whether the restored fragment there still has to be replaced by the
     * field's instance; each entry is cleared after its swap.
     */
    private SparseArray<Boolean> pendingRecreate = new SparseArray<>();

    private boolean locked;

    /**
     * Set on the polling reply whether it succeeded or not, so later resumes never load again.
     */
    private boolean loaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.midrv1_activity_browser);

        // The title-bar button starts selection in the visible tab unless the screen is locked.
        setNextButton(getString(R.string.midr_v1_browser_select), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCurrentTab();
            }
        });

        // Any saved state carries true, since onSaveInstanceState always writes it; a fresh start
        // marks neither tab.
        if (savedInstanceState != null) {
            boolean recreate = savedInstanceState.getBoolean("recreate", false);
            pendingRecreate.put(0, recreate);
            pendingRecreate.put(1, recreate);
        } else {
            pendingRecreate.put(0, false);
            pendingRecreate.put(1, false);
        }

        if (normalFragment == null) {
            normalFragment = new BrowserFragment();
            Bundle args = new Bundle();
            args.putString("directory", "Normal");
            normalFragment.setArguments(args);
        }

        if (eventFragment == null) {
            eventFragment = new BrowserFragment();
            Bundle args = new Bundle();
            args.putString("directory", "Event");
            eventFragment.setArguments(args);
        }

        View v = inflateTitleLayout(R.layout.midrv1_browser_custom_title);
        tabIndicator = (TabPageIndicator) v.findViewById(R.id.indicator);
        pager = (NoScrollViewPager) findViewById(R.id.pager);

        // FragmentPagerAdapter asks getItem only when no fragment is found under its tag, which is
        // why instantiateItem handles restored fragments.
        pager.setAdapter(new BrowserPagerAdapter(getSupportFragmentManager()));
        tabIndicator.setViewPager(pager, 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Marks the next onCreate from this state as a recreation, so both tabs get swapped.
        outState.putBoolean("recreate", true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!loaded) {
            loadBrowserData();
        }
    }

    private void loadBrowserData() {
        // The dialog shown here is hidden in loadEventFiles or on polling failure.
        showLoading();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PollingManager.getInstance(BrowserActivity.this).startPolling(new Callback<Boolean>() {
                    @Override
                    public void accept(Boolean isSuc) {
                        loaded = true;
                        // A polling failure skips both listing requests and puts both tabs into
                        // the network error state.
                        if (isSuc) {
                            loadNormalFiles();
                        } else {
                            hideLoading();

                            normalFragment.showNetError();
                            eventFragment.showNetError();
                        }
                    }
                });
            }
        }, 300);
    }

    public void loadNormalFiles() {
        new FileBrowserRequest(this, new com.ralledor.cardvr.net.Callback<FileBrowserResult>() {
            @Override
            public void onSuccess(FileBrowserResult result) {
                // Event is requested only after Normal replies, so the two requests never overlap.
                normalFragment.setResult(result);
                loadEventFiles();
            }

            @Override
            public void onError(int error, String msg) {
                // An error in the Normal listing still goes on to the Event listing, so both tabs
                // settle and the dialog is hidden once.
                normalFragment.showNetError();
                loadEventFiles();
            }
        }).listDirectory("Normal", FileNode.Format.all, 0);
    }

    public void loadEventFiles() {
        new FileBrowserRequest(this, new com.ralledor.cardvr.net.Callback<FileBrowserResult>() {
            @Override
            public void onSuccess(FileBrowserResult result) {
                hideLoading();
                eventFragment.setResult(result);
            }

            @Override
            public void onError(int error, String msg) {
                hideLoading();
                eventFragment.showNetError();
            }
        }).listDirectory("Event", FileNode.Format.all, 0);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        tabIndicator.setEnabled(!locked);
        // Each tab takes its own clicks, so the tabs in the indicator's layout are switched too.
        ViewGroup tabs = (ViewGroup) tabIndicator.getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).setEnabled(!locked);
        }
        // setNoScroll(true) turns off swipe paging while locked.
        pager.setNoScroll(locked);
    }

    /**
     * Changes only swiping; the locked flag and the tab taps stay as they are.
     */
    public void setScrollable(boolean enabled) {
        pager.setNoScroll(!enabled);
    }

    public void selectCurrentTab() {
        if (!locked) {
            // Position 0 is the Normal fragment and any other position the Event one, matching
            // getItem.
            int page = pager.getCurrentItem();
            if (page == 0) {
                normalFragment.startSelection();
            } else {
                eventFragment.startSelection();
            }
        }
    }

    public class BrowserPagerAdapter extends FragmentPagerAdapter {

        private FragmentManager fragmentManager;

        public BrowserPagerAdapter(FragmentManager fm) {
            super(fm);
            this.fragmentManager = fm;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns the fragment the FragmentManager holds under this position's tag;
            // after recreation that is a restored copy, not the field's instance.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // after recreation, swap the restored fragment for the current instance
            if (pendingRecreate.get(position)) {
                // Reusing the restored tag lets the adapter's later lookups find the new fragment,
                // and clearing the flag limits the swap to once per position.
                String fragmentTag = fragment.getTag();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.remove(fragment);
                fragment = getItem(position);
                ft.add(container.getId(), fragment, fragmentTag);
                ft.attach(fragment);
                ft.commit();
                pendingRecreate.put(position, false);
            }
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions map to the field instances, so calls such as setResult reach the fragment
            // that is on screen.
            return position == 0 ? normalFragment : eventFragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? getString(R.string.midr_v1_browser_normal_video) : getString(R.string.midr_v1_browser_event_video);
        }
    }
}
