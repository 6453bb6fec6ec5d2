/*
 * Validates the typed name when the rename dialog's Rename button is pressed. It builds the target
 * file next to the original, renames the file on disk, removes the old media-store row and asks
 * the media scanner to index the new path. ShowListener supplies the fragment, the parent folder
 * and the original base name. ScanCompletedListener and RefreshRunnable then carry the scan result
 * back into the app's lists on the main thread. Each failure shows a toast and leaves the dialog
 * open; only a successful rename dismisses it.
 */
package app.player.dialogs;

import android.media.MediaScannerConnection;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import app.util.VideoUtils;

import com.lorleto.motionplayer.App;
import com.lorleto.motionplayer.R;
import com.lorleto.motionplayer.activities.MainActivity;

import java.io.File;

public class ClickListener implements View.OnClickListener {

    public final ShowListener showListener;

    public ClickListener(ShowListener l) {
        showListener = l;
    }

    @Override
    public void onClick(View view) {

        // The file is checked again at click time, not only when the dialog was built, because the
        // dialog can stay open while the file changes.
        if (showListener.fragment.file != null && showListener.fragment.file.exists()) {
            // Surrounding whitespace is trimmed, so a name made only of spaces counts as empty.
            String newName = showListener.fragment.nameInput.getText().toString().trim();
            if (newName.isEmpty()) {
                Toast.makeText(App.instance, showListener.fragment.getString(R.string.file_name_cannot_be_empty), Toast.LENGTH_SHORT).show();

            } else {
                File destinationFile;
                // Folders take the name exactly as typed. Files get the original extension
                // appended again, so "clip.mp4" renamed to "holiday" becomes "holiday.mp4" in the
                // same parent folder.
                if (showListener.fragment.file.isDirectory()) {
                    destinationFile = new File(showListener.parentFile, newName);
                } else {
                    destinationFile = new File(showListener.parentFile, newName + "." + VideoUtils.getFileExtension(showListener.fragment.file.getAbsolutePath()));
                }

                // An existing target is refused rather than overwritten. This includes an
                // unchanged name, because the target is then the original file itself.
                if (!destinationFile.exists()) {
                    // The old path is kept for the media-store delete and for RefreshRunnable,
                    // which rewrites folder and video paths from it.
                    final String oldPath = showListener.fragment.file.getAbsolutePath();
                    String newPath = destinationFile.getAbsolutePath();

                    MainActivity activity = MainActivity.instance;
                    // The observer is removed before the rename; ScanCompletedListener restores it
                    // once scanning is done, a failed rename at once, and a failed scan call leaves it
                    // unregistered.
                    activity.getContentResolver().unregisterContentObserver(activity.mediaObserver);
                    // exists() is checked once more right before the move. renameTo reports
                    // failure by returning false rather than throwing, which leads to the else
                    // branch.
                    if (showListener.fragment.file.exists() && showListener.fragment.file.renameTo(destinationFile)) {
                        try {
                            // Deletes the stale row whose DATA column matches the old path. Any
                            // error is ignored so that a provider failure cannot block the success
                            // path.
                            showListener.fragment.context.getContentResolver().delete(
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    MediaStore.MediaColumns.DATA + "=?",
                                    new String[]{oldPath});
                        } catch (Exception ignored) {
                        }

                        try {
                            // The scan runs asynchronously, so the toast and dismiss below happen
                            // before it completes.
                            MediaScannerConnection.scanFile(showListener.fragment.context,
                                    new String[]{newPath}, null, new ScanCompletedListener(this, newPath, newName, oldPath)
                            );
                        } catch (Exception ignored) {
                        }

                        // The message names the original base name without its extension, together
                        // with the name as typed.
                        Toast.makeText(App.instance, showListener.fragment.getString(R.string.file_renamed_from) + " '" + showListener.baseName + "' " + showListener.fragment.getString(R.string.to) + " '" + newName + "'", Toast.LENGTH_SHORT).show();
                        showListener.fragment.dismiss();
                    } else {
                        activity.getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, activity.mediaObserver);
                        Toast.makeText(App.instance, showListener.fragment.getString(R.string.could_not_rename_file), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(App.instance, showListener.fragment.getString(R.string.filename_already_exists), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(App.instance, showListener.fragment.getString(R.string.file_does_not_exist), Toast.LENGTH_SHORT).show();
        }
    }
}
