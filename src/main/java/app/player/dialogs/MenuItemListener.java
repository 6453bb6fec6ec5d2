/*
 * Handles the player toolbar menu for the owner fragment's current video: queue, properties,
 * rename, share and delete. Each case opens a dialog or hands the video to a VideoUtils helper.
 */
package app.player.dialogs;

import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.lorleto.motionplayer.R;

import app.callback.QueueCallback;
import app.model.ListItem;
import app.util.VideoUtils;

public class MenuItemListener implements Toolbar.OnMenuItemClickListener {

    public final VideoPlayerFragment owner;

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.queue:
                QueueDialogFragment q = new QueueDialogFragment();

                q.callback = new QueueCallback() {

                };

                // The queue dialog goes through the owner's fragmentManager, while properties uses
                // the activity's support manager.
                q.show(this.owner.fragmentManager, "FRAGMENT_QUEUE");

                break;
            case R.id.properties:
                // The cast requires the owner's context to be an AppCompatActivity.
                FragmentActivity activity = (AppCompatActivity)this.owner.context;
                InfoDialogFragment propertiesDialog = new InfoDialogFragment();

                propertiesDialog.video = this.owner.currentVideo;
                propertiesDialog.show(activity.getSupportFragmentManager(), "FRAGMENT_PROPERTIES_DIALOG");

                break;
            case R.id.rename:
                // The video is wrapped as a ListItem of type video with a null folder, which is
                // the form the rename helper takes.
                VideoUtils.showRenameDialog(this.owner.context, new ListItem(null, this.owner.currentVideo, R.id.type_video));

                break;
            case R.id.share:
                VideoUtils.shareVideo(this.owner.context, this.owner.currentVideo);

                break;
            case R.id.delete:
                VideoUtils.deleteVideo((AppCompatActivity)this.owner.context, this.owner.currentVideo);

                break;
        }

        // Returns false for every item, including the ones handled above.
        return false;
    }

    public MenuItemListener(VideoPlayerFragment owner) {
        this.owner = owner;
    }
}
