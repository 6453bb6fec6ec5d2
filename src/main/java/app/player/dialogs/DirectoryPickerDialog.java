/*
 * Lets the user browse the file system in a list, starting from a root view of the storage
 * volumes. Depending on pickerTag, it lists caption files or lets the user choose a folder to
 * hide. loadDirectory refills the view model's list for a path, sorts it by name and hands it to
 * the adapter, and the neutral button walks up one level. In hidden-folder mode the positive
 * button sends the current directory to the target fragment through onActivityResult.
 * currentDirectory and pickerTag are saved across recreation and the list lives in a
 * CaptionViewModel, so pickerTag must be set before the dialog is shown.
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
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorleto.motionplayer.R;

import app.model.StorageVolume;
import app.adapter.DirectoryAdapter;
import app.util.PermissionHelper;
import app.util.StorageVolumeNameComparator;
import app.util.VideoUtils;
import app.viewmodel.CaptionViewModel;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class DirectoryPickerDialog extends DialogFragment {

    /**
     * "/" marks the storage volume list, not the contents of the real root directory.
     */
    public String currentDirectory = "/";
    public CaptionViewModel viewModel;
    public DirectoryAdapter adapter;
    public Fragment targetFragment;
    public AlertDialog dialog;
    public Context context;
    public TextView pathView;
    /**
     * Holds R.id.fragment_captions or R.id.fragment_hidden_folders; with any other value
     * loadDirectory adds no files and only the neutral button is set.
     */
    public int pickerTag;

    /**
     * Clears the list and then fills it; a path that is missing, not a directory or unreadable
     * falls back to "/", which never recurses, so the fallback goes only one level deep.
     */
    public void loadDirectory(String path) {
        viewModel.captions.clear();

        if (path.equals("/")) {
            this.pathView.setText("/");
            this.currentDirectory = "/";

            // At "/" the entries are the storage volumes from VideoUtils.getStorageVolumes rather
            // than files.
            List<StorageVolume> storageVolumes = VideoUtils.getStorageVolumes(context);

            viewModel.captions.addAll(storageVolumes);
        } else {
            File pathFile = new File(path);

            if (!pathFile.exists() || !pathFile.isDirectory() || !pathFile.canRead()) {
                this.loadDirectory("/");
            } else {
                this.pathView.setText(pathFile.getAbsolutePath());
                // The absolute path is stored, so a relative path given here is kept in absolute
                // form.
                this.currentDirectory = pathFile.getAbsolutePath();

                // listFiles returns null on an I/O error, and the list then stays empty.
                File[] dirFiles = pathFile.listFiles();

                if (dirFiles != null) {
                    for (File file : dirFiles) {
                        if (file != null && file.exists()) {
                            if (this.pickerTag == R.id.fragment_captions) {
                                // Add directories and all subtitles.
                                if(file.isDirectory() || VideoUtils.getFileExtension(file.getAbsolutePath()).equals("srt")) {
                                    // StorageVolume is reused as a holder for a file's name and
                                    // path.
                                    viewModel.captions.add(new StorageVolume(file.getName(), file.getAbsolutePath()));
                                }
                            } else if (this.pickerTag == R.id.fragment_hidden_folders) {
                                // Add only directories.
                                if (file.isDirectory()) {
                                    viewModel.captions.add(new StorageVolume(file.getName(), file.getAbsolutePath()));
                                }
                            }
                        }
                    }
                }
            }
        }

        // Both branches end here, so volumes and directory entries alike are sorted with
        // StorageVolumeNameComparator.
        Collections.sort(viewModel.captions, new StorageVolumeNameComparator());

        this.adapter.setItems(viewModel.captions);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!PermissionHelper.hasStoragePermission()) {
            // setShowsDialog(false) stops a dialog from being built, which leaves this.dialog null
            // for onStart's check, and the return skips the rest of setup.
            this.setShowsDialog(false);
            this.dismiss();
            return;
        }

        this.context = this.getContext();
        // The caller sets the target with setTargetFragment; if there is none, the Add button
        // sends nothing.
        this.targetFragment = this.getTargetFragment();

        if (savedInstanceState != null) {
            this.currentDirectory = savedInstanceState.getString("KEY_CURRENT_DIRECTORY");
            this.pickerTag = savedInstanceState.getInt("KEY_TAG");
        }

        // The view model is scoped to this fragment, so the captions list outlives configuration
        // changes; loadDirectory needs it created first.
        viewModel = new ViewModelProvider(this).get(CaptionViewModel.class);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The context must be an Activity for this cast to succeed.
        LayoutInflater inflater = ((Activity)this.context).getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_directories, null);

        this.pathView = view.findViewById(R.id.fragment_directories_text_view);
        this.adapter = new DirectoryAdapter(this);

        // A fresh start lists "/", while a restore reuses the saved directory and the view model's
        // list without reading the disk again.
        if (savedInstanceState == null) {
            this.loadDirectory("/");
        } else {
            this.pathView.setText(this.currentDirectory);
            this.adapter.setItems(viewModel.captions);
        }

        RecyclerView recyclerView = view.findViewById(R.id.fragment_directories_recycler_view);

        recyclerView.setAdapter(this.adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.context));

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context)
                .setTitle(getString(R.string.directories))
                .setView(view)
                .setNeutralButton(getString(R.string.folder_up), null);

        // Caption mode has only a Cancel button in the positive slot; hidden-folder mode adds
        // Cancel as negative and Add as positive, whose listener onStart sets so the dialog stays
        // open.
        if (this.pickerTag == R.id.fragment_captions) {
            builder.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    DirectoryPickerDialog.this.dismiss();
                }
            });
        } else if (this.pickerTag == R.id.fragment_hidden_folders) {
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    DirectoryPickerDialog.this.dismiss();
                }
            });
            builder.setPositiveButton(getString(R.string.add), null);
        }

        this.dialog = builder.create();

        return this.dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Closed in onCreate without permission, it has no dialog to set up.
        if (this.dialog == null) {
            return;
        }

        this.dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Up does nothing at the volume list.
                if (DirectoryPickerDialog.this.currentDirectory.equals("/")) {
                    return;
                }

                File file = new File(DirectoryPickerDialog.this.currentDirectory);
                File parentFile = file.getParentFile();

                // These cases go back to the volume list: the current directory is gone, it is the
                // primary storage root, or the parent is missing, invalid or "/storage"; for
                // example, "/storage/emulated/0/Movies" goes up to "/storage/emulated/0" and from
                // there to "/".
                if (!file.exists()
                        || DirectoryPickerDialog.this.currentDirectory.equals("/storage/emulated/0")
                        || parentFile == null
                        || !parentFile.exists()
                        || !parentFile.isDirectory()
                        || parentFile.getAbsolutePath().equals("/storage")) {
                    DirectoryPickerDialog.this.loadDirectory("/");
                } else {
                    DirectoryPickerDialog.this.loadDirectory(parentFile.getAbsolutePath());
                }
            }
        });

        if (this.pickerTag == R.id.fragment_hidden_folders) {
            this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent returnIntent = new Intent();

                    // HiddenFoldersFragment.onActivityResult reads the folder under this key.
                    returnIntent.putExtra("KEY_VIDEO_PATH", DirectoryPickerDialog.this.currentDirectory);

                    // The volume list at "/" is no folder to hide.
                    if (DirectoryPickerDialog.this.targetFragment != null && !DirectoryPickerDialog.this.currentDirectory.equals("/")) {
                        // The result goes to the target fragment with getTargetRequestCode(), and the
                        // dialog stays open.
                        DirectoryPickerDialog.this.targetFragment.onActivityResult(DirectoryPickerDialog.this.getTargetRequestCode(), Activity.RESULT_OK, returnIntent);
                    }
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("KEY_CURRENT_DIRECTORY", this.currentDirectory);
        outState.putInt("KEY_TAG", this.pickerTag);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        VideoUtils.onPermissionResult(requestCode, grantResults);
    }
}
