/*
 * Runs once the MediaPlayer has prepared a video and wires that player into the fragment. It
 * publishes the player through the static field, attaches error and completion listeners, seeks to
 * the saved position and starts playback. It then builds a media session with play, pause, skip
 * and play-pause actions and with title and duration metadata, and binds VideoService. Finally it
 * refreshes the subtitle view, toolbar, seek bar and time labels, and hands over to playVideo or
 * pauseVideo as the fragment's isActive flag says.
 */
package app.player.dialogs;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.session.MediaButtonReceiver;

import app.util.VideoUtils;

import com.lorleto.motionplayer.R;
import com.lorleto.motionplayer.VideoService;

public class PreparedListener implements MediaPlayer.OnPreparedListener {

    public final VideoPlayerFragment player;

    public PreparedListener(VideoPlayerFragment fragment) {
        player = fragment;
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // The prepared player is stored in the static field before use. The lines below reach it
        // both through mp and through that field, which refer to the same object.
        VideoPlayerFragment.mediaPlayer = mp;
        mp.setOnErrorListener(player.errorListener);
        VideoPlayerFragment.mediaPlayer.setOnCompletionListener(player.completionListener);
        // Resumes from the position saved on currentVideo rather than from the start.
        player.seekTo(player.currentVideo.position);
        VideoPlayerFragment.mediaPlayer.start();


        // Initialize media controls
        player.playbackStateBuilder = new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_PLAY_PAUSE);
        // The state is stamped with the elapsed-realtime clock, which a media session uses to
        // extrapolate the position while playing at speed 1.0.
        player.playbackStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, player.currentVideo.position,
                1.0f, SystemClock.elapsedRealtime());

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(player.context, MediaButtonReceiver.class);
        PendingIntent mediaButtonReceiver = PendingIntent.getBroadcast(player.context, 0, mediaButtonIntent, 0);
        ComponentName receiverName = new ComponentName(player.context, MediaButtonReceiver.class);
        // The receiver component routes hardware media-button broadcasts to MediaButtonReceiver
        // for this session.
        player.mediaSession = new MediaSessionCompat(player.context, player.getString(R.string.app_name), receiverName, null);
        player.mediaSession.setCallback(player.mediaSessionCallback);
        player.mediaSession.setMediaButtonReceiver(mediaButtonReceiver);
        player.mediaSession.setPlaybackState(player.playbackStateBuilder.build());

        player.mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, player.currentVideo.title);
        player.mediaMetadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.currentVideo.duration);
        // Metadata reuses the fragment's builder, so keys set on it earlier stay unless
        // overwritten here.
        player.mediaSession.setMetadata(player.mediaMetadataBuilder.build());
        player.mediaSession.setActive(true);

        // Binding errors are ignored so that the UI setup below still runs.
        try {
            player.context.bindService(new Intent(player.context, VideoService.class), player.serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception ignored) {
        }

        // Initialize ui
        player.handler.removeCallbacks(player.subtitleUpdateRunnable);

        player.subtitleView.setText("");
        player.loadCaptionOptions();

        if (player.isActive) {
            player.playVideo();
        } else {
            player.pauseVideo();
        }

        player.updateVideoLayout();
        player.toolbar.setTitle(player.currentVideo.title);

        int duration = player.currentVideo.duration;
        player.durationView.setText(VideoUtils.formatDuration(duration));
        // The seek bar's range is the video duration, so progress maps directly to playback
        // position. SeekBarListener treats reaching the max as the end of the video.
        player.seekBar.setMax(duration);

        int pos = player.currentVideo.position;
        player.currentPositionView.setText(VideoUtils.formatDuration(pos));
        player.seekBar.setProgress(pos);

        VideoPlayerFragment.updateSkipButtons(player);
    }
}
