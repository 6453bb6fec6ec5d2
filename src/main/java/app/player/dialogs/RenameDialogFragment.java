/*
 * Builds the rename dialog for the item held in the static selectedItem, which is either a folder
 * or a video. The text field starts with the file name minus its extension, or with the text kept
 * across recreation; onSaveInstanceState stores that text under one key. The Rename button gets no
 * listener at creation. ShowListener attaches ClickListener once the dialog is shown, so the
 * dialog can stay open when validation fails.
 */
package app.player.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import app.video.store.AppSettings;
import app.video.store.VideoTasks;
import app.model.ListItem;
import app.util.PermissionHelper;
import app.util.VideoUtils;

import com.lorleto.motionplayer.R;

import java.io.File;

public class RenameDialogFragment extends DialogFragment {


    public String savedName = "";
    public Context context;
    public static ListItem selectedItem;
    public File file = null;

    public AppSettings settings = AppSettings.getInstance();
    public EditText nameInput;
    public VideoTasks videoStore;


    /**
     * Makes sure a shared VideoTasks exists, so RefreshRunnable can reach its database through
     * videoStore.
     */
    public RenameDialogFragment() {
        if (VideoTasks.instance == null) {
            VideoTasks.instance = new VideoTasks();
        }
        videoStore = VideoTasks.instance;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dismisses when permission is missing or no item was selected, so selectedItem must be
        // set before the dialog is shown.
        if (!PermissionHelper.hasStoragePermission() || selectedItem == null) {
            dismiss();
            return;
        }

        context = getContext();
        if (savedInstanceState != null) {
            // The saved text is used only when onCreateDialog also receives a saved state.
            savedName = savedInstanceState.getString("KEY_EDIT_TEXT_STRING");
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The file comes from the folder path or the video path, depending on the item's type.
        int type = selectedItem.type;
        if (type == R.id.type_folder) {
            file = new File(selectedItem.folder.path);

        } else if (type == R.id.type_video) {
            file = new File(selectedItem.video.path);
        }

        File parentFile = file.getParentFile();
        // The base name is both the initial text and the old name shown in ClickListener's success
        // toast.
        final String baseName = VideoUtils.stripExtension(file.getName());
        nameInput = new EditText(context);
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        if (savedInstanceState == null) {
            nameInput.setText(baseName);
        } else {
            nameInput.setText(savedName);
        }

        AlertDialog mDialog = new AlertDialog.Builder(context)
                .setTitle(getString(R.string.rename))
                .setView(nameInput)
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.rename), null)
                .create();
        mDialog.setOnShowListener(new ShowListener(this, mDialog, parentFile, baseName));
        return mDialog;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // nameInput is set in onCreateDialog, and its current text is what savedName restores
        // later.
        outState.putString("KEY_EDIT_TEXT_STRING", nameInput.getText().toString());
    }

}
