package app.adapter;

import a.a.a.a.g.m;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import b.s.e.n;

import c.c.a.h;
import c.c.a.i;
import c.c.a.j;
import c.c.a.m.w.c.l;

import com.lorleto.motionplayer.R;

import app.callback.QueueCallback;
import app.ui.diff.MediaDiffCallback;
import app.model.VideoItem;
import app.util.VideoUtils;
import app.viewholder.VideoViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Video rows for several screens. queueId decides whether the current item is highlighted and is
 * passed on to the popup menu.
 */
public class VideoAdapter extends RecyclerView.e {

    public Context context;

    public int queueId;

    public c.c.a.q.i.a_2 thumbnailCache = new c.c.a.q.i.a_2(300, true);

    public QueueCallback listener;

    public List<VideoItem> videos = new ArrayList<>();


    public VideoAdapter(int queueId, Context context, QueueCallback listener) {
        this.queueId = queueId;
        this.context = context;
        this.listener = listener;
    }

    public void setVideos(List<VideoItem> videos) {
        // When b_4 is false, the list is replaced with a copy and a_5.b() is called. Otherwise a
        // diff against the current contents comes first.
        if (!b_4) {
            this.videos = new ArrayList<>(videos);
            a_5.b();
        } else {
            // The callback gets the live this.videos list, so the diff must be computed before
            // that list is cleared.
            final MediaDiffCallback diffCallback = new MediaDiffCallback(this.videos, videos);
            n.a(diffCallback).a(this);
            this.videos.clear();
            this.videos.addAll(videos);
            d(0, a());
        }
    }

    @Override
    public RecyclerView.b0 f(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(context).inflate(R.layout.view_holder_video, parent, false);
        return new VideoAdapterHolder(view);
    }

    @Override
    public void e(RecyclerView.b0 viewHolder, int position) {

        final VideoAdapterHolder holder = (VideoAdapterHolder) viewHolder;
        final VideoItem video = videos.get(position);

        // Thumbnail load with a cross-fade transition
        final i requestManager = c.c.a.b_2.d(context);
        final h request = new h(requestManager.b_4, requestManager, Drawable.class, requestManager.c_4);
        request.G = video.path;
        request.J = true;
        final h transformed = (h) request.o(l.c_4, new c.c.a.m.w.c.i());
        final j transitionOptions = new c.c.a.m.w.e.c_2();
        m.H0(thumbnailCache, "Argument must not be null");
        transitionOptions.b = thumbnailCache;
        m.H0(transitionOptions, "Argument must not be null");
        transformed.F = transitionOptions;
        transformed.I = false;
        transformed.u(holder.thumbnailView);

        holder.durationText.setText(VideoUtils.formatDuration(video.duration));
        holder.titleText.setText(video.title);

        // Only the queue screen colours titles. The row whose position equals getQueuePosition
        // turns red, and every other row is set back to black because holders are recycled.
        if (queueId == R.id.fragment_queue) {
            final int queuePosition = VideoUtils.getQueuePosition();
            final int color = (position == queuePosition) ? Color.RED : b.i.e.a_2.c(context, R.color.colorBlackText);
            holder.titleText.setTextColor(color);
        }

    }

    @Override
    public long b(int position) {
        final VideoItem item = videos.get(position);
        return item.id;
    }

    @Override
    public int a() {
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
            // The popup gets the whole list plus the tapped index, not just the one video.
            VideoUtils.showPopupMenu(queueId, context, view, this, videos, e(), listener);
        }

    }

}
