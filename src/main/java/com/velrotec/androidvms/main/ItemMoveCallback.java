/*
 * Adapts ItemTouchHelper for vertical drag-to-reorder of list rows, with swiping and long-press
 * dragging turned off. Each move during a drag goes to the contract's onRowMoved with the source
 * and target adapter positions. The start of a drag and the end of the interaction are reported
 * through onRowSelected and onRowClear, but only for holders of type
 * CamMenuActivity.RecyclerViewHolder.
 */
package com.velrotec.androidvms.main;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class ItemMoveCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperContract mAdapter;

    public interface ItemTouchHelperContract {
        void onRowMoved(int fromPosition, int toPosition);
        void onRowSelected(CamMenuActivity.RecyclerViewHolder itemViewHolder); 
        void onRowClear(CamMenuActivity.RecyclerViewHolder itemViewHolder);
    }

    public ItemMoveCallback(ItemTouchHelperContract adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // Zero swipe flags match isItemViewSwipeEnabled returning false.
        final int swipeFlags = 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // getBindingAdapterPosition can return NO_POSITION (-1) for a holder being rebound, and it
        // is passed on unchecked. Returning false means ItemTouchHelper does not call onMoved.
        mAdapter.onRowMoved(source.getBindingAdapterPosition(), target.getBindingAdapterPosition());
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {}

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // With swiping off, any non-idle state here is a drag. On idle the holder is null, which
        // the instanceof check also rejects.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof CamMenuActivity.RecyclerViewHolder) {
                CamMenuActivity.RecyclerViewHolder myViewHolder =
                        (CamMenuActivity.RecyclerViewHolder) viewHolder;
                mAdapter.onRowSelected(myViewHolder);
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // ItemTouchHelper calls this when the interaction with a row is over. The contract is told
        // after the default view cleanup.
        super.clearView(recyclerView, viewHolder);

        if (viewHolder instanceof CamMenuActivity.RecyclerViewHolder) {
            CamMenuActivity.RecyclerViewHolder myViewHolder =
                    (CamMenuActivity.RecyclerViewHolder) viewHolder;
            mAdapter.onRowClear(myViewHolder);
        }
    }
}
