/*
 * Asks whether to resume a video at its saved position and passes the answer straight to the
 * target fragment. onCreate reads the name, duration and position strings from the arguments and
 * stores the target. onCreateDialog builds an alert whose two buttons call the target's
 * onActivityResult with RESULT_OK and a boolean extra, then dismiss. The back key finishes the
 * target's activity and leaves the dialog in place.
 */
package app.player.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class ResumeDialogFragment extends DialogFragment {
    public Context context;
    public Fragment targetFragment;

    public AlertDialog resumeDialog;

    /**
     * The empty defaults hold only when no arguments bundle is given; a bundle without one of the
     * keys sets that field to null.
     */
    public String videoName = "";
    public String videoDuration = "";
    public String playbackPosition = "";

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();

        if (getArguments() != null) {
            this.videoName = getArguments().getString("KEY_VIDEO_NAME");
            this.videoDuration = getArguments().getString("KEY_VIDEO_DURATION");
            this.playbackPosition = getArguments().getString("KEY_VIDEO_PLAYBACK_POSITION");
        }

        // The button and key listeners below read this field, so with no target the buttons only
        // dismiss and back is only consumed.
        targetFragment = getTargetFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // For example, name "clip", position "1:00" and duration "5:00" give "clip", the
        // at_position text, then "1:00-5:00?".
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(getString(com.lorleto.motionplayer.R.string.resume))
                .setMessage(videoName + " " + getString(com.lorleto.motionplayer.R.string.at_position) + " "
                                + playbackPosition + "-" + videoDuration + "?")
                .setNegativeButton(getString(com.lorleto.motionplayer.R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (targetFragment != null) {
                            Intent intent = new Intent();
                            // The answer travels as a boolean extra, and getTargetRequestCode
                            // returns the code registered together with the target fragment.
                            intent.putExtra("KEY_RESUME_PLAYBACK_POSITION", false);
                            targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                        }

                        dismiss();
                    }
                })
                .setPositiveButton(getString(com.lorleto.motionplayer.R.string.resume), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (targetFragment != null) {
                            Intent intent = new Intent();
                            // Same path as the No button, with true in the extra.
                            intent.putExtra("KEY_RESUME_PLAYBACK_POSITION", true);
                            targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                        }

                        dismiss();
                    }
                });

        // Not cancelable: only the buttons or the back key close it
        setCancelable(false);

        // Applies the flag to a dialog that already exists, if any; a newly created one takes it
        // from the fragment's cancelable setting when it is shown.
        if (getDialog() != null) {
            getDialog().setCancelable(false);
        }

        resumeDialog = builder.create();

        // The key listener sees back presses before the dialog's own cancel handling.
        resumeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // If the back button is pushed, don't close the dialog.
                // Close the Activity instead.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    // Without a target or activity the key is still consumed, so back does nothing
                    // at all.
                    if (targetFragment != null) {
                        Activity activity = targetFragment.getActivity();
                        if (activity != null) {
                            activity.finish();
                        }
                    }

                    // Consuming every back event keeps the dialog open, while any other key falls
                    // through to normal handling.
                    return true;
                } else {
                    return false;
                }
            }
        });

        return resumeDialog;
    }
}
