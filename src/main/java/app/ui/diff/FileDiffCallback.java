package app.ui.diff;

import androidx.recyclerview.widget.DiffUtil;

import app.model.ListItem;
import app.util.VideoUtils;

import com.lorleto.motionplayer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Diff callback for the mixed folder/video list; it compares copies of both lists, so later
 * changes to the caller's lists do not affect a running diff.
 */
public class FileDiffCallback extends DiffUtil.Callback {

    public List<ListItem> oldList;
    public List<ListItem> newList;

    public FileDiffCallback(List<ListItem> oldList, List<ListItem> newList) {
        // Copying both lists keeps sizes and positions fixed while the diff runs.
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
        ListItem oldListItem = this.oldList.get(oldItemPosition);
        ListItem newListItem = this.newList.get(newItemPosition);
        boolean same = false;

        // Items of different types are never the same, so a folder replaced by a video counts as a
        // remove plus an insert.
        if (oldListItem.type == R.id.type_folder && newListItem.type == R.id.type_folder) {
            // Folders match only when both name and path are equal.
            same = oldListItem.folder.name.equals(newListItem.folder.name) && oldListItem.folder.path.equals(newListItem.folder.path);
        } else if (oldListItem.type == R.id.type_video && newListItem.type == R.id.type_video) {
            same = VideoUtils.isSameVideo(oldListItem.video, newListItem.video);
        }

        return same;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        ListItem oldListItem = this.oldList.get(oldItemPosition);
        ListItem newListItem = this.newList.get(newItemPosition);
        boolean sameType = oldListItem.type == newListItem.type;
        boolean sameContent = false;

        if (oldListItem.type == R.id.type_folder && newListItem.type == R.id.type_folder) {
            // Path and count are compared here, while the identity check above also needs the name
            // to be equal.
            sameContent = oldListItem.folder.path.equals(newListItem.folder.path);
            sameContent = sameContent && oldListItem.folder.count == newListItem.folder.count;
        } else if (oldListItem.type == R.id.type_video && newListItem.type == R.id.type_video) {
            // Videos are compared by id with ==, so the id must be a primitive for this to compare
            // values.
            sameContent = oldListItem.video.id == newListItem.video.id;
        }

        return sameType && sameContent;
    }
}
