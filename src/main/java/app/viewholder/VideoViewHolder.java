/*
 * Base for video rows: the constructor looks up the thumbnail, duration, title and more views in
 * the row and sends clicks on the more image to this holder's onClick, which each concrete
 * subclass has to supply.
 */
package app.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorleto.motionplayer.R;

/**
 * A row of view_holder_video; the more button's clicks go to the subclass's onClick.
 */
public abstract class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public ImageView thumbnailView;
    public TextView durationText;
    public TextView titleText;
    public ImageView menuAnchor;

    public VideoViewHolder(View view) {
        super(view);
        thumbnailView = view.findViewById(R.id.view_holder_video_image_view_thumbnail);
        durationText = view.findViewById(R.id.view_holder_video_text_view_duration);
        titleText = view.findViewById(R.id.view_holder_video_text_view_title);
        menuAnchor = view.findViewById(R.id.view_holder_video_image_view_more);
        // The row must contain the more image; a missing view gives null here.
        menuAnchor.setOnClickListener(this);
    }
}
