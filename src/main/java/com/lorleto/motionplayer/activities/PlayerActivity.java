/*
 * Adds the player fragment over the whole content area under the tag FRAGMENT_PLAYER, the tag the
 * test fixture uses to find it.
 */
package com.lorleto.motionplayer.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.player.dialogs.VideoPlayerFragment;

/**
 * Hosts the player; the fragment plays the current video of AppSettings.
 */
public class PlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skipped on recreation, when the fragment manager has already restored the player; adding
        // it again would stack a second player fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new VideoPlayerFragment(), "FRAGMENT_PLAYER")
                    .commit();
        }
    }
}
