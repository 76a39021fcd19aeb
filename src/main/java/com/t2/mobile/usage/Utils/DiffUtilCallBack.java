/*
 * Lets RecyclerView's DiffUtil compare an old and a new list, where a null list counts as empty
 * and two items count as the same, and as unchanged, only when they are the same object reference;
 * note that the constructor takes the new list first.
 */
package com.t2.mobile.usage.Utils;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

public class DiffUtilCallBack extends DiffUtil.Callback {

    List<Object> newList;
    List<Object> oldList;

    public DiffUtilCallBack(List<Object> newList, List<Object> oldList) {
        this.newList = newList;
        this.oldList = oldList;
    }

    @Override
    public int getOldListSize() {
        if (oldList != null) {
            return oldList.size();
        } else {
            return 0;
        }
    }

    @Override
    public int getNewListSize() {
        if (newList != null) {
            return newList.size();
        } else {
            return 0;
        }
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Compares references, not equals, so equal but separate objects count as different items.
        return newList.get(newItemPosition) == oldList.get(oldItemPosition);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return newList.get(newItemPosition) == oldList.get(oldItemPosition);
    }
}
