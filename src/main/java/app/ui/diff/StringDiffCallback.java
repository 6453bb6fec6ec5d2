/*
 * Compares two lists of strings for DiffUtil, using equals both for identity and for contents, so
 * any changed string is a removal plus an insertion.
 */
package app.ui.diff;

import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;
import java.util.List;

public class StringDiffCallback extends DiffUtil.Callback {

    public List<String> oldList;
    public List<String> newList;

    /**
     * The copies let the caller clear or refill its list right after the diff, as
     * HiddenFoldersFragment does.
     */
    public StringDiffCallback(List<String> oldList, List<String> newList) {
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
        // Equal strings count as the same item.
        return this.oldList.get(oldItemPosition).equals(this.newList.get(newItemPosition));
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return this.oldList.get(oldItemPosition).equals(this.newList.get(newItemPosition));
    }
}
