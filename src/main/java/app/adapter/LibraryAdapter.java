/*
 * Shows the library as one list of folder rows and video rows, and handles selection, navigation
 * and per-folder actions. Selection lives in activity.selection, keyed by folder or video path;
 * each bind paints a row's background from it, and toggleSelection flips one entry and rebinds the
 * list. While anything is selected, a plain tap toggles instead of opening. Otherwise a folder tap
 * loads that folder through AppSettings, the folder's more icon opens an action menu, and a video
 * tap opens the shared video popup menu over the video rows only.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

import com.lorleto.motionplayer.R;
import com.lorleto.motionplayer.activities.MainActivity;

import app.video.store.AppSettings;
import app.model.FolderInfo;
import app.model.ListItem;
import app.model.VideoItem;
import app.util.VideoUtils;
import app.viewholder.VideoViewHolder;

import java.util.ArrayList;
import java.util.List;

public class LibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These shared settings supply the directory checked when the folder menu is built, and
     * loadFolder is called on them for folder taps.
     */
    public AppSettings settings = AppSettings.getInstance();

    /**
     * Each item carries type R.id.type_folder with folder set, or R.id.type_video with video set.
     * Binding reads only the field that matches the type.
     */
    public List<ListItem> items = new ArrayList<>();

    /**
     * One cross-fade factory is shared by every thumbnail load in this adapter.
     */
    public DrawableCrossFadeFactory crossFadeFactory = new DrawableCrossFadeFactory.Builder(300).setCrossFadeEnabled(true).build();

    public MainActivity activity;


    public LibraryAdapter(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final LayoutInflater inflater = LayoutInflater.from(activity);

        // Every type other than R.id.type_folder gets the video layout, so an unknown type still
        // produces a LibraryVideoHolder.
        if (viewType != R.id.type_folder) {
            final View view = inflater.inflate(R.layout.view_holder_video, parent, false);
            return new LibraryVideoHolder(view);
        } else {
            final View view = inflater.inflate(R.layout.view_holder_folder, parent, false);
            return new FolderHolder(view);
        }

    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

        String path = null;

        switch (viewHolder.getItemViewType()) {
            case R.id.type_folder:
                final FolderInfo folder = items.get(position).folder;
                final FolderHolder folderHolder = (FolderHolder) viewHolder;
                folderHolder.videoCountText.setText(String.valueOf(folder.count));
                folderHolder.titleText.setText(folder.name);
                folderHolder.pathText.setText(folder.path);
                path = folder.path;
                break;

            case R.id.type_video:
                final VideoItem video = items.get(position).video;
                final LibraryVideoHolder holder = (LibraryVideoHolder) viewHolder;

                // Thumbnail load with a cross-fade transition
                Glide.with(activity).asDrawable().load(video.path).centerCrop()
                        .transition(DrawableTransitionOptions.with(crossFadeFactory)).into(holder.thumbnailView);

                holder.durationText.setText(VideoUtils.formatDuration(video.duration));
                holder.titleText.setText(video.title);
                path = video.path;
                break;

            default:
                // Items of any other type are left unbound and keep the background from their
                // previous use.
                return;
        }

        updateSelectionColor(viewHolder, path);
    }


    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public final void updateSelectionColor(RecyclerView.ViewHolder viewHolder, String path) {
        // A path found in the selection gives light grey. Otherwise colour 0, which is fully
        // transparent, clears any grey left on a recycled row.
        final Object selected = activity.selection.get(path);
        final int color = selected != null ? ContextCompat.getColor(activity, R.color.colorLightGrey) : 0;
        viewHolder.itemView.setBackgroundColor(color);
    }

    /**
     * The folder path wins when both are set; if neither is set, null is used as the key.
     */
    public static void toggleSelection(final LibraryAdapter adapter, int position) {
        final ListItem item = adapter.items.get(position);
        String path = null;

        if (item.folder != null) {
            path = item.folder.path;
        } else if (item.video != null) {
            path = item.video.path;
        }

        // A present entry is removed and an absent one is added, so two calls on the same item
        // leave the selection as it was.
        if (adapter.activity.selection.get(path) != null) {
            adapter.activity.selection.remove(path);
        } else {
            adapter.activity.selection.put(path, item);
        }

        // The whole range is rebound, not just one row, so every row's background matches the
        // selection. The toolbar is then updated from the changed selection.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        adapter.activity.updateSelectionToolbar();
    }


    public class FolderHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public TextView videoCountText;

        public TextView titleText;

        public TextView pathText;

        public ImageView menuAnchor;


        public FolderHolder(View view) {
            super(view);

            menuAnchor = view.findViewById(R.id.view_holder_folder_image_view_more);
            videoCountText = view.findViewById(R.id.view_holder_folder_text_view_video_count);
            titleText = view.findViewById(R.id.view_holder_folder_text_view_title);
            pathText = view.findViewById(R.id.view_holder_folder_text_view_path);

            view.setId(R.id.view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);

            // The menu icon gets its own id so onClick can tell it apart from a tap on the row.
            menuAnchor.setId(R.id.view_holder_folder_image_view_more);
            menuAnchor.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            final FolderInfo folder = items.get(getAdapterPosition()).folder;

            switch (view.getId()) {

                case R.id.view:
                    // Once any item is selected, taps grow or shrink the selection instead of
                    // opening the folder.
                    if (activity.selection.size() > 0) {
                        toggleSelection(LibraryAdapter.this, getAdapterPosition());
                    } else {
                        settings.loadFolder(folder.path);
                    }
                    break;

                case R.id.view_holder_folder_image_view_more:
                    final PopupMenu popup = new PopupMenu(activity, menuAnchor);
                    final MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.popup_menu_folder, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The folder's videos are looked up when a menu item is picked. The
                            // selection is cleared before any action, even for an item id no case
                            // handles.
                            List<VideoItem> result = VideoUtils.getVideosInFolder(items.get(getAdapterPosition()).folder.path);
                            activity.clearSelection();

                            switch (item.getItemId()) {

                                case R.id.play:
                                    VideoUtils.playList(activity, result, 0);
                                    break;

                                case R.id.play_next:
                                    VideoUtils.playNext(activity, result);
                                    break;

                                case R.id.add_to_queue:
                                    VideoUtils.addToQueue(activity, result);
                                    break;

                                case R.id.rename:
                                    // Rename and hide use the folder captured when the icon was
                                    // tapped, while the video list above uses the item at the
                                    // current position.
                                    VideoUtils.showRenameDialog(activity, new ListItem(folder, null, R.id.type_folder));
                                    break;

                                case R.id.hide:
                                    VideoUtils.addHiddenFolder(activity, folder.path);
                                    break;

                                case R.id.delete:
                                    VideoUtils.confirmDelete(activity, result);
                                    break;

                            }

                            // Returning false reports the menu click as not handled; the chosen
                            // action has already run by then.
                            return false;
                        }

                    });

                    // At the root directory "/", rename and delete are hidden. settings.directory
                    // must not be null here, or equals throws.
                    if (settings.directory.equals("/")) {
                        final MenuItem rename = popup.getMenu().findItem(R.id.rename);
                        if (rename != null) {
                            rename.setVisible(false);
                        }

                        final MenuItem delete = popup.getMenu().findItem(R.id.delete);
                        if (delete != null) {
                            delete.setVisible(false);
                        }
                    }

                    popup.show();
                    break;
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning true consumes the long press, so it does not also count as a click.
            toggleSelection(LibraryAdapter.this, getAdapterPosition());
            return true;
        }
    }


    public class LibraryVideoHolder extends VideoViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public LibraryVideoHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (activity.selection.size() > 0) {
                toggleSelection(LibraryAdapter.this, getAdapterPosition());
            } else {
                // Only video items are collected, in list order, so their indices differ from
                // adapter positions.
                final List<VideoItem> videos = new ArrayList<>();

                for (int i = 0; i < LibraryAdapter.this.getItemCount(); i++) {
                    final ListItem item = items.get(i);

                    if (item.type == R.id.type_video) {
                        videos.add(item.video);
                    }
                }

                // Folders come before the videos, so the position is shifted by their count
                int folderCount = 0;
                // Example: items [folder, folder, video, video, video] and a tap at position 3
                // give folderCount 2 and index 1. That is the second video, which is the item at
                // position 3.
                for (final ListItem item : new ArrayList<>(items)) {
                    if (item.type == R.id.type_folder) {
                        folderCount++;
                    }
                }

                // R.id.activity_main is passed as the caller id, and no queue callback is given.
                VideoUtils.showPopupMenu(R.id.activity_main, activity, view, this, videos, getAdapterPosition() - folderCount, null);
            }

        }

        @Override
        public boolean onLongClick(View view) {
            toggleSelection(LibraryAdapter.this, getAdapterPosition());
            return true;
        }

    }

}
