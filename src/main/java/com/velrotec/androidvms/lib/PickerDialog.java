/*
 * Shows a titled dialog whose list lets the user pick one row with radio buttons or several with
 * checkboxes. On confirm it passes the picked row positions to a listener and closes. setTitle and
 * setList must be called before the dialog is first shown, since onCreate reads the stored title
 * and list. Picks live in the dialog itself, in mSinglePickedId or mPickTable, which the inner
 * adapter reads when binding rows and updates on clicks. Row labels come from itemText, which
 * returns an empty string unless a subclass overrides it.
 */
package com.velrotec.androidvms.lib;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrotec.androidvms.R;

import java.util.ArrayList;
import java.util.List;

public class PickerDialog<T> extends Dialog {
    private RecyclerViewAdapter mAdapter;
    private String mTitleText;
    protected List<T> mList;
    private Context mContext;
    private PickDialogListener mListener;
    private boolean[] mPickTable;
    /**
     * Position of the picked row in single mode; -1 means nothing is picked, and the confirm
     * handler then reports an empty list.
     */
    protected int mSinglePickedId = -1;
    private SelectionType mSelectionType;

    public enum SelectionType {
        SINGLE,
        MULTIPLE
    }

    public PickerDialog(Context context, SelectionType type) {
        super(context);
        mContext = context;
        mSelectionType = type;
    }

    /**
     * This overload takes a String, so a String argument binds here rather than to Dialog's
     * setTitle(CharSequence). It only stores the text, which onCreate later puts into the layout's
     * own title view, so it must be called before the dialog is first shown.
     */
    public void setTitle(String title) {
        mTitleText = title;
    }

    /**
     * Each entry of selectedId must be a position from 0 to list.size() - 1, or the array write
     * throws. Duplicates are harmless, and null leaves every row unpicked.
     */
    public void setList(List<T> list, List<Integer> selectedId) {
        mList = list;
        mPickTable = new boolean[mList.size()];

        for(int i=0; i<list.size(); i++) {
            mPickTable[i] = false;
        }

        if(selectedId != null) {
            for(int i=0; i<selectedId.size(); i++) {
                mPickTable[selectedId.get(i)] = true;
            }
        }
    }

    /**
     * Single-pick variant: the table stays all false and only mSinglePickedId records the choice,
     * with -1 for none.
     */
    protected void setList(List<T> list, int singlePickedId) {
        mList = list;
        mPickTable = new boolean[mList.size()];
        mSinglePickedId = singlePickedId;
    }

    public String itemText(int pos) {
        return "";
    }

    public void setOnConfirmedListener(PickDialogListener listener) {
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.dialog_picker);
        TextView title = findViewById(R.id.picker_title);
        title.setText(mTitleText);
        RecyclerView listview = findViewById(R.id.picker_recycler);
        LinearLayoutManager manager = new LinearLayoutManager(mContext);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        listview.setLayoutManager(manager);
        listview.setItemAnimator(new DefaultItemAnimator());
        mAdapter = new RecyclerViewAdapter(mContext, mList);
        listview.setAdapter(mAdapter);

        Button confirmButton = findViewById(R.id.picker_confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Multiple mode reports picked positions in ascending order, so a table of [false,
                // true, true] yields [1, 2]; single mode yields one position or an empty list. The
                // dialog is dismissed even when no listener is set.
                List<Integer> idList = new ArrayList<>();
                if(mSelectionType == SelectionType.MULTIPLE) {
                    for(int i=0; i<mList.size(); i++) {
                        if(mPickTable[i]) {
                            idList.add(i);
                        }
                    }
                } else if(mSelectionType == SelectionType.SINGLE){
                    if(mSinglePickedId != -1)
                        idList.add(mSinglePickedId);
                }

                if(mListener != null) {
                    mListener.onPickerDialogConfirmed(idList);
                }

                dismiss();
            }
        });

        // Keep the picked item visible, with one row above it when possible
        if(mSelectionType == SelectionType.SINGLE && mSinglePickedId != -1) {
            // For a pick at position 5 this scrolls to 4; a pick at 0 gives -1, which is clamped
            // to 0.
            int scrollPos = mSinglePickedId - 1;
            if(scrollPos < 0)
                scrollPos = 0;
            listview.scrollToPosition(scrollPos);
        }
    }

    public interface PickDialogListener {
        void onPickerDialogConfirmed(List<Integer> selectedID);
    }

    class RecyclerViewHolder extends RecyclerView.ViewHolder {
        RadioButton radioButton;
        CheckBox checkbox;

        RecyclerViewHolder(View itemView) {
            super(itemView);
            // Only the view for the current mode is looked up, so the other field stays null and
            // onBindViewHolder must branch on the same mode.
            if(mSelectionType == SelectionType.SINGLE)
                radioButton = itemView.findViewById(R.id.picker_radiobutton);
            else if(mSelectionType == SelectionType.MULTIPLE)
                checkbox = itemView.findViewById(R.id.picker_checkbox);
        }
    }

    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {
        private List mItems;
        Context mContext;

        RecyclerViewAdapter(Context context, List itemList) {
            mContext = context;
            mItems = itemList;
        }

        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if(mSelectionType == SelectionType.MULTIPLE)
                view = LayoutInflater.from(mContext).inflate(R.layout.dialog_picker_checkbox_item, parent, false);
            else
                view = LayoutInflater.from(mContext).inflate(R.layout.dialog_picker_radiobutton_item, parent, false);

            return new RecyclerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerViewHolder holder, final int position) {
            String itemText = itemText(position);
            if(mSelectionType == SelectionType.SINGLE) {
                holder.radioButton.setText(itemText);
                // Checked state is set from mSinglePickedId on every bind because RecyclerView
                // reuses holders, which would otherwise show a stale check.
                holder.radioButton.setChecked(position == mSinglePickedId);

                holder.radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Redraw the previously picked row first so it unchecks: with row 2
                        // picked, a click on row 5 notifies 2, stores 5, then notifies 5.
                        if(mSinglePickedId != -1) {
                            mAdapter.notifyItemChanged(mSinglePickedId);
                        }

                        mSinglePickedId = position;
                        mAdapter.notifyItemChanged(position);
                    }
                });
            } else if(mSelectionType == SelectionType.MULTIPLE){
                holder.checkbox.setText(itemText);
                holder.checkbox.setChecked(mPickTable[position]);

                holder.checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Toggling the table entry and rebinding keeps the checkbox in step with
                        // mPickTable, which the confirm handler reads.
                        mPickTable[position] = !mPickTable[position];
                        mAdapter.notifyItemChanged(position);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // mItems is the mList passed in onCreate, so the row count is the size of the list
            // given to setList.
            return mItems.size();
        }
    }
}
