/*
 * Callback used to ask that a drag begin on the given row holder.
 */
package com.velrotec.androidvms.main;

import androidx.recyclerview.widget.RecyclerView;

public interface ItemStartDragListener {

    void requestDrag(RecyclerView.ViewHolder viewHolder);

}
