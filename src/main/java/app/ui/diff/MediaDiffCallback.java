/*
 * Compares two lists of VideoItem for DiffUtil: identity goes through VideoUtils.isSameVideo and
 * equal contents need equal ids. Both lists are copied at construction.
 */
package app.ui.diff;

import androidx.recyclerview.widget.DiffUtil;

import app.model.VideoItem;
import app.util.VideoUtils;

import java.util.ArrayList;
import java.util.List;

public class MediaDiffCallback extends DiffUtil.Callback {

    public List<VideoItem> oldList;
    public List<VideoItem> newList;

    public MediaDiffCallback(List<VideoItem> oldList, List<VideoItem> newList) {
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
        VideoItem oldVideo = this.oldList.get(oldItemPosition);
        VideoItem newVideo = this.newList.get(newItemPosition);
        // Identity is decided by VideoUtils.isSameVideo.
        return VideoUtils.isSameVideo(oldVideo, newVideo);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        VideoItem oldVideo = this.oldList.get(oldItemPosition);
        VideoItem newVideo = this.newList.get(newItemPosition);
        // Only the id is compared, so items with equal ids but other changed fields are not
        // rebound.
        return oldVideo.id == newVideo.id;
    }
}
