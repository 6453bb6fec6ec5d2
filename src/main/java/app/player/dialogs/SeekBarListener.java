/*
 * Connects the player's seek bar to the MediaPlayer. A touch pauses playback and stops the
 * progress and subtitle callbacks, and each user move seeks and updates the time label. On
 * release, the bar either resumes playback or, at the very end, runs the completion listener.
 * isActive records whether playback was running at touch start, so release can restore that state.
 */
package app.player.dialogs;

import android.media.MediaPlayer;
import android.widget.SeekBar;

import app.util.VideoUtils;

public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    public final VideoPlayerFragment player;

    public SeekBarListener(VideoPlayerFragment player) {
        this.player = player;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Seeks only when the user's value differs from the player's current position. Changes
            // made by the program update the label only.
            if (VideoPlayerFragment.mediaPlayer.getCurrentPosition() != progress) {
                player.currentPositionView.setText(VideoUtils.formatDuration(progress));
                player.seekTo(progress);
            }
        } else {
            player.currentPositionView.setText(VideoUtils.formatDuration(progress));
        }
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        player.cancelPendingUiCallbacks();
        player.handler.removeCallbacks(player.progressRunnable);
        player.handler.removeCallbacks(player.subtitleUpdateRunnable);
        // Recorded before the pause below, since afterwards isPlaying would no longer reflect the
        // earlier state.
        player.isActive = player.isPlaying();
        VideoPlayerFragment.mediaPlayer.pause();
    }


    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Releasing at the max counts as reaching the end. For example, with max 60000 and
        // progress 60000, onCompletion runs directly instead of playback resuming.
        if (seekBar.getProgress() == seekBar.getMax()) {
            MediaPlayer mediaPlayer = VideoPlayerFragment.mediaPlayer;
            if (mediaPlayer != null) {
                player.completionListener.onCompletion(mediaPlayer);
            }
        } else if (player.isActive) {
            player.playVideo();
        }
    }

}
