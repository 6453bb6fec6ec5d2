/*
 * Tells DiffUtil how two lists of StorageVolume entries differ, treating entries with equal paths
 * as the same item with the same contents, so a change in name alone triggers no rebind.
 */
package app.ui.diff;

import androidx.recyclerview.widget.DiffUtil;

import app.model.StorageVolume;

import java.util.ArrayList;
import java.util.List;

public class DirectoryDiffCallback extends DiffUtil.Callback {

    public List<StorageVolume> oldList;
    public List<StorageVolume> newList;

    /**
     * Both lists are copied, so changes the caller makes later cannot shift positions during the
     * calculation.
     */
    public DirectoryDiffCallback(List<StorageVolume> oldList, List<StorageVolume> newList) {
        this.oldList = new ArrayList<>(oldList);
        this.newList = new ArrayList<>(newList);
    }

    @Override
    public int getOldListSize() {
        return this.oldList.size();
    }

    @Override
    public int getNewListSize() {
        return this.newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        StorageVolume oldListItem = this.oldList.get(oldItemPosition);
        StorageVolume newListItem = this.newList.get(newItemPosition);

        return oldListItem.path.equals(newListItem.path);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        StorageVolume oldListItem = this.oldList.get(oldItemPosition);
        StorageVolume newListItem = this.newList.get(newItemPosition);

        return oldListItem.path.equals(newListItem.path);
    }
}
