/*
 * Deletes a list of videos on a fixed-size thread pool and shows a horizontal progress bar that
 * advances as each task reports back. newInstance resets the shared counters and builds a new
 * executor. onStart queues one MediaDeleteTask per video the first time it runs, and each task
 * reports through progressCallback, which raises completedCount and closes the dialog once that
 * reaches totalCount. The Stop button shuts the executor down and lowers totalCount to the tasks
 * already done or running. The pool, the counters and the dialog are static and shared by every
 * instance, while the started and stopping flags survive recreation through the saved state.
 */
package app.player.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.lorleto.motionplayer.App;
import com.lorleto.motionplayer.R;

import app.callback.DeleteCallback;
import app.model.VideoItem;
import app.task.MediaDeleteTask;
import app.util.VideoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DeleteProgressDialog extends DialogFragment {

    /**
     * A main-looper handler, so progressCallback can post the dismiss onto the UI thread from
     * whatever thread it is called on.
     */
    public static Handler handler = new Handler(Looper.getMainLooper());
    public static List<VideoItem> files = new ArrayList<>();
    public static ProgressDialog progressDialog;
    public static ThreadPoolExecutor executor;
    /**
     * completedCount and totalCount are read and written under the DeleteProgressDialog.class
     * lock, which is the same lock the static synchronized getCompletedCount takes.
     */
    public static int completedCount;
    public static int totalCount;

    /**
     * started stops onStart from queuing the tasks a second time when the fragment is restarted or
     * recreated.
     */
    public boolean started;
    public boolean stopping;

    public Context context;

    public static DeleteProgressDialog newInstance(List<VideoItem> selectedFiles) {
        DeleteProgressDialog.files = new ArrayList<>(selectedFiles);

        synchronized (DeleteProgressDialog.class) {
            DeleteProgressDialog.completedCount = 0;
        }

        synchronized (DeleteProgressDialog.class) {
            DeleteProgressDialog.totalCount = selectedFiles.size();
        }

        int size = VideoUtils.getThreadPoolSize();

        // Core and maximum size are equal and the queue is unbounded, so extra tasks wait in line;
        // for example, 5 files with a pool size of 2 run 2 at once and queue 3.
        DeleteProgressDialog.executor = new ThreadPoolExecutor(size, size, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());

        return new DeleteProgressDialog();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!this.started) {
            this.started = true;

            for (VideoItem video : DeleteProgressDialog.files) {
                // Each task gets the executor, the application instance, its video and the shared
                // progress callback.
                DeleteProgressDialog.executor.execute(new MediaDeleteTask(DeleteProgressDialog.executor, App.instance, video, DeleteProgressDialog.progressCallback));
            }
        }

        // The dialog object is rebuilt in onCreateDialog after recreation, so the maximum and the
        // current progress are reapplied here from the static state.
        DeleteProgressDialog.progressDialog.setMax(DeleteProgressDialog.files.size());
        DeleteProgressDialog.progressDialog.setProgress(DeleteProgressDialog.getCompletedCount());

        // getButton only returns the button once the dialog is shown, which the DialogFragment has
        // done by onStart.
        DeleteProgressDialog.progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeleteProgressDialog.this.stopping = true;
                DeleteProgressDialog.progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                DeleteProgressDialog.progressDialog.setMessage(getString(R.string.stopping));
                // After shutdown the executor accepts no new tasks.
                DeleteProgressDialog.executor.shutdown();

                // Both counts come from the executor and are approximate; for example, with 10
                // files, 3 finished and 2 running, totalCount becomes 5 and the dialog closes at
                // the fifth report.
                int completedCount = (int)DeleteProgressDialog.executor.getCompletedTaskCount();
                int taskCount = completedCount + DeleteProgressDialog.executor.getActiveCount();

                synchronized (DeleteProgressDialog.class) {
                    DeleteProgressDialog.totalCount = taskCount;
                }
            }
        });

        // Keeps Stop disabled after a recreation that happened while stopping.
        if (this.stopping) {
            DeleteProgressDialog.progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    /**
     * Told by MediaDeleteTask each time one deletion ends.
     */
    public interface DeleteResultListener extends DeleteCallback {
        void onDeleteResult();
    }

    // Progress callback that gets notified every time a task finishes.
    public static DeleteResultListener progressCallback = new DeleteResultListener() {
        @Override
        public synchronized void onDeleteResult() {
            // Synchronized, so two tasks finishing at once both count.
            int completedCount = DeleteProgressDialog.getCompletedCount() + 1;

            synchronized (DeleteProgressDialog.class) {
                DeleteProgressDialog.completedCount = completedCount;
            }

            // Any exception from updating the bar is swallowed, so a failure there never skips the
            // completion check below.
            try {
                DeleteProgressDialog.progressDialog.setProgress(DeleteProgressDialog.getCompletedCount());
            } catch (Exception ignored) {

            }

            int finishedCount = DeleteProgressDialog.getCompletedCount();
            int total;

            synchronized (DeleteProgressDialog.class) {
                total = DeleteProgressDialog.totalCount;
            }

            // Uses >= because Stop may lower totalCount to or below the count already reached.
            if (finishedCount >= total) {
                // Calling shutdown on an executor that is already shut down has no further effect,
                // so this is harmless after Stop.
                DeleteProgressDialog.executor.shutdown();
                // The dismiss is posted to the main looper because the dialog must be touched on
                // the UI thread.
                DeleteProgressDialog.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            DeleteProgressDialog.progressDialog.dismiss();
                        } catch (Exception ignored) {

                        }
                    }
                });
            }
        }
    };

    public static synchronized int getCompletedCount() {
        return DeleteProgressDialog.completedCount;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = this.getContext();

        // Restoring the flags keeps a recreated fragment from queuing the deletions again and
        // keeps the stopping state.
        if (savedInstanceState != null) {
            this.started = savedInstanceState.getBoolean("KEY_STARTED");
            this.stopping = savedInstanceState.getBoolean("KEY_STOPPING");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("KEY_STARTED", this.started);
        outState.putBoolean("KEY_STOPPING", this.stopping);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A new ProgressDialog is made each time and replaces the static reference that the
        // callbacks use.
        DeleteProgressDialog.progressDialog = new ProgressDialog(this.context);
        DeleteProgressDialog.progressDialog.setTitle(getString(R.string.deleting_videos));
        // Neither back nor an outside touch closes it; only completion closes it, through
        // progressCallback.
        DeleteProgressDialog.progressDialog.setCancelable(false);
        DeleteProgressDialog.progressDialog.setCanceledOnTouchOutside(false);
        DeleteProgressDialog.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The message follows the stopping flag, so a recreated dialog still shows that it is
        // stopping.
        DeleteProgressDialog.progressDialog.setMessage(this.stopping ? getString(R.string.stopping) : getString(R.string.in_progress));
        // The listener is left null here and set in onStart, so that a click does not close the dialog
        // on its own.
        DeleteProgressDialog.progressDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.stop), (DialogInterface.OnClickListener)null);

        return DeleteProgressDialog.progressDialog;
    }
}
