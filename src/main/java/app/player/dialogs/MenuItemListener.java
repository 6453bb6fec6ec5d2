package app.player.dialogs;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.lorleto.motionplayer.R;

import app.callback.QueueCallback;
import app.model.ListItem;
import app.util.VideoUtils;

public class MenuItemListener implements Toolbar.f {

    public final VideoPlayerFragment owner;

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Every case returns false, so the click is never reported as handled.
        switch (item.getItemId()) {
            case R.id.queue:
                QueueDialogFragment q = new QueueDialogFragment();

                // The queue callback overrides nothing.
                q.queue = new QueueCallback() {

                };

                q.z0(this.owner.resumeDialogUnused, "FRAGMENT_QUEUE");

                break;
            case R.id.properties:
                b.m.d.e activity = (b.b.k.j)this.owner.context;
                PropertiesDialog propertiesDialog = new PropertiesDialog();

                propertiesDialog.video = this.owner.currentVideo;
                propertiesDialog.z0(activity.n(), "FRAGMENT_PROPERTIES_DIALOG");

                break;
            case R.id.rename:
                // Wraps the current video as a video-type list item with no folder, so the rename
                // dialog can take it.
                VideoUtils.showRenameDialog(this.owner.context, new ListItem(null, this.owner.currentVideo, R.id.type_video));

                break;
            case R.id.share:
                VideoUtils.shareVideo(this.owner.context, this.owner.currentVideo);

                break;
            case R.id.delete:
                VideoUtils.deleteVideo((b.b.k.j)this.owner.context, this.owner.currentVideo);

                break;
        }

        return false;
    }

    public MenuItemListener(VideoPlayerFragment owner) {
        this.owner = owner;
    }
}
