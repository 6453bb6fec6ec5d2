/*
 * Static helpers for a video library and its playback queue, most of them working on the shared
 * AppSettings store and default preferences held in static fields. Queue operations change the
 * list inside store.queueLive in place and then hand it back through setQueue, and playback starts
 * by opening PlayerActivity together with setting the queue index. Hidden folders filter both the
 * MediaStore query in loadVideos and the roots in getStorageVolumes, and adding one triggers
 * store.loadQueue. Menu, rename, share and delete actions resolve a VideoItem to its file path,
 * show dialogs on the given activity and report failures by toast.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.video.store.AppSettings;
import app.callback.QueueCallback;
import app.player.dialogs.DeleteConfirmDialog;
import app.player.dialogs.InfoDialogFragment;
import app.player.dialogs.RenameDialogFragment;
import app.viewholder.VideoViewHolder;
import app.model.ListItem;
import app.model.StorageVolume;
import app.model.VideoItem;

import com.lorleto.motionplayer.App;
import com.lorleto.motionplayer.R;
import com.lorleto.motionplayer.activities.PlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class VideoUtils {

    /**
     * Built when the class first loads, so App.instance must already exist by then;
     * getHiddenFolders reads its hidden-folder entry.
     */
    public static SharedPreferences preferences = PreferenceManager
            .getDefaultSharedPreferences(App.instance);
    /**
     * Every method dereferences getValue() of queueLive, hiddenFolders and allVideos without a
     * null check, while queueIndexLive is checked in getQueuePosition.
     */
    public static AppSettings store = AppSettings.getInstance();

    /**
     * Parses the stored text as a JSON array of strings, the shape hiddenFoldersToJson writes. Any
     * exception is swallowed and the folders read so far are returned, so text that is not a JSON
     * array yields an empty list.
     */
    public static List<String> getHiddenFolders() {
        List<String> hiddenFolders = new ArrayList<>();

        try {
            final String json = preferences
                    .getString("SHARED_PREFERENCE_HIDDEN_FOLDERS", "");
            final JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++)
                hiddenFolders.add(jsonArray.getString(i));
        } catch (Exception ignored) {}

        return hiddenFolders;
    }

    public static void openPlayer(Context context) {
        context.startActivity(new Intent(context, PlayerActivity.class));
    }

    /**
     * Empty means a size below 1; throws if queueLive holds no list.
     */
    public static boolean isQueueEmpty() {
        return store.queueLive.getValue().size() < 1;
    }

    /**
     * -1 stands for an index never set; playNext adds 1 to it, so with an unset index new videos
     * go to the front.
     */
    public static int getQueuePosition() {
        return (store.queueIndexLive.getValue() != null)
                ? store.queueIndexLive.getValue() : -1;
    }

    /**
     * Compares against size - 1, so with an empty queue and an unset index both sides are -1 and
     * this returns true.
     */
    public static boolean isLastInQueue() {
        return getQueuePosition() == store.queueLive.getValue().size() - 1;
    }

    /**
     * With 3 queued items, 0 to 2 pass and -1 or 3 fail, which keeps playFromQueue from setting an
     * out-of-range index.
     */
    public static boolean isValidQueueIndex(int index) {
        return index >= 0 && index < store.queueLive.getValue().size();
    }

    /**
     * Iterates a copy and keeps only positive ids, so items without a MediaStore id (0 by default,
     * or -1 from getVideoIdByPath) are dropped: ids 5, 0, 7 give "[5,7]".
     */
    public static String videoIdsToJson(List<VideoItem> videos) {
        videos = new ArrayList<>(videos);
        JSONArray jsonArray = new JSONArray();

        for (VideoItem v : videos) {
            if (v.id > 0)
                jsonArray.put(v.id);
        }

        return jsonArray.toString();
    }

    /**
     * The empty check must run before addAll, since afterwards the queue is no longer empty; only
     * a first fill starts playback at index 0, and later additions just extend the list. If the
     * queue and videos are both empty, playFromQueue rejects index 0 and nothing plays.
     */
    public static void addToQueue(Context context, List<VideoItem> videos) {
        boolean isFirst = VideoUtils.isQueueEmpty();
        store.queueLive.getValue().addAll(videos);
        // addAll changed the list object in place; it is handed back through setQueue so the store
        // saves the new contents.
        store.setQueue(store.queueLive.getValue());
        if (isFirst) playFromQueue(context, 0);
    }

    /**
     * Does nothing, not even a toast, when the path is already hidden; otherwise it saves the list
     * and then calls store.loadQueue before confirming.
     */
    public static void addHiddenFolder(Context context, String path) {
        if (!store.hiddenFolders.getValue().contains(path)) {
            store.hiddenFolders.getValue().add(path);
            store.setHiddenFolders(store.hiddenFolders.getValue());
            store.loadQueue();
            Toast.makeText(App.instance, context.getString(R.string.path) +
                    " '" + path + "' " + context.getString(R.string.added_to_hidden_folders),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds only paths not yet hidden but always saves, reloads and toasts; the toast counts every
     * given path, so 3 paths of which 1 was already hidden still report 3 folders.
     */
    public static void addHiddenFolders(Context context, List<String> paths) {
        paths = new ArrayList<>(paths);
        for (String p : paths) {
            if (!store.hiddenFolders.getValue().contains(p))
                store.hiddenFolders.getValue().add(p);
        }

        store.setHiddenFolders(store.hiddenFolders.getValue());
        store.loadQueue();
        Toast.makeText(App.instance, paths.size() + " " +
                VideoUtils.pluralize(paths.size(),
                        context.getString(R.string.folder_lowercase),
                        context.getString(R.string.folders_lowercase)) +
                " " + context.getString(R.string.added_to_hidden_folders),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * An empty list hides nothing; getStorageVolumes runs each candidate root through this check.
     */
    public static boolean isHiddenPath(List<String> hiddenFolders, String directoryPath) {
        for (String h : hiddenFolders) {
            // The folder and what is under it: hiding "/a/b" leaves "/a/bc" shown.
            if (directoryPath.equals(h) || directoryPath.startsWith(h + "/")) return true;
        }
        return false;
    }

    /**
     * Columns read by loadVideos, which looks each one up by name, so their order here does not
     * matter.
     */
    public static String[] getVideoProjection() {
        return new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.DATE_MODIFIED
        };
    }

    /**
     * The context must be an Activity; with nothing focused, a fresh detached View stands in and
     * its window token is what hideSoftInputFromWindow receives.
     */
    public static void hideKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = ((Activity) context).getCurrentFocus();
        if (view == null) view = new View(context);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Decides by MIME type prefix only: "video/mp4" passes, while "audio/mpeg", an intent with no
     * type or a null intent return false.
     */
    public static boolean isVideoIntent(Intent intent) {
        if (intent == null) return false;
        String type = intent.getType();
        return type != null && type.startsWith("video/");
    }

    /**
     * An hour or more gives HH:MM:SS, less gives MM:SS: 3,723,000 ms prints "01:02:03" and 59,000
     * ms prints "00:59". Hours are taken modulo 24, so 90,061,000 ms (25 h 1 min 1 s) prints
     * "01:01:01".
     */
    public static String formatDuration(int millis) {
        if (millis >= 3600000) {
            return String.format(Locale.ENGLISH, "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(millis) %
                            TimeUnit.DAYS.toHours(1),
                    TimeUnit.MILLISECONDS.toMinutes(millis) %
                            TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(millis) %
                            TimeUnit.MINUTES.toSeconds(1));
        }

        return String.format(Locale.ENGLISH, "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis) %
                        TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(millis) %
                        TimeUnit.MINUTES.toSeconds(1));
    }

    /**
     * Serializes a copy as a JSON array of strings, the format getHiddenFolders parses back.
     */
    public static String hiddenFoldersToJson(List<String> hiddenFolders) {
        hiddenFolders = new ArrayList<>(hiddenFolders);
        JSONArray jsonArray = new JSONArray();

        for (String f : hiddenFolders)
            jsonArray.put(f);

        return jsonArray.toString();
    }

    /**
     * Only a count of exactly 1 is singular; 0 and negative counts take the plural.
     */
    public static String pluralize(int count, String singular, String plural) {
        if (count == 1) return singular;
        return plural;
    }

    /**
     * Reloads the queue only after a granted storage request; a denial changes nothing.
     */
    public static void onPermissionResult(int requestCode, int[] grantResults) {
        if (isPermissionGranted(requestCode, grantResults))
            store.loadQueue();
    }

    // request code 0 is the one used by PermissionHelper
    public static boolean isPermissionGranted(int requestCode, int[] grantResults) {
        // Only the first result is checked, and the length test runs first so an empty result
        // array returns false instead of throwing.
        return (requestCode == 0)
                && (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * The position is read before anything changes. With an empty queue addToQueue fills it and
     * starts playback; otherwise the videos go right after the current item: queue A, B, C at
     * index 1 plus X gives A, B, X, C. addAll throws if position + 1 exceeds the queue size.
     */
    public static void playNext(Context context, List<VideoItem> videos) {
        int position = getQueuePosition();

        if (isQueueEmpty())
            addToQueue(context, videos);
        else store.queueLive.getValue()
                .addAll(position + 1, videos);

        store.setQueue(store.queueLive.getValue());
    }

    /**
     * Goes through a file URI so the path is in URL form before MimeTypeMap takes the text after
     * the last dot: "/v/clip.mp4" gives "mp4".
     */
    public static String getFileExtension(String fullPath) {
        return MimeTypeMap.getFileExtensionFromUrl(
                Uri.fromFile(new File(fullPath)).toString());
    }

    /**
     * Copies the videos into a new ArrayList so setQueue receives a resizable list even when the
     * caller passes a fixed-size Arrays.asList, as showPopupMenu does; addToQueue and playNext
     * later call addAll on the queue. An out-of-range position still replaces the queue but opens
     * nothing.
     */
    public static void playList(Context context, List<VideoItem> videos, int position) {
        store.setQueue(new ArrayList<>(videos));
        playFromQueue(context, position);
    }

    /**
     * Index 0 always exists in a one-item queue, so it is set without validation before opening
     * the player.
     */
    public static void playSingle(Context context, VideoItem video) {
        store.setQueue(new ArrayList<>(Arrays.asList(video)));
        store.setQueueIndex(0);
        openPlayer(context);
    }

    /**
     * Invalid positions leave both the queue and the index untouched; valid ones open
     * PlayerActivity and then set the index.
     */
    public static void playFromQueue(Context context, int position) {
        if (!isValidQueueIndex(position)) return;

        VideoUtils.openPlayer(context);
        store.setQueueIndex(position);
    }

    /**
     * Compares folder, title, path and duration but not id, so two items for the same file match
     * even if only one carries its MediaStore id; v1's string fields must be non-null.
     */
    public static boolean isSameVideo(VideoItem v1, VideoItem v2) {
        return v1.folder.equals(v2.folder) && v1.title.equals(v2.title) &&
                v1.path.equals(v2.path) && v1.duration == v2.duration;
    }

    /**
     * Queries MediaStore for rows whose DATA equals the path; when several match the last one read
     * wins, and no match or a null cursor gives -1.
     */
    public static long getVideoIdByPath(String path) {
        String[] projection = new String[] {MediaStore.Video.Media._ID};
        Cursor cursor = App.instance.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, MediaStore.Video.Media.DATA + " = ?", new String[] {path}, null);

        long id = -1;
        if (cursor != null) {
            while (cursor.moveToNext())
                id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
            cursor.close();
        }

        return id;
    }

    public static void shareVideo(Context context, VideoItem video) {
        File file = new File(video.path);
        if (file.exists()) {
            try {
                // convert to content uri
                Uri uri = FileProvider.getUriForFile(context,
                        "com.lorleto.motionplayer.util.VideoFileProvider", file);

                if (uri != null) {
                    // create a share intent
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.setType("video/*");

                    PackageManager packageManager = context.getPackageManager();
                    List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(shareIntent,
                            PackageManager.MATCH_DEFAULT_ONLY);

                    // Each candidate receiver gets an explicit read grant on the URI in addition
                    // to the flag set on the intent.
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        context.grantUriPermission(packageName, uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    context.startActivity(Intent.createChooser(shareIntent,
                            context.getString(R.string.share)));
                }
            } catch (Exception e) {
                Toast.makeText(App.instance, context.getString(R.string.could_not_share_file), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(App.instance, context
                            .getString(R.string.could_not_share_file),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A tap on the video's "more" icon opens a popup menu of actions; a tap on any other view
     * plays, in a way chosen by fragmentId. The list is copied first, and since videos is then
     * reassigned it is not effectively final, so the lambda captures the final videoList instead.
     */
    public static void showPopupMenu(int fragmentId, Context context, View view,
                                     VideoViewHolder vh, List<VideoItem> videos, int position,
                                     QueueCallback callback) {
        videos = new ArrayList<>(videos);
        final List<VideoItem> videoList = videos;

        switch (view.getId()) {

            case R.id.view_holder_video_image_view_more:

                // Anchored on the view holder's menuAnchor, not on the tapped view.
                final PopupMenu popup = new PopupMenu(context, vh.menuAnchor);
                popup.getMenuInflater().inflate(R.menu.popup_menu_video,
                        popup.getMenu());

                // Every action works on the single video at position, wrapped in a one-element
                // list where a list is needed; returning false reports the click as not handled.
                popup.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case R.id.add_to_queue:
                            addToQueue(context, Arrays.asList(videoList.get(position)));
                            break;
                        case R.id.delete:
                            confirmDelete((AppCompatActivity) context,
                                    Arrays.asList(videoList.get(position)));
                            break;
                        case R.id.play:
                            playList(context, Arrays.asList(videoList.get(position)), 0);
                            break;
                        case R.id.play_next:
                            playNext(context, Arrays.asList(videoList.get(position)));
                            break;
                        case R.id.properties: {
                            InfoDialogFragment infoDialog = new InfoDialogFragment();
                            infoDialog.video = videoList.get(position);
                            infoDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "FRAGMENT_PROPERTIES_DIALOG");
                            break;
                        }
                        case R.id.rename:
                            // Wrapped as a video ListItem so showRenameDialog takes the file path
                            // from its video field.
                            VideoUtils.showRenameDialog(context,
                                    new ListItem(null, videoList.get(position),
                                            R.id.type_video));
                            break;
                        case R.id.share:
                            VideoUtils.shareVideo(context, videoList.get(position));
                            break;
                    }
                    return false;
                });

                popup.show();
                break;

            default:
                switch (fragmentId) {
                    // Here position already indexes the existing queue, so only the index moves,
                    // then the queue dialog closes through the callback when one is given.
                    case R.id.fragment_queue:
                        playFromQueue(context, position);
                        if (callback != null)
                            callback.dismissDialog();
                        break;
                    // Search results play just the tapped video as a one-item queue.
                    case R.id.fragment_search:
                        playList(context, Arrays.asList(videoList.get(position)), 0);
                        break;
                    // Elsewhere the whole shown list becomes the queue, starting at the tapped
                    // item.
                    default:
                        playList(context, videos, position);
                        break;
                }
        }
    }

    /**
     * Shows a message that requests storage access when tapped while permission is missing, and
     * only hides the view once it is granted.
     */
    public static void updatePermissionView(Context context, TextView messageView) {
        int visibility = View.GONE;

        if (!PermissionHelper.hasStoragePermission()) {
            messageView.setText(context.getString(R.string.permission_not_granted));
            messageView.setOnClickListener(view ->
                    PermissionHelper.requestStoragePermission(context));

            visibility = View.VISIBLE;
        }

        messageView.setVisibility(visibility);
    }

    /**
     * Without storage permission the view is left untouched. With it, any click listener is
     * cleared and the view shows message, or the default no-items text when message is null, only
     * when count is 0 or less.
     */
    public static void updateEmptyView(Context context, int count,
                                       TextView messageView, String message) {
        if (PermissionHelper.hasStoragePermission()) {
            messageView.setOnClickListener(null);

            int visibility = View.GONE;

            if (count <= 0) {

                if (message == null)
                    messageView.setText(context.getString(R.string.no_items_to_show));
                else messageView.setText(message);

                visibility = View.VISIBLE;
            }

            messageView.setVisibility(visibility);
        }
    }

    /**
     * Single-video shortcut into confirmDelete.
     */
    public static void deleteVideo(AppCompatActivity activity, VideoItem video) {
        confirmDelete(activity, Arrays.asList(video));
    }

    /**
     * An empty list only shows a toast; otherwise the list goes to DeleteConfirmDialog, which
     * handles the rest.
     */
    public static void confirmDelete(AppCompatActivity activity, List<VideoItem> videos) {
        if (videos.size() < 1) {
            Toast.makeText(App.instance, activity
                            .getString(R.string.no_videos_selected),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        DeleteConfirmDialog.newInstance(videos).show(activity.getSupportFragmentManager(),
                "FRAGMENT_DELETE_CONFIRMATION_DIALOG");
    }

    /**
     * Without storage permission it only requests it and returns, so the rename has to be started
     * again. A type other than folder or video leaves file null and gets the not-found toast. The
     * item reaches the dialog through the static RenameDialogFragment.selectedItem, set before
     * show.
     */
    public static void showRenameDialog(Context context, ListItem listItem) {
        if (!PermissionHelper.hasStoragePermission()) {
            PermissionHelper.requestStoragePermission(context);
            return;
        }

        File file = null;
        if (listItem.type == R.id.type_folder)
            file = new File(listItem.folder.path);
        else if (listItem.type == R.id.type_video)
            file = new File(listItem.video.path);

        if (file == null || !file.exists()) {
            Toast.makeText(App.instance, context.getString(R.string.could_not_find_file),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        File parent = file.getParentFile();
        if (parent == null || !parent.exists()) {
            Toast.makeText(App.instance, context.getString(R.string.could_not_rename_file),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        AppCompatActivity activity = (AppCompatActivity) context;
        RenameDialogFragment.selectedItem = listItem;
        new RenameDialogFragment().show(activity.getSupportFragmentManager(),
                "FRAGMENT_RENAME_DIALOG");

    }

    /**
     * Collects readable storage roots from three sources in order: primary external storage,
     * /storage/sdcard0 to /storage/sdcard9, and the roots of the app's external files directories.
     * The exists map, keyed by absolute path, keeps a root found by an earlier source from being
     * added again, and roots inside a hidden folder are skipped.
     */
    public static List<StorageVolume> getStorageVolumes(Context context) {
        // A copy, so the whole pass tests against one fixed set of hidden folders.
        List<String> hiddenFolders = new ArrayList<>(store.hiddenFolders.getValue());
        HashMap<String, Boolean> exists = new HashMap<>();
        List<StorageVolume> storageVolumes = new ArrayList<>();

        File primaryStorage = Environment.getExternalStorageDirectory();

        if (primaryStorage != null && primaryStorage.exists() && primaryStorage.canRead()) {
            String absolutePath = primaryStorage.getAbsolutePath();
            if (!VideoUtils.isHiddenPath(hiddenFolders, absolutePath)) {
                storageVolumes.add(new StorageVolume(primaryStorage.getName(), absolutePath));
                exists.put(absolutePath, true);
            }
        }

        // Ten fixed sdcard paths are probed, skipping any already recorded.
        for (int i = 0; i < 10; i++) {
            String directory = "/storage/sdcard" + i;

            if (exists.get(directory) != null)
                continue;

            File directoryFile = new File(directory);
            if (directoryFile.exists() && directoryFile.canRead()) {
                String absolutePath = directoryFile.getAbsolutePath();
                if (isHiddenPath(hiddenFolders, absolutePath)) continue;
                storageVolumes.add(new StorageVolume(directoryFile.getName(), absolutePath));
                exists.put(absolutePath, true);
            }
        }

        File[] externalStorages = ContextCompat.getExternalFilesDirs(context, null);
        for (File dir : externalStorages) {
            if (dir == null || !dir.exists() || !dir.canRead()) continue;
            String fullPath = dir.getAbsolutePath();
            List<String> directories = Arrays.asList(fullPath.split("/"));

            // Splitting an absolute path yields an empty first element, so
            // "/storage/card/Android/data/pkg/files" gives "", "storage", "card", ..., and the
            // root kept is "/storage/card"; paths with fewer than four parts or not under /storage
            // are skipped.
            if (directories.size() < 4 || !directories.get(1).equals("storage"))
                continue;

            String directory = "/" + directories.get(1) + "/" + directories.get(2);

            if (exists.get(directory) != null) continue;

            File directoryFile = new File(directory);

            if (directoryFile.exists() && directoryFile.canRead()) {
                String absolutePath = directoryFile.getAbsolutePath();
                if (!isHiddenPath(hiddenFolders, absolutePath)) {
                    storageVolumes.add(new StorageVolume(directoryFile.getName(), absolutePath));
                    exists.put(absolutePath, true);
                }
            }
        }

        return storageVolumes;
    }

    /**
     * Scans a copy of store.allVideos and keeps its order.
     */
    public static List<VideoItem> getVideosInFolder(String folder) {
        List<VideoItem> videos = new ArrayList<>();
        List<VideoItem> allVideos = new ArrayList<>(store.allVideos.getValue());

        for (VideoItem v : allVideos) {
            // The folder and what is under it, subfolders included: "/a/b" leaves "/a/bc" out.
            if (v.path.startsWith(folder + "/"))
                videos.add(v);
        }

        return videos;
    }

    /**
     * With cursor null it queries MediaStore for the projection columns, leaving out hidden
     * folders and sorting by date taken, newest first; with no hidden folders the selection is
     * empty and the arguments null, so every video is returned. A cursor passed in is read as
     * given, without that filter or order, and must carry the same columns. Either way the cursor
     * is closed here.
     */
    public static List<VideoItem> loadVideos(Cursor cursor) {
        final List<String> hiddenFolders = new ArrayList<>(store.hiddenFolders.getValue());
        final List<VideoItem> videos;
        List<String> selection = new ArrayList<>();
        List<String> selectionArgs = new ArrayList<>();
        String selectionString = "";
        final String sortOrder = MediaStore.Video.Media.DATE_TAKEN + " DESC";

        // Extract everything except hidden folders
        for (String folder : hiddenFolders) {
            // One NOT LIKE term per hidden folder, later joined with AND: hidden "/a" and "/b"
            // give two DATA NOT LIKE terms with arguments "/a/%" and "/b/%", excluding everything
            // under each folder.
            selection.add(MediaStore.Video.Media.DATA + " NOT LIKE ?");
            selectionArgs.add(folder + "/%");
        }

        // Create selection query by joining the folder conditions
        if (selection.size() > 0)
            selectionString = TextUtils.join(" AND ",
                    selection);

        // if no cursor already exists
        if (cursor == null) {

            // get videos
            cursor = App.instance.getContentResolver()
                    .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            VideoUtils.getVideoProjection(),
                            selectionString,
                            selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[0]),
                            sortOrder);
        }

        videos = new ArrayList<>();

        if (cursor != null) {
            // Each row becomes a VideoItem with id, title, path, duration, size and date taken;
            // folder, rotated and the Room-persisted fields keep their defaults here.
            while (cursor.moveToNext()) {
                final long id = cursor
                        .getLong(cursor
                                .getColumnIndex(MediaStore.Video.Media._ID));
                final String name = cursor
                        .getString(cursor
                                .getColumnIndex(MediaStore.Video.Media.TITLE));
                final String path = cursor
                        .getString(cursor
                                .getColumnIndex(MediaStore.Video.Media.DATA));

                final int duration = cursor
                        .getInt(cursor
                                .getColumnIndex(MediaStore.Video.Media.DURATION));

                final long size = cursor
                        .getLong(cursor
                                .getColumnIndex(MediaStore.Video.Media.SIZE));

                final long dateTaken = cursor
                        .getLong(cursor
                                .getColumnIndex(MediaStore.Video.Media.DATE_TAKEN));

                final long dateModified = cursor
                        .getLong(cursor
                                .getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED));

                VideoItem videoItem = new VideoItem();
                videoItem.id = id;
                videoItem.title = name;
                videoItem.path = path;
                videoItem.duration = duration;
                videoItem.size = size;
                videoItem.dateTaken = dateTaken;

                videos.add(videoItem);
            }

            cursor.close();
        }

        return videos;
    }

    /**
     * Half the available processors, at least 1: 8 gives 4, and 1 gives 0, which is raised to 1.
     */
    public static int getThreadPoolSize() {
        int size = Runtime.getRuntime().availableProcessors() / 2;
        return size <= 0 ? 1 : size;
    }

    /**
     * Cuts at the last dot only when it is not the first character: "a.b.mp4" gives "a.b", while
     * ".nomedia" and "clip" come back unchanged.
     */
    public static String stripExtension(String fileName) {
        int pos = fileName.lastIndexOf(".");
        if (pos > 0)
            fileName = fileName.substring(0, pos);
        return fileName;
    }
}
