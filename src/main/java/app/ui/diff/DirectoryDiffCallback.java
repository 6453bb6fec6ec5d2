package app.ui.diff;

import b.s.e.n;

import app.model.StorageVolume;

import java.util.ArrayList;
import java.util.List;

/**
 * Diff callback for storage volume and directory entries, keyed by path alone.
 */
public class DirectoryDiffCallback extends n.b_2 {

    public List<StorageVolume> oldList;
    public List<StorageVolume> newList;

    public DirectoryDiffCallback(List<StorageVolume> oldList, List<StorageVolume> newList) {
        // Both lists are copied so the positions stay fixed during the diff.
        this.oldList = new ArrayList<>(oldList);
        this.newList = new ArrayList<>(newList);
    }

    @Override
    public int d() {
        return this.oldList.size();
    }

    @Override
    public int c() {
        return this.newList.size();
    }

    @Override
    public boolean a(int oldItemPosition, int newItemPosition) {
        StorageVolume oldListItem = this.oldList.get(oldItemPosition);
        StorageVolume newListItem = this.newList.get(newItemPosition);

        // The path is both the identity and the content, so a change of name alone produces no
        // update.
        return oldListItem.path.equals(newListItem.path);
    }

    @Override
    public boolean b(int oldItemPosition, int newItemPosition) {
        StorageVolume oldListItem = this.oldList.get(oldItemPosition);
        StorageVolume newListItem = this.newList.get(newItemPosition);

        return oldListItem.path.equals(newListItem.path);
    }
}
