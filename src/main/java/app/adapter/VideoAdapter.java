/*
 * Shows video rows with a cross-faded thumbnail, formatted duration and title, for whichever
 * screen fragmentId names. setVideos replaces the shown list, either wholesale or through a diff.
 * A row tap hides the keyboard and opens the shared video popup menu with the full list, the
 * tapped position, fragmentId and the QueueCallback. On the queue screen, the row at the current
 * queue position gets a red title.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

import com.lorleto.motionplayer.R;

import app.callback.QueueCallback;
import app.ui.diff.MediaDiffCallback;
import app.model.VideoItem;
import app.util.VideoUtils;
import app.viewholder.VideoViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Video rows for several screens. fragmentId decides whether the current item is highlighted and is
 * passed on to the popup menu.
 */
public class VideoAdapter extends RecyclerView.Adapter {

    public Context context;

    public int fragmentId;

    public DrawableCrossFadeFactory crossFadeFactory = new DrawableCrossFadeFactory.Builder(300).setCrossFadeEnabled(true).build();

    public QueueCallback listener;

    /**
     * setVideos either replaces this with a fresh copy or clears and refills it, and getItemId
     * reads each video's id from it.
     */
    public List<VideoItem> videos = new ArrayList<>();


    public VideoAdapter(int fragmentId, Context context, QueueCallback listener) {
        this.fragmentId = fragmentId;
        this.context = context;
        this.listener = listener;
    }

    public void setVideos(List<VideoItem> videos) {
        // When hasStableIds() is false, the list is replaced with a copy and notifyDataSetChanged()
        // is called. Otherwise a diff against the current contents comes first.
        if (!hasStableIds()) {
            this.videos = new ArrayList<>(videos);
            notifyDataSetChanged();
        } else {
            final MediaDiffCallback diffCallback = new MediaDiffCallback(this.videos, videos);
            DiffUtil.calculateDiff(diffCallback).dispatchUpdatesTo(this);
            this.videos.clear();
            this.videos.addAll(videos);
            // After the diff, every row is rebound as well, which also reapplies the queue
            // highlight in onBindViewHolder.
            notifyItemRangeChanged(0, getItemCount());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(context).inflate(R.layout.view_holder_video, parent, false);
        return new VideoAdapterHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        final VideoAdapterHolder holder = (VideoAdapterHolder) viewHolder;
        final VideoItem video = videos.get(position);

        // Thumbnail load with a cross-fade transition
        Glide.with(context).asDrawable().load(video.path).centerCrop()
                .transition(DrawableTransitionOptions.with(crossFadeFactory)).into(holder.thumbnailView);

        holder.durationText.setText(VideoUtils.formatDuration(video.duration));
        holder.titleText.setText(video.title);

        // Only the queue screen sets the title colour; other screens leave it as the layout sets
        // it. Example: with queue position 2, row 2 turns red and every other row gets
        // colorBlackText, which also resets a recycled row that had been red.
        if (fragmentId == R.id.fragment_queue) {
            final int queuePosition = VideoUtils.getQueuePosition();
            final int color = (position == queuePosition) ? Color.RED : ContextCompat.getColor(context, R.color.colorBlackText);
            holder.titleText.setTextColor(color);
        }

    }

    @Override
    public long getItemId(int position) {
        // RecyclerView uses this as the stable id when stable ids are enabled, so ids should be
        // unique within the list.
        return videos.get(position).id;
    }

    @Override
    public int getItemCount() {
        return videos != null ? videos.size() : 0;
    }


    public class VideoAdapterHolder extends VideoViewHolder implements View.OnClickListener {

        public VideoAdapterHolder(View view) {
            super(view);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            VideoUtils.hideKeyboard(context);
            // The adapter position indexes videos directly, since this list holds videos only.
            VideoUtils.showPopupMenu(fragmentId, context, view, this, videos, getAdapterPosition(), listener);
        }

    }

}
