/*
 * Shows HiddenFoldersFragment over the whole content area, under a fixed tag.
 */
package com.lorleto.motionplayer.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.player.dialogs.HiddenFoldersFragment;

public class HiddenFoldersActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on a first start: after recreation the fragment manager restores the fragment, and
        // adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new HiddenFoldersFragment(), "FRAGMENT_HIDDEN_FOLDERS")
                    .commit();
        }
    }
}
