/*
 * A click handler that makes the owning player fragment's context act as if the system back button
 * had been pressed.
 */
package app.player.dialogs;

import android.app.Activity;
import android.view.View;

public class BackClickListener implements View.OnClickListener {

    public final VideoPlayerFragment owner;

    @Override
    public void onClick(View v) {
        ((Activity)this.owner.context).onBackPressed();
    }

    public BackClickListener(VideoPlayerFragment owner) {
        this.owner = owner;
    }
}
