/*
 * Shows the player's caption list in an alert dialog and applies a subtitle file path returned by
 * another screen. When storage permission is missing, onCreate shows no dialog and leaves without
 * setup. Otherwise it keeps the context and the target fragment cast to VideoPlayerFragment.
 * onCreateDialog reads that fragment's captions. onActivityResult hands a successful path to the
 * same fragment and then closes the dialog built in onCreateDialog.
 */
package app.player.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.CaptionsAdapter;
import app.util.PermissionHelper;

import com.lorleto.motionplayer.App;

/**
 * All three fields are filled in lifecycle methods, and stay null when onCreate returns early for
 * missing permission.
 */
public class CaptionsDialogFragment extends DialogFragment {
    public Context context;
    public AlertDialog dialog;
    public VideoPlayerFragment playerFragment;

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without permission, setShowsDialog(false) stops a dialog window from being shown,
        // dismiss removes the fragment, and the return skips the context and target setup.
        if (!PermissionHelper.hasStoragePermission()) {
            setShowsDialog(false);
            dismiss();
            return;
        }

        context = getContext();
        // The target fragment must be a VideoPlayerFragment; any other type throws
        // ClassCastException here.
        playerFragment = (VideoPlayerFragment) getTargetFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Get the layout inflater
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View view = inflater.inflate(com.lorleto.motionplayer.R.layout.fragment_captions, null);

        // Setup recyclerview
        CaptionsAdapter adapter = new CaptionsAdapter(this, playerFragment.captionViewModel.captions);

        RecyclerView recyclerView = view.findViewById(com.lorleto.motionplayer.R.id.fragment_captions_recycler_view);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));


        // Kept in a field so onActivityResult can close it after a successful pick.
        dialog = new AlertDialog.Builder(context)
                .setTitle(getString(com.lorleto.motionplayer.R.string.subtitles))
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CaptionsDialogFragment.this.dismiss();
                    }
                })
                .create();

        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no result Intent, nothing is applied and no toast appears.
        if (data == null) {
            return;
        }

        final String srtPath = data.getStringExtra("KEY_VIDEO_PATH");

        // Only request code 1 with RESULT_OK applies the path; for example, code 1 with
        // RESULT_CANCELED shows the failure toast instead.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // The path is added to the player's caption files first and then set as the current
            // subtitle path.
            playerFragment.addCaptionFile(srtPath);
            playerFragment.setSubtitlePath(srtPath);

            Toast.makeText(App.instance, context.getString(com.lorleto.motionplayer.R.string.subtitles) +
                    " '" + srtPath + "' " +
                    context.getString(com.lorleto.motionplayer.R.string.selected), Toast.LENGTH_SHORT).show();

            dialog.dismiss();
        } else {
            Toast.makeText(App.instance, context.getString(com.lorleto.motionplayer.R.string.subtitles) +
                    " '" + srtPath + "' " +
                    context.getString(com.lorleto.motionplayer.R.string.could_not_be_selected), Toast.LENGTH_SHORT).show();
        }
    }
}
