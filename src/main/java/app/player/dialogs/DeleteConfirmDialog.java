package app.player.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lorleto.motionplayer.R;

import app.model.VideoItem;
import app.util.PermissionHelper;
import app.util.VideoUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for confirmation, then hands the selected videos to DeleteProgressDialog.
 */
public class DeleteConfirmDialog extends b.m.d.c_2 {

    /**
     * The selection is static, so it is shared by every instance and outlives recreation of this
     * dialog; a later call to newInstance replaces it.
     */
    public static List<VideoItem> selectedFiles = new ArrayList<>();

    public b.m.d.e activity;

    public static DeleteConfirmDialog newInstance(List<VideoItem> selectedFiles) {
        // The list is copied so later changes to the caller's selection do not change what gets
        // deleted.
        DeleteConfirmDialog.selectedFiles = new ArrayList<>(selectedFiles);

        return new DeleteConfirmDialog();
    }

    @Override
    public void L(Bundle savedInstanceState) {
        super.L(savedInstanceState);

        // Without storage permission the dialog closes right away.
        if (!PermissionHelper.hasStoragePermission()) {
            this.w0(false, false);
        }

        this.activity = this.i();
    }

    @Override
    public Dialog x0(Bundle savedInstanceState) {
        return new AlertDialog.Builder(this.activity)
                .setTitle(x(R.string.delete))
                .setMessage(x(R.string.are_you_sure_you_want_to_delete) + ' ' + VideoUtils.pluralize(selectedFiles.size(), x(R.string.this_video), x(R.string.these_videos)) + '?')
                .setNegativeButton(x(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DeleteConfirmDialog.this.w0(false, false);
                    }
                })
                .setPositiveButton(x(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The progress dialog is shown before this one closes, and it receives the
                        // same static selection.
                        DeleteProgressDialog.newInstance(selectedFiles).z0(activity.n(), "FRAGMENT_DELETE_DIALOG");
                        DeleteConfirmDialog.this.w0(false, false);
                    }
                })
                .create();
    }
}
