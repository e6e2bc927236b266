/*
 * Single-choice picker over camera resolutions that starts with the entry matching a given width
 * and height already selected.
 */
package com.velrotec.androidvms.main;

import android.content.Context;

import androidx.annotation.NonNull;

import com.velrotec.androidvms.lib.PickerDialog;

import java.util.List;

public class CamResolutionPickerDialog extends PickerDialog<CamResolutionInfo.InfoItem> {

    CamResolutionPickerDialog(@NonNull Context context, String title, List<CamResolutionInfo.InfoItem> list, int width, int height) {
        super(context, SelectionType.SINGLE);
        // The index becomes that of the matching size; if nothing matches it ends on the last
        // entry, and an empty list gives -1.
        int initialSelection = -1;
        for(CamResolutionInfo.InfoItem item : list) {
            initialSelection++;
            if(item.width != width || item.height != height)
                continue;
            break;
        }
        this.setList(list, initialSelection);
        this.setTitle(title);
    }

    @NonNull
    @Override
    public String itemText(int position) {
        // The label for each row is the item's "WxH" text.
        return mList.get(position).text;
    }
}
