/*
 * Shows the play queue as a scrolling list in an alert dialog with Clear and OK buttons. onCreate
 * builds a VideoAdapter with the queue fragment's id and observes two live sources. The first is
 * the video list from VideoListViewModel, which refills the adapter and closes the dialog once it
 * becomes empty. The second is the queue size in AppSettings, which only rebinds the existing
 * rows. The callback field must be assigned before onCreate, because it is handed to the adapter
 * there.
 */
package app.player.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.video.store.AppSettings;
import app.adapter.VideoAdapter;
import app.callback.QueueCallback;
import app.model.VideoItem;
import app.util.PermissionHelper;
import app.util.VideoUtils;
import app.viewmodel.VideoListViewModel;

import com.lorleto.motionplayer.App;
import com.lorleto.motionplayer.R;

import java.util.ArrayList;
import java.util.List;

public class QueueDialogFragment extends DialogFragment {
    
    public VideoAdapter adapter;
    public QueueCallback callback;
    public Context context;
    public AlertDialog dialog;
    public AppSettings settings = AppSettings.getInstance();
    public boolean attached;
    
    public int dragFromPosition = RecyclerView.NO_POSITION;
    public int dragToPosition = RecyclerView.NO_POSITION;
    public int swipePosition = RecyclerView.NO_POSITION;

    /**
     * Refers to the same LiveData as AppSettings' queueSize, so a queue change made anywhere
     * triggers the observer below.
     */
    public MutableLiveData<Integer> queueChanges = AppSettings.getInstance().queueSize;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!PermissionHelper.hasStoragePermission()) {
            // With dialog mode off, onCreateDialog is not called, so its use of the unset adapter
            // and context is avoided.
            setShowsDialog(false);
            dismiss();
            return;
        }

        context = getContext();
        // callback is read here, so assigning it after onCreate has no effect on this adapter.
        adapter = new VideoAdapter(R.id.fragment_queue, context, callback);

        VideoListViewModel model = new ViewModelProvider(this).get(VideoListViewModel.class);
        model.videos.observe(this, new Observer<List<VideoItem>>() {
            @Override
            public void onChanged(List<VideoItem> items) {
                adapter.setVideos(items);

                // An empty list closes the dialog. The null check skips the dismiss while
                // onCreateDialog has not yet built the dialog.
                if (items.size() > 0) {
                    adapter.notifyDataSetChanged();
                } else if (dialog != null) {
                    dismiss();
                }
            }
        });

        queueChanges.observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer size) {
                // Only rebinds the rows already present; the adapter's data is not replaced.
                adapter.notifyItemRangeChanged(0, adapter.getItemCount());
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        
        RecyclerView recyclerView = new RecyclerView(context, null);
        recyclerView.setHasFixedSize(true);
        // With no item animator, the full-range rebinds from the size observer redraw rows without
        // change animations.
        recyclerView.setItemAnimator(null);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // An offset of 0 places the current queue item at the top once the list is laid out.
        layoutManager.scrollToPositionWithOffset(VideoUtils.getQueuePosition(), 0);

        // No drag or swipe directions are enabled
        ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Returning false refuses any move; with both flag sets at zero, onSwiped is never
                // reached.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }
        });

        touchHelper.attachToRecyclerView(recyclerView);

        dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.queue))
                .setView(recyclerView)
                .setNegativeButton(getString(R.string.clear), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clear stores a fresh empty list as the queue and then closes. The toast
                        // uses the application context, so it does not depend on this dialog.
                        settings.setQueue(new ArrayList<VideoItem>());
                        Toast.makeText(App.instance, getString(R.string.queue_cleared), Toast.LENGTH_SHORT).show();
                        dismiss();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .create();
        return dialog;
    }
}
