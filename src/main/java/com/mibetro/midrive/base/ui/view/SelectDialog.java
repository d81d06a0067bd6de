/*
 * Shows a single-choice list dialog: setItems stores the strings and the marked index, initWindow
 * fills a RecyclerView through SelectAdapter and wires the cancel button, and each row's holder
 * shows a check icon and red text on the selected index. Tapping a row records its index,
 * refreshes the list, reports the index to the listener and dismisses. The title is read only in
 * initWindow, while the adapter reads items and selectedIndex from the dialog's fields whenever it
 * binds.
 */
package com.mibetro.midrive.base.ui.view;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.R;

import java.util.List;

/**
 * 单选弹窗
 */

public class SelectDialog extends BaseDialog {

    private List<String> items;
    /**
     * Public and set true by setItems; while false no row is marked.
     */
    public boolean hasSelection;
    /**
     * Any index is accepted; one outside the list, e.g. -1, simply marks no row.
     */
    private int selectedIndex;
    private String title;

    private RecyclerView recyclerView;

    private OnSelectListener listener;
    private SelectAdapter adapter;

    /**
     * Shared listener for the cancel button; it dismisses without calling OnSelectListener.
     */
    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };

    public SelectDialog(Context context){
        super(context);
    }

    @Override
    public void initWindow(Window window) {

        if (!TextUtils.isEmpty(title)) {
            ((TextView) window.findViewById(R.id.title)).setText(title);
        } else {
            // With no title the divider under it is hidden too.
            window.findViewById(R.id.title).setVisibility(View.GONE);
            window.findViewById(R.id.divider).setVisibility(View.GONE);
        }

        recyclerView = (RecyclerView) window.findViewById(R.id.list);
        setupList();

        Button cancelBtn = (Button) window.findViewById(R.id.btn_single);
        cancelBtn.setText(R.string.cancel);
        cancelBtn.setOnClickListener(cancelListener);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_field_select;
    }

    public void setupList() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        // A new adapter each time setupList runs; the holders reach items, selectedIndex and
        // listener through the enclosing dialog.
        adapter = new SelectAdapter();
        recyclerView.setAdapter(adapter);
    }

    public void setTitleText(String title) {
        this.title = title;
    }

    public void setItems(List<String> items, int selectedPosition) {
        this.items = items;
        this.selectedIndex = selectedPosition;
        // Always true after this call, even for an out-of-range index.
        hasSelection = true;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Plain RecyclerView.Adapter whose only view type is SelectViewHolder; the cast in
     * onBindViewHolder relies on that.
     */
    public class SelectAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createSelectViewHolder(parent, viewType);
        }

        public SelectViewHolder createSelectViewHolder(ViewGroup parent, int viewType) {
            return new SelectViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_list_single_select, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindSelectViewHolder((SelectViewHolder) holder, position);
        }

        public void bindSelectViewHolder(SelectViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            // A null list shows as empty rather than failing.
            return items == null ? 0 : items.size();
        }
    }

    public class SelectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView checkIcon;
        TextView valueView;

        public SelectViewHolder(View itemView) {
            super(itemView);
            checkIcon = (ImageView) itemView.findViewById(R.id.select);
            valueView = (TextView) itemView.findViewById(R.id.value);
            // The whole row is the click target.
            itemView.setOnClickListener(this);
        }

        public void bind(int position) {
            valueView.setText(items.get(position));
            // At most one row is marked; both branches set the icon and color because holders are
            // recycled and would otherwise keep an earlier row's red text.
            if (hasSelection) {
                if (selectedIndex == position) {
                    checkIcon.setVisibility(View.VISIBLE);
                    valueView.setTextColor(getContext().getResources().getColor(R.color.dialog_btn_text_red));
                } else {
                    checkIcon.setVisibility(View.INVISIBLE);
                    valueView.setTextColor(getContext().getResources().getColor(R.color.dialog_btn_text));
                }
            } else {
                checkIcon.setVisibility(View.INVISIBLE);
                valueView.setTextColor(getContext().getResources().getColor(R.color.dialog_btn_text));
            }
        }

        @Override
        public void onClick(View view) {
            // The tapped row becomes the selection and the whole list rebinds so the old mark
            // clears, then the listener gets the index and the dialog closes.
            selectedIndex = getAdapterPosition();
            adapter.notifyDataSetChanged();
            if (listener != null) {
                listener.onSelect(selectedIndex);
            }
            dismiss();
        }
    }

    public interface OnSelectListener {
        void onSelect(int index);
    }

}
