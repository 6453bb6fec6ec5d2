/*
 * Asks the user to confirm deleting a set of videos and, on confirmation, hands that set to
 * DeleteProgressDialog, which runs the deletions. newInstance copies the list into a static field
 * that onCreateDialog and the Delete button read, so only one pending selection exists at a time.
 * onCreate closes the dialog at once when storage permission is missing.
 */
package app.player.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lorleto.motionplayer.R;

import app.model.VideoItem;
import app.util.PermissionHelper;
import app.util.VideoUtils;

import java.util.ArrayList;
import java.util.List;

public class DeleteConfirmDialog extends DialogFragment {

    public static List<VideoItem> selectedFiles = new ArrayList<>();

    public FragmentActivity activity;

    public static DeleteConfirmDialog newInstance(List<VideoItem> selectedFiles) {
        // The caller's list is copied, so later changes to it do not alter what gets counted or
        // deleted.
        DeleteConfirmDialog.selectedFiles = new ArrayList<>(selectedFiles);

        return new DeleteConfirmDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!PermissionHelper.hasStoragePermission()) {
            this.dismiss();
        }

        this.activity = this.getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(this.activity)
                .setTitle(getString(R.string.delete))
                .setMessage(getString(R.string.are_you_sure_you_want_to_delete) + ' ' + VideoUtils.pluralize(selectedFiles.size(), getString(R.string.this_video), getString(R.string.these_videos)) + '?')
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DeleteConfirmDialog.this.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The progress dialog takes its own copy of the static list and resets its
                        // counters before this dialog is dismissed.
                        DeleteProgressDialog.newInstance(selectedFiles).show(activity.getSupportFragmentManager(), "FRAGMENT_DELETE_DIALOG");
                        DeleteConfirmDialog.this.dismiss();
                    }
                })
                .create();
    }
}
