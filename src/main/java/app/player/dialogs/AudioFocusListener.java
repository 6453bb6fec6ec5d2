/*
 * An audio focus change listener that is built with a video player fragment as its owner.
 */
package app.player.dialogs;

import android.media.AudioManager;

public class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

    public AudioFocusListener(VideoPlayerFragment owner) {

    }

    @Override
    public void onAudioFocusChange(int focusChange) {

    }
}
