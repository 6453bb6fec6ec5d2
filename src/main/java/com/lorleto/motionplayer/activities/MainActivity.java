/*
 * Drives the library list from AppSettings: the folders LiveData feeds the adapter through a diff,
 * and the toolbar switches between directory and selection modes. Back leaves overlays, then the
 * selection, then folders. A MediaStore content observer is registered in onCreate and removed in
 * onDestroy. Menu actions first turn the selection into videos and folder paths, clear it, then
 * pass the lists to VideoUtils. The queue loads here only when the storage permission is already
 * held.
 */
package com.lorleto.motionplayer.activities;

import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorleto.motionplayer.R;

import app.adapter.LibraryAdapter;
import app.model.ListItem;
import app.model.StorageVolume;
import app.model.VideoItem;
import app.player.dialogs.SearchFragment;
import app.player.dialogs.SettingsFragment;
import app.ui.diff.FileDiffCallback;
import app.util.PermissionHelper;
import app.util.VideoUtils;
import app.video.store.AppSettings;
import app.video.store.VideoObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The library: folders and videos of the current directory. Search and settings open over it in
 * the fragment container and leave again with back.
 */
public class MainActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    /**
     * Set in onCreate; being static, it stays on the last created activity until another replaces
     * it.
     */
    public static MainActivity instance;

    public AppSettings settings = AppSettings.getInstance();
    /**
     * Kept so onDestroy can unregister this same observer.
     */
    public VideoObserver mediaObserver;
    /**
     * Selected items by path, in the order they were selected.
     */
    public Map<String, ListItem> selection = new LinkedHashMap<>();

    public Toolbar toolbar;
    public TextView warningView;
    public View fragmentContainer;
    public LibraryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_activity_main);
        toolbar.setOnMenuItemClickListener(this);

        warningView = findViewById(R.id.text_view_warning);
        fragmentContainer = findViewById(R.id.activity_main_fragment_container);

        adapter = new LibraryAdapter(this);
        RecyclerView recyclerView = findViewById(R.id.activity_main_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // With this activity as owner, LiveData stops updates once the activity is destroyed.
        settings.folders.observe(this, new Observer<List<ListItem>>() {
            @Override
            public void onChanged(List<ListItem> items) {
                // The same list posted again was changed in place (a rename), which a diff cannot see.
                if (items == adapter.items) adapter.notifyDataSetChanged();
                // Compares the old adapter items with the new list by FileDiffCallback's rules;
                // for the same list object it finds nothing, which the call above covers.
                DiffUtil.DiffResult result = DiffUtil.calculateDiff(new FileDiffCallback(adapter.items, items));
                // Items are swapped before dispatching, because the notify calls make the adapter
                // read the new list.
                adapter.items = items;
                result.dispatchUpdatesTo(adapter);

                VideoUtils.updateEmptyView(MainActivity.this, items.size(), warningView, null);
                // The title shows settings.directory when nothing is selected, so it is refreshed
                // with each new listing.
                updateSelectionToolbar();
            }
        });

        // The container is shown only while search or settings is open over the list.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> updateFragmentContainer());
        // The listener fires only on later changes, so the container and toolbar are set once here
        // for the starting state.
        updateFragmentContainer();
        updateSelectionToolbar();

        // A Handler made here uses the main thread's looper, so the observer's callbacks run on
        // the main thread.
        mediaObserver = new VideoObserver(new Handler());
        // With notifyForDescendants true, changes to a single video's URI under the collection
        // also reach the observer.
        getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);

        VideoUtils.updatePermissionView(this, warningView);
        // Without permission the queue isn't loaded here; the request's outcome goes through
        // onRequestPermissionsResult to VideoUtils.
        if (PermissionHelper.hasStoragePermission()) {
            settings.loadQueue();
        } else {
            PermissionHelper.requestStoragePermission(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before the activity ends, so the resolver stops calling into its observer.
        getContentResolver().unregisterContentObserver(mediaObserver);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        VideoUtils.onPermissionResult(requestCode, grantResults);
    }

    /**
     * Called by LoadQueueTask once the videos are loaded.
     */
    public void onVideosLoaded() {
        // Uses the adapter's count, the list already on screen, not a fresh listing.
        VideoUtils.updateEmptyView(this, adapter.getItemCount(), warningView, null);
    }

    public void updateFragmentContainer() {
        // Any back-stack entry means search or settings is showing; after the last pop the count
        // is 0 and the container is hidden.
        boolean open = getSupportFragmentManager().getBackStackEntryCount() > 0;
        fragmentContainer.setVisibility(open ? View.VISIBLE : View.GONE);
    }

    /**
     * Uses add rather than replace, so the list stays underneath; the back-stack entry lets back
     * pop the fragment and the listener hide the container again.
     */
    public void showFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.activity_main_fragment_container, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /**
     * With a selection the toolbar shows its count and the actions for it, otherwise the directory
     * and the search and settings items.
     */
    public void updateSelectionToolbar() {
        boolean selecting = selection.size() > 0;

        toolbar.getMenu().setGroupVisible(R.id.menu_activity_main_group_main, !selecting);
        toolbar.getMenu().setGroupVisible(R.id.menu_activity_main_group_selection, selecting);

        if (selecting) {
            // E.g. three selected items give "3", a space and the selected string.
            toolbar.setTitle(selection.size() + " " + getString(R.string.selected));
        } else {
            toolbar.setTitle(settings.directory);
        }
    }

    public void clearSelection() {
        // notifyDataSetChanged redraws every row, so none still shows as selected.
        selection.clear();
        adapter.notifyDataSetChanged();
        updateSelectionToolbar();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Search and settings return before the selection is read, leaving it untouched.
        switch (item.getItemId()) {
            case R.id.search:
                showFragment(new SearchFragment(), "FRAGMENT_SEARCH");
                return true;
            case R.id.settings:
                showFragment(new SettingsFragment(), "FRAGMENT_SETTINGS");
                return true;
        }

        // Selected folders stand for all the videos under them.
        List<VideoItem> videos = new ArrayList<>();
        List<String> folders = new ArrayList<>();
        // Goes through the items in the order they were selected; items of any other type add
        // nothing.
        for (ListItem listItem : selection.values()) {
            if (listItem.type == R.id.type_folder) {
                videos.addAll(VideoUtils.getVideosInFolder(listItem.folder.path));
                // Folder paths are collected only for hide; play, queue and delete use the
                // expanded videos.
                folders.add(listItem.folder.path);
            } else if (listItem.type == R.id.type_video) {
                videos.add(listItem.video);
            }
        }
        // The lists are already built, so clearing now leaves them intact; the selection is also
        // cleared for any other item id.
        clearSelection();

        switch (item.getItemId()) {
            case R.id.play:
                VideoUtils.playList(this, videos, 0);
                break;
            case R.id.add_to_queue:
                VideoUtils.addToQueue(this, videos);
                break;
            case R.id.hide:
                // Selected videos are ignored here; only folders are hidden.
                VideoUtils.addHiddenFolders(this, folders);
                break;
            case R.id.delete:
                VideoUtils.confirmDelete(this, videos);
                break;
        }
        return true;
    }

    /**
     * Back closes search or settings first, then leaves the selection, then goes up one folder
     * (from a storage volume's root to "/"); only at "/" it leaves the app.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else if (selection.size() > 0) {
            clearSelection();
        } else if (!settings.directory.equals("/")) {
            // E.g. /storage/emulated/0/Movies gives /storage/emulated/0.
            String parent = new File(settings.directory).getParent();
            for (StorageVolume volume : VideoUtils.getStorageVolumes(this)) {
                // Back from a volume's root goes to / instead of that root's parent in the file
                // system.
                if (volume.path.equals(settings.directory)) {
                    parent = "/";
                }
            }
            settings.loadFolder(parent);
        } else {
            super.onBackPressed();
        }
    }
}
