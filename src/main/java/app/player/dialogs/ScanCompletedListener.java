/*
 * Receives the media scanner's result for a renamed file, carrying the new path, new name and old
 * path from ClickListener. The callback can arrive off the main thread, so the state update is
 * posted to the main looper as a RefreshRunnable. It also registers the main activity's video
 * content observer again, ending the pause that ClickListener started before the rename.
 */
package app.player.dialogs;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.lorleto.motionplayer.activities.MainActivity;

public class ScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {
    public final String newPath;
    public final String newName;
    public final String oldPath;
    public final ClickListener clickListener;

    public ScanCompletedListener(final ClickListener listener, final String newPath, final String newName, final String oldPath) {
        this.clickListener = listener;
        this.newPath = newPath;
        this.newName = newName;
        this.oldPath = oldPath;
    }

    @Override
    public void onScanCompleted(final String path, final Uri uri) {
        new Handler(Looper.getMainLooper()).post(new RefreshRunnable(this));

        MainActivity activity = MainActivity.instance;
        activity.getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, activity.mediaObserver);
    }

}
