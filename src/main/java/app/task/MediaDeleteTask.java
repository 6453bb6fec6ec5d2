/*
 * Deletes one video on a worker thread by removing the file, then its MediaStore row matched by
 * path, and then asking the media scanner to rescan that path. Completion goes through the
 * callback's onDeleteResult, either from onScanCompleted or when starting the scan throws. The
 * callback must implement DeleteProgressDialog.DeleteResultListener, or the cast throws. If the
 * executor is already shut down, run returns before deleting anything and reports nothing.
 */
package app.task;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import app.callback.DeleteCallback;
import app.player.dialogs.DeleteProgressDialog;
import app.model.VideoItem;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ThreadPoolExecutor;

public class MediaDeleteTask extends Thread implements MediaScannerConnection.OnScanCompletedListener {

    /**
     * Held weakly so a pending task does not keep the context alive; get() may return null once it
     * is collected.
     */
    public WeakReference<Context> contextRef;
    public VideoItem video;
    public DeleteCallback callback;
    public ThreadPoolExecutor executor;

    @Override
    public void run() {
        // No Runnable target is given to Thread by this constructor, so this call does nothing.
        super.run();
        if (executor.isShutdown()) return;

        // The result of delete is not checked, so a failed file deletion still goes on to the
        // media store and scan steps.
        File videoFile = new File(video.path);
        if (videoFile.exists())
            videoFile.delete();

        // delete from media store
        try {
            // Any error here, including a cleared context reference, is swallowed so the rescan
            // still runs.
            contextRef.get().getContentResolver().delete(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Video.Media.DATA + "=?", new String[] {video.path});
        } catch (Exception ignored) {}

        try {
            // This task is the scan listener, so a started scan ends in onScanCompleted; if
            // starting it throws, the catch reports the result directly, so onDeleteResult is
            // reached on both paths.
            MediaScannerConnection.scanFile(contextRef.get(), new String[] {video.path},
                    null, this);
        } catch (Exception ignored) {
            ((DeleteProgressDialog.DeleteResultListener)callback).onDeleteResult();
        }
    }

    public MediaDeleteTask(ThreadPoolExecutor executor, Context context, VideoItem video, DeleteCallback callback) {
        this.executor = executor;
        this.contextRef = new WeakReference<>(context);
        this.video = video;
        this.callback = callback;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        ((DeleteProgressDialog.DeleteResultListener)callback).onDeleteResult();
    }

}
