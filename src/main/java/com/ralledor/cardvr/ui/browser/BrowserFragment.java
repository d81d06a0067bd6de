/*
 * Shows the files of one camera directory as a four-column grid grouped under date headers, with
 * pull-to-refresh, paged loading and a select mode for batch download or delete. Results arrive
 * through setResult, onRefresh or onLoadMore, and all of them pass through addFileNodes. That
 * method rebuilds or extends the flat items list, in which each header is followed directly by its
 * files, and the adapter, the selection counter and the broadcast receiver all index that list.
 * Work that needs the view, such as applying a result or showing an error, is stored while the
 * view is missing and replayed in onViewCreated or onResume.
 */
package com.ralledor.cardvr.ui.browser;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.callback.Action;
import com.mibetro.midrive.base.service.ServiceFactory;
import com.mibetro.midrive.base.service.ImageDisplayer;
import com.mibetro.midrive.base.ui.adapter.LoadMoreAdapter;
import com.mibetro.midrive.base.ui.fragment.FooterSpanSizeLookup;
import com.mibetro.midrive.base.ui.fragment.LoadMoreFragment;
import com.mibetro.midrive.base.ui.action.ActionButton;
import com.mibetro.midrive.base.ui.action.Pollable;
import com.mibetro.midrive.base.ui.action.TextItem;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.NetworkUtils;
import com.ralledor.cardvr.R;
import com.ralledor.cardvr.api.ApiUrls;
import com.ralledor.cardvr.model.FileBrowserResult;
import com.ralledor.cardvr.model.FileNode;
import com.ralledor.cardvr.net.Callback;
import com.ralledor.cardvr.net.request.FileBrowserRequest;
import com.ralledor.cardvr.ui.activity.BrowserActivity;
import com.ralledor.cardvr.ui.activity.VideoPlayerActivity;
import com.ralledor.cardvr.ui.filetransfer.FileTransferManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Fragment state is split between the items list and the header-to-children links. Any insert or
 * removal must keep both in step, because countSelected and the delete receiver rely on the
 * children of a header following it directly.
 */
public class BrowserFragment extends LoadMoreFragment {

    private FileAdapter adapter;
    private GridLayoutManager layoutManager;
    private ActionButton downloadItem;
    private ActionButton deleteItem;
    private TextItem selectAllItem;

    /**
     * Flat list in adapter order: a header (viewType 1) followed by each of its files (viewType
     * 2).
     */
    private List<ListItem> items = new ArrayList<>();
    private SimpleDateFormat fullDateFormat;
    private SimpleDateFormat monthDayFormat;
    /**
     * These two formats are fixed patterns; the other two are built lazily in initDateFormats.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private ImageDisplayer imageLoader;
    private String directory;
    private FileBrowserResult result;
    /**
     * True when the server reported no further pages; stop() in select mode reads it to decide
     * whether load-more may be turned back on.
     */
    private boolean completed = true;
    /**
     * Running count of files received so far. It is the server offset for the next page and the
     * "everything selected" target, and delete broadcasts lower it by one.
     */
    private int totalCount = 0;

    private BrowserActivity activity;
    /**
     * The two pending flags record an error or empty screen requested while the view was not
     * ready; onResume shows it and clears the flag.
     */
    private boolean pendingNetError;
    private boolean pendingEmpty;
    private boolean viewReady;
    private FileTransferManager fileOperation;
    private MessageDialog deleteDialog;
    private boolean allSelected;
    /**
     * Keeps the grid in step with transfer results broadcast by name: a deleted file is removed
     * from the list, and a downloaded file is unchecked.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FileItem item = null;
            int headerPosition = -1;
            if ("action.delete.devcie.file".equals(intent.getAction())) {
                String name = intent.getStringExtra("name");
                if (!TextUtils.isEmpty(name)) {
                    // position ends as the index of the matched file in items, because it is
                    // incremented before each test and the loop breaks on a match.
                    int position = -1;
                    for (ListItem listItem : items) {
                        position++;
                        if (listItem.viewType == 2 && name.equals(((FileItem) listItem).fileNode.mName)) {
                            item = (FileItem) listItem;
                            break;
                        }
                    }
                    if (item != null) {
                        // remove group after all its chilren are removed
                        items.remove(item);
                        totalCount = totalCount > 0 ? totalCount - 1 : 0;
                        // A header's only child sits directly below it, so the header is at
                        // position - 1. For example, with items [H, F1] and F1 deleted, position
                        // is 1, the header index is 0 and both rows are removed.
                        if (item.group.childCount() == 1) {
                            headerPosition = position - 1;
                            items.remove(item.group);
                        } else {
                            // Otherwise the header stays, and the child is unlinked so that
                            // childCount and countSelected stay correct.
                            item.group.removeChild(item);
                        }
                        // With the last row gone, paging is switched off and the empty screen
                        // replaces the grid.
                        if (items.size() <= 0) {
                            setLoadMoreEnabled(false);
                            showEmpty();
                        }
                        adapter.notifyItemRemoved(position);
                        if (headerPosition >= 0) {
                            adapter.notifyItemRemoved(headerPosition);
                        }
                    }
                }
            } else if ("action.download.devcie.file".equals(intent.getAction())) {
                String name = intent.getStringExtra("name");
                if (!TextUtils.isEmpty(name)) {
                    int position = -1;
                    FileItem downloadedItem = null;
                    for (ListItem listItem : items) {
                        position++;
                        if (listItem.viewType == 2 && name.equals(((FileItem) listItem).fileNode.mName)) {
                            downloadedItem = (FileItem) listItem;
                            break;
                        }
                    }
                    if (downloadedItem != null) {
                        // Only the file row is unchecked and redrawn here; its header's checked
                        // flag is left as it was.
                        downloadedItem.checked = false;
                        adapter.notifyItemChanged(position);
                    }
                }
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The directory comes from saved state on recreation, otherwise from the arguments, so the
        // arguments must contain "directory" on first creation.
        if (savedInstanceState != null) {
            directory = savedInstanceState.getString("directory");
        } else {
            directory = getArguments().getString("directory");
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("action.delete.devcie.file");
        filter.addAction("action.download.devcie.file");
        // Registered in onCreate and unregistered in onDestroy, so broadcasts are handled even
        // while the view is destroyed and items may be stale.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("directory", directory);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Opens the gate that setResult, showNetError and showEmpty check before touching the
        // view.
        viewReady = true;
        activity = (BrowserActivity) getActivity();
        imageLoader = ServiceFactory.getImageDisplayer(activity);
        setBackgroundColor(getResources().getColor(R.color.midrv1_windowBackgroundColor));
        setupActions();
        // A result delivered before the view existed was only stored by setResult, so it is
        // applied here.
        if (result != null) {
            applyResult();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        viewReady = false;
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
    }

    /**
     * Builds the select-mode buttons, adapter and grid only once; the adapter null check prevents
     * a second setup when the view is recreated.
     */
    public void setupActions() {
        if (adapter == null) {
            selectAllItem = new TextItem(R.string.midr_v1_browser_all_select, true);
            downloadItem = new ActionButton(R.drawable.midrv1_ic_download, R.string.midr_v1_download, false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pressing download with nothing selected just leaves select mode, without a
                    // permission request or a transfer.
                    if (countSelected() <= 0) {
                        activity.exitSelectMode();
                    } else {
                        activity.requestPermissions(new Action() {
                            @Override
                            public void execute() {
                                // Only file rows count; checked headers are skipped because their
                                // files carry their own checked flags.
                                List<FileNode> selectedNodes = new ArrayList<FileNode>();
                                for (ListItem listItem : items) {
                                    if (listItem.viewType == 2 && listItem.checked) {
                                        selectedNodes.add(((FileItem) listItem).fileNode);
                                    }
                                }
                                activity.exitSelectMode();
                                fileOperation = new FileTransferManager(activity, selectedNodes, new FileTransferManager.BusyListener() {
                                    @Override
                                    public void onBusyChanged(boolean busy) {
                                        // Keeps the screen awake while the transfer manager
                                        // reports that it is busy.
                                        getView().setKeepScreenOn(busy);
                                    }
                                });
                                fileOperation.startDownload();
                            }
                        }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                }
            });
            deleteItem = new ActionButton(R.drawable.midrv1_ic_del, R.string.midr_v1_delete, false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete always asks for confirmation first; the transfer starts only from the
                    // right-hand confirm button, and cancel just closes the dialog.
                    deleteDialog = new MessageDialog(activity);
                    deleteDialog.setMessage(getString(R.string.midr_v1_browser_delete_confirm));
                    deleteDialog.setLeftButton(getString(R.string.cancel), null);
                    deleteDialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            List<FileNode> selectedNodes = new ArrayList<FileNode>();
                            for (ListItem listItem : items) {
                                if (listItem.viewType == 2 && listItem.checked) {
                                    selectedNodes.add(((FileItem) listItem).fileNode);
                                }
                            }
                            activity.exitSelectMode();
                            fileOperation = new FileTransferManager(activity, selectedNodes, new FileTransferManager.BusyListener() {
                                @Override
                                public void onBusyChanged(boolean busy) {
                                    getView().setKeepScreenOn(busy);
                                }
                            });
                            fileOperation.startDelete();
                        }
                    });
                    deleteDialog.show();
                }
            });

            adapter = new FileAdapter();
            // Four columns. Headers fill a whole row through the span lookup below, while each
            // file takes one cell.
            layoutManager = new GridLayoutManager(getContext(), 4);
            setListBackgroundColor(getResources().getColor(R.color.midrv1_colorPrimary));
            setGridLayoutManager(layoutManager, new FooterSpanSizeLookup(layoutManager, adapter) {
                @Override
                public int getDataSpanSize(int position) {
                    return adapter.getItemViewType(position) == 1 ? 4 : 1;
                }
            });
            setItemDecoration(new SpaceDecoration());
            setAdapter(adapter);
        }
    }

    /**
     * The patterns come from string resources, so the formats are built on first use by
     * getDateText rather than at field initialisation.
     */
    public void initDateFormats() {
        if (fullDateFormat == null) {
            fullDateFormat = new SimpleDateFormat(getString(R.string.midr_v1_date_format_yyyyMMdd));
            monthDayFormat = new SimpleDateFormat(getString(R.string.midr_v1_date_format_MMdd));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replays an error or empty screen that was requested while the view was not ready.
        if (pendingNetError) {
            showNetError();
            pendingNetError = false;
        }
        if (pendingEmpty) {
            showEmpty();
            pendingEmpty = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases any running transfer and closes an open delete dialog whenever the fragment
        // pauses, so neither outlives the visible screen.
        if (fileOperation != null) {
            fileOperation.release();
        }
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
    }

    /**
     * Entry point for a first page loaded elsewhere. Without a view the result is only stored and
     * onViewCreated applies it later.
     */
    public void setResult(FileBrowserResult result) {
        this.result = result;
        if (viewReady) {
            applyResult();
        }
    }

    private void applyResult() {
        // An incomplete result means more pages exist, so load-more is enabled.
        if (!result.isCompleted()) {
            completed = false;
            setLoadMoreEnabled(true);
        } else {
            completed = true;
            setLoadMoreEnabled(false);
        }
        // A null list here counts as an empty directory, whereas onRefresh treats the same case as
        // a network error.
        if (result.getFileList() == null) {
            showEmpty();
        } else {
            totalCount = result.getAmount();
            addFileNodes(result.getFileList(), false);
        }
    }

    @Override
    public void onRefresh() {
        activity.setLocked(true);
        // Reloads from offset 0 and replaces the whole list; the activity stays locked until
        // either callback runs.
        new FileBrowserRequest(getActivity(), new Callback<FileBrowserResult>() {
            @Override
            public void onSuccess(FileBrowserResult result) {
                setRefreshing(false);
                activity.setLocked(false);
                if (result.isCompleted()) {
                    completed = true;
                    setLoadMoreEnabled(false);
                } else {
                    completed = false;
                    setLoadMoreEnabled(true);
                }
                if (result.getFileList() == null) {
                    showNetError();
                } else {
                    totalCount = result.getAmount();
                    addFileNodes(result.getFileList(), false);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                setRefreshing(false);
                activity.setLocked(false);
                showNetError();
            }
        }).listDirectory(directory, FileNode.Format.all, 0);
    }

    @Override
    public void onLoadMore() {
        activity.setLocked(true);
        new FileBrowserRequest(getActivity(), new Callback<FileBrowserResult>() {
            @Override
            public void onSuccess(FileBrowserResult result) {
                activity.setLocked(false);
                finishLoadMore();
                // Load-more is only ever switched off here, never back on, since it must already
                // have been enabled for this call to happen.
                if (result.isCompleted()) {
                    completed = true;
                    setLoadMoreEnabled(false);
                }
                // A page with a null list adds nothing and leaves totalCount as it was, so the
                // next request repeats the same offset.
                if (result.getFileList() != null) {
                    totalCount = totalCount + result.getAmount();
                    addFileNodes(result.getFileList(), true);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                showLoadMoreError(errorMsg);
                activity.setLocked(false);
            }
        }).listDirectory(directory, FileNode.Format.all, totalCount);
    }

    /**
     * Turns server nodes into header and file rows. A new header starts whenever a file's date key
     * differs from the previous one, so only consecutive files with the same date share a header.
     * When appending, the last existing header continues, so a date that spans two pages stays
     * under one header.
     */
    public void addFileNodes(List<FileNode> list, boolean append) {
        if (list != null) {
            DateHeader currentHeader = null;

            if (append) {
                if (items.size() > 0) {
                    // The last row of a non-empty list is always a file, because each header is
                    // added together with at least one file, so this cast takes that file's group.
                    currentHeader = ((FileItem) items.get(items.size() - 1)).group;
                }
            } else {
                items.clear();
            }

            for (FileNode fileNode : list) {
                DateHeader header = new DateHeader(parseTime(fileNode.mTime));
                // In the "Normal" directory the date key also includes AM/PM, which splits each
                // day into two groups; other directories group by date alone.
                String newDate = "Normal".equals(directory) ? header.getDateText() + header.getAmPmText() : header.getDateText();
                String oldDate = currentHeader != null ? "Normal".equals(directory) ? currentHeader.getDateText() + currentHeader.getAmPmText() : currentHeader.getDateText() : null;
                if (currentHeader == null || !newDate.equals(oldDate)) {
                    currentHeader = header;
                    items.add(currentHeader);
                }
                // The FileItem constructor also registers itself as a child of currentHeader.
                FileItem fileItem = new FileItem(currentHeader, fileNode);
                items.add(fileItem);
            }
            // An empty list after a full reload shows the empty screen, and any rows at all hide
            // the full-screen error.
            if (items != null && items.size() > 0) {
                hideFullScreenError();
                setVisibility(View.VISIBLE);
                if (!append) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                showEmpty();
            }
        }
    }

    public void startSelection() {
        // Select mode is entered only when the view exists and there is at least one row. Paging,
        // refresh and activity scrolling are frozen, and both action buttons start disabled until
        // something is checked.
        if (viewReady && items.size() > 0) {
            setLoadMoreEnabled(false);
            setRefreshEnabled(false);
            activity.setScrollable(false);
            downloadItem.setEnabled(false);
            deleteItem.setEnabled(false);
            selectAllItem.setTextRes(R.string.midr_v1_browser_all_select);
            // In this callback pair, start flips the whole selection through toggleSelectAll. stop
            // undoes select mode: it re-enables scrolling and refresh, re-enables load-more only
            // when pages remain, and clears every check, including header checks.
            activity.enterSelectMode(getString(R.string.midr_v1_browser_select_mode_title), new Pollable() {
                @Override
                public void start() {
                    toggleSelectAll();
                }

                @Override
                public void stop() {
                    activity.setScrollable(true);
                    setRefreshEnabled(true);
                    if (!completed) {
                        setLoadMoreEnabled(true);
                    }
                    allSelected = false;
                    for (ListItem listItem : items) {
                        listItem.checked = false;
                    }
                    if (items.size() > 0) {
                        adapter.notifyItemRangeChanged(0, items.size());
                    }

                }
            }, selectAllItem, deleteItem, downloadItem);

            // Rebinding every row makes the checkboxes appear, because bind shows the option area
            // only while the activity is in select mode.
            if (items.size() > 0) {
                adapter.notifyItemRangeChanged(0, items.size());
            }
        }
    }

    /**
     * Flips every row, headers included, to the same state. The title count becomes totalCount or
     * 0 directly, without running countSelected.
     */
    public void toggleSelectAll() {
        allSelected = !allSelected;
        for (ListItem listItem : items) {
            listItem.checked = allSelected;
        }
        if (items.size() > 0) {
            adapter.notifyItemRangeChanged(0, items.size());
        }
        updateSelectionTitle(allSelected ? totalCount : 0);
    }

    /**
     * Counts checked files. Headers are used as shortcuts, which depends on each header's children
     * following it directly.
     */
    public int countSelected() {
        int result = 0;
        int i = 0;
        while (i < items.size()) {
            ListItem item = items.get(i);
            if (item.viewType == 1) {
                // a fully checked header counts all its files at once and skips over them
                if (((DateHeader) item).checked) {
                    // A checked header with 3 children advances i by 4 (the header and its 3
                    // files) and adds 3, so those files are not counted twice.
                    i += ((DateHeader) item).childCount() + 1;
                    result += ((DateHeader) item).childCount();
                } else {
                    i++;
                }
            } else {
                if (((FileItem) item).checked) {
                    result++;
                }
                i++;
            }
        }
        return result;
    }

    public void updateSelectionTitle(int count) {
        if (activity.isSelectMode()) {
            // allSelected is derived from the count, so select-all flips to "unselect" once every
            // file received so far is checked. For example, with totalCount 12 and count 12 it is
            // true.
            allSelected = count >= totalCount;
            selectAllItem.setTextRes(!allSelected ? R.string.midr_v1_browser_all_select : R.string.midr_v1_browser_all_unselect);
            // Both actions are usable only when at least one file is checked. The title shows a
            // plural count, or the default title at zero.
            downloadItem.setEnabled(count > 0);
            deleteItem.setEnabled(count > 0);
            activity.setSelectModeTitle(count > 0 ? getResources().getQuantityString(R.plurals.selectedNumberOfItems, count, count) :
                    getString(R.string.midr_v1_browser_select_mode_title));
        }
    }

    /**
     * Hides the grid and shows a full-screen error. Without a view only the pending flag is set,
     * and onResume shows the error later.
     */
    public void showNetError() {
        if (viewReady) {
            setVisibility(View.GONE);
            showFullScreenNetError(getResources().getDrawable(R.mipmap.midrive_ic_net_error), getString(R.string.midr_v1_browser_net_error), null);
        } else {
            pendingNetError = true;
        }
    }

    /**
     * Uses the same full-screen error slot as showNetError, with the empty icon and text; it is
     * deferred in the same way.
     */
    public void showEmpty() {
        if (viewReady) {
            setVisibility(View.GONE);
            showFullScreenNetError(getResources().getDrawable(R.mipmap.midrv1_ic_empty), getString(R.string.midr_v1_browser_empty), null);
        } else {
            pendingEmpty = true;
        }
    }

    /**
     * Adapter over items. The LoadMoreAdapter base adds the footer around these data rows, and
     * positions here index items directly.
     */
    public class FileAdapter extends LoadMoreAdapter {

        @Override
        public int getDataItemCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public int getDataItemViewType(int position) {
            return items.get(position).viewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            // Headers and files use different layouts but share one holder class; the holder's
            // view fields stay null for views that a layout lacks.
            return viewType == 1 ?
                    new FileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.midrv1_item_file_list_label, parent, false)) :
                    new FileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.midrv1_item_file_list, parent, false));
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof FileViewHolder) {
                ((FileViewHolder) holder).bind(items.get(position));
            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            if (holder instanceof FileViewHolder) {
                ((FileViewHolder) holder).recycle();
            }
        }
    }

    /**
     * One holder serves both row types. Click and check listeners are attached only when it is
     * bound to a file, and item always refers to the row last bound.
     */
    public class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
        TextView dateView;
        TextView amPmView;
        TextView timeView;
        ImageView thumbView;
        View optionArea;
        CheckBox selector;
        ListItem item;

        public FileViewHolder(View itemView) {
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.date);
            amPmView = (TextView) itemView.findViewById(R.id.ampm);
            thumbView = (ImageView) itemView.findViewById(R.id.image);
            optionArea = itemView.findViewById(R.id.file_option_area);
            timeView = (TextView) itemView.findViewById(R.id.time);
            selector = (CheckBox) itemView.findViewById(R.id.selector);
        }

        /**
         * Binds either a header (date text, plus AM/PM only in "Normal") or a file (time,
         * thumbnail and checkbox state).
         */
        public void bind(ListItem item) {
            this.item = item;
            if (item.viewType == 1) {
                dateView.setText(((DateHeader) item).getDateText());
                if ("Normal".equals(directory)) {
                    amPmView.setText(((DateHeader) item).getAmPmText());
                }
            } else {
                // The listeners are set before setChecked below, so that call runs
                // onCheckedChanged, and its equality guard turns it into a no-op.
                itemView.setOnClickListener(this);
                selector.setOnCheckedChangeListener(this);

                Date date = null;
                try {
                    date = serverDateFormat.parse(((FileItem) item).fileNode.mTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // An unparseable timestamp leaves the time label blank instead of failing the
                // bind; timeFormat gives a 24-hour "HH:mm".
                timeView.setText(date != null ? timeFormat.format(date) : "");

                // paths on the card carry an "SD" prefix that the thumbnail endpoint does not use
                String imageFile = ((FileItem) item).fileNode.mName.indexOf("SD/") < 0 ?
                        "http://" + ApiUrls.getHost(activity) + "/thumb" + ((FileItem) item).fileNode.mName :
                        "http://" + ApiUrls.getHost(activity) + "/thumb" + ((FileItem) item).fileNode.mName.substring(((FileItem) item).fileNode.mName.indexOf("SD/") + 2);
                // For example, "/SD/Normal/a.mp4" has "SD/" at index 1, so the substring starts at
                // index 3 and the URL ends in "/thumb/Normal/a.mp4".
                imageLoader.displayThumbnail(imageFile, thumbView);
                // The checkbox area is shown only in select mode; outside it the stored checked
                // flag is not pushed to the view.
                if (activity.isSelectMode()) {
                    optionArea.setVisibility(View.VISIBLE);
                    selector.setChecked(item.checked);
                } else {
                    optionArea.setVisibility(View.GONE);
                }
            }
        }

        public void recycle() {
            // Guarded because a holder bound to the header layout may have no image view.
            if (thumbView != null) {
                thumbView.destroyDrawingCache();
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The inequality check skips changes that only echo the stored state, such as the
            // setChecked call during bind, so only real user toggles update the group and the
            // title.
            if (item.viewType == 2 && item.checked != isChecked) {
                ((FileItem) item).setItemChecked(isChecked);
            }
        }

        @Override
        public void onClick(View v) {
            if (item.viewType == 2) {
                if (activity.isSelectMode()) {
                    // In select mode a tap toggles the checkbox, which routes through
                    // onCheckedChanged to update the item, its header and the title.
                    selector.setChecked(!selector.isChecked());
                } else {
                    FileNode fileNode = ((FileItem) item).fileNode;
                    // A file of zero or negative size is refused with a toast; only mov, mp4 and
                    // avi open the player, and taps on other formats do nothing.
                    if (fileNode.mSize <= 0) {
                        activity.showToast(getString(R.string.midr_v1_browser_illegal_video));
                    } else if (fileNode.mFormat == FileNode.Format.mov || fileNode.mFormat == FileNode.Format.mp4 || fileNode.mFormat == FileNode.Format.avi) {
                        Intent intent = activity.createIntentTo(VideoPlayerActivity.class);
                        intent.putExtra("fileNode", fileNode);
                        activity.startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * A file row that knows its header, so that checking it can recompute the header's all-checked
     * state.
     */
    public class FileItem extends ListItem {
        public FileNode fileNode;
        public DateHeader group;

        public FileItem(DateHeader header, FileNode fileNode) {
            super();
            this.viewType = 2;
            this.fileNode = fileNode;
            this.group = header;
            // Self-registration keeps the header's children list in the same order as the file
            // rows that follow it in items.
            header.addChild(this);
        }

        /**
         * Stores the file's own state, then asks the header to recompute, which also redraws the
         * header and refreshes the selection title.
         */
        public void setItemChecked(boolean checked) {
            this.checked = checked;
            group.setGroupChecked(checked);
        }
    }

    /**
     * Common base of rows: viewType 1 is a header and 2 is a file; checked is the selection flag
     * for either kind.
     */
    public class ListItem {
        public int viewType;
        public boolean checked;

        public ListItem() {
        }
    }

    /**
     * Date group row. It owns the list of its file rows, and its checked flag means that every one
     * of its children is checked.
     */
    public class DateHeader extends ListItem {
        public Date date;
        Calendar dateCalendar;
        Calendar amPmCalendar;
        public List<FileItem> children = new ArrayList<FileItem>();

        public DateHeader(Date date) {
            super();
            this.viewType = 1;
            this.date = date;
            this.dateCalendar = Calendar.getInstance();
            // amPmCalendar is never updated after construction, so it keeps the creation time;
            // getDateText compares years against it.
            this.amPmCalendar = Calendar.getInstance();
        }

        public String getDateText() {
            String s;
            initDateFormats();
            if (date != null) {
                dateCalendar.setTime(date);
                // A date in the same year as the header's creation is shown as month and day, and
                // any other year gets the full date.
                s = dateCalendar.get(Calendar.YEAR) == amPmCalendar.get(Calendar.YEAR) ? monthDayFormat.format(date) : fullDateFormat.format(date);
            } else {
                // A file whose time did not parse gets a null date, so its header reads "----"
                // (and "--" for AM/PM), and consecutive unparseable files share one group.
                s = "----";
            }
            return s;
        }

        public String getAmPmText() {
            if (date != null) {
                dateCalendar.setTime(date);
            }
            return date != null ?
                    dateCalendar.get(Calendar.AM_PM) == 0 ?
                            getString(R.string.midr_v1_am) :
                            getString(R.string.midr_v1_pm) :
                    "--";
        }

        public void addChild(FileItem item) {
            children.add(item);
        }

        public void removeChild(FileItem item) {
            children.remove(item);
        }

        public int childCount() {
            return children.size();
        }

        /**
         * Checking any child re-tests all siblings, and the header becomes checked only if none is
         * unchecked. Unchecking any child always clears the header.
         */
        public void setGroupChecked(boolean isAllChecked) {
            if (isAllChecked) {
                boolean isAllSubitemsChecked = true;
                for (FileItem item : children) {
                    if (!item.checked) {
                        isAllSubitemsChecked = false;
                        break;
                    }
                }
                this.checked = isAllSubitemsChecked;
            } else {
                this.checked = false;
            }
            // The header's position is found by identity search in items, and its row is redrawn.
            // The title is then recomputed from scratch through countSelected.
            int position = items.indexOf(this);
            adapter.notifyItemChanged(position);
            updateSelectionTitle(countSelected());
        }
    }

    /**
     * Spreads a 1dp gap among the four columns so that every cell loses the same width. Each cell
     * gives up 3/4 of the spacing horizontally; for example, with spacing 4px the left and right
     * insets are 0+3, 1+2, 2+1 and 3+0. Neighbouring cells therefore add up to a full gap (for
     * example 3+1), and the outer edges get none.
     */
    public class SpaceDecoration extends RecyclerView.ItemDecoration {
        private int spacing = (int) NetworkUtils.dpToPx(getResources(), 1.0F);

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int itemPosition = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();
            // check if this is a file item
            if (adapter.getItemViewType(itemPosition) == 2) {
                // The span index comes from the grid's own lookup, so the column stays correct
                // after a full-width header row.
                int spanIndex = layoutManager.getSpanSizeLookup().getSpanIndex(itemPosition, 4);
                if (spanIndex == 0) {
                    // The vertical insets are the same for every column: 1/4 of the spacing on top
                    // and 2/4 below.
                    outRect.set(0, spacing * 1 / 4, spacing * 3 / 4, spacing * 2 / 4);
                } else if (spanIndex == 1) {
                    outRect.set(spacing * 1 / 4, spacing * 1 / 4, spacing * 2 / 4, spacing * 2 / 4);
                } else if (spanIndex == 2) {
                    outRect.set(spacing * 2 / 4, spacing * 1 / 4, spacing * 1 / 4, spacing * 2 / 4);
                } else {
                    outRect.set(spacing * 3 / 4, spacing * 1 / 4, 0, spacing * 2 / 4);
                }
            }
        }
    }

    /**
     * Returns null instead of throwing when the server time does not match "yyyy-MM-dd HH:mm:ss";
     * DateHeader shows a placeholder date for null.
     */
    public Date parseTime(String timeString) {
        Date retDate = null;
        try {
            retDate = serverDateFormat.parse(timeString);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return retDate;
    }
}
