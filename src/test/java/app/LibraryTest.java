/*
 * Robolectric tests of the video library screen and the store and helpers behind it. Most tests
 * index video files with scan, start MainActivity and drive it through row clicks, long presses,
 * row popup menus, toolbar items and back presses. They then compare the shown rows, given as
 * strings such as "folder | Movies | 2", with expected values, and also check the AppSettings
 * queue, the started intents and the dialog tags. Each helper calls settle() after acting, so
 * posted work and LiveData updates land before the asserts run. The last tests call AppSettings,
 * FileDiffCallback and VideoUtils directly, with no activity.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import app.model.FolderInfo;
import app.model.ListItem;
import app.model.VideoItem;
import app.player.dialogs.DeleteConfirmDialog;
import app.player.dialogs.RenameDialogFragment;
import app.stubs.Device;
import app.ui.diff.FileDiffCallback;
import app.util.VideoUtils;
import app.video.store.AppSettings;

import com.lorleto.motionplayer.R;
import com.lorleto.motionplayer.activities.MainActivity;
import com.lorleto.motionplayer.activities.PlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LibraryTest extends AppFixture {

    /**
     * The root listing when two videos are indexed: a single folder row named external-cache with
     * a count of 2. Tests reuse it after navigating back up and after reloads that leave two
     * videos.
     */
    static final List<String> ROOT = Arrays.asList("folder | external-cache | 2");

    @Test
    public void startListsStorageWithCount() throws Exception {
        // The durations are in milliseconds: 65000 shows as 01:05 and 5000 as 00:05 in video rows.
        scan(video("Movies/a.mp4", 65000), video("Clips/b.mp4", 5000));
        MainActivity activity = startLibrary();
        // Movies and Clips both sit under one storage folder, so the root shows only that folder,
        // counting both videos.
        assertEquals(Arrays.asList("folder | external-cache | 2"), rows(activity));
    }

    @Test
    public void startWithoutPermissionAsksThenLoadsOnceGranted() throws Exception {
        scan(video("Movies/a.mp4", 65000), video("Clips/b.mp4", 5000));
        // Built without startLibrary and without granting storage first, so the activity shows its
        // warning instead of loading rows.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertEquals(View.VISIBLE, activity.warningView.getVisibility());
        assertEquals(activity.getString(R.string.permission_not_granted), activity.warningView.getText().toString());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 0 is the code later passed back to onRequestPermissionsResult.
        assertEquals(0, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        assertTrue(rows(activity).isEmpty());
        // performClick is true only if a listener handled the click; that listener asks again, so
        // the last request becomes a new object.
        assertTrue(activity.warningView.performClick());
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());

        // The permission is granted on the device before the result arrives, then the
        // PERMISSION_GRANTED result loads the root and hides the warning.
        Device.grantStoragePermissions();
        activity.onRequestPermissionsResult(0, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals(ROOT, rows(activity));
        assertEquals(View.GONE, activity.warningView.getVisibility());
    }

    @Test
    public void browseOpensFoldersAndBackGoesUpThenLeaves() throws Exception {
        // Movies holds a.mp4 and a Kids subfolder with b.mp4, giving three levels below the root.
        scan(video("Movies/a.mp4", 65000), video("Movies/Kids/b.mp4", 5000));
        MainActivity activity = startLibrary();
        click(activity, 0);
        assertEquals(Arrays.asList("folder | Movies | 2"), rows(activity));
        click(activity, 0);
        // Within a folder, subfolders come before videos, and Kids counts its one video.
        assertEquals(Arrays.asList("folder | Kids | 1", "video | a | 01:05"), rows(activity));
        click(activity, 0);
        assertEquals(Arrays.asList("video | b | 00:05"), rows(activity));

        // One back goes from Kids up to Movies; two more reach storage and then the root, whose
        // directory is stored as "/".
        back(activity);
        assertEquals(Arrays.asList("folder | Kids | 1", "video | a | 01:05"), rows(activity));
        back(activity);
        back(activity);
        assertEquals(ROOT, rows(activity));
        assertEquals("/", activity.settings.directory);
        assertFalse(activity.isFinishing());
        // Back at the root leaves the screen instead of going up.
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapOnVideoQueuesFolderAndOpensPlayerAtIt() throws Exception {
        MainActivity activity = openMovies();
        // Rows are Kids, a, b, so row 2 is b. The queue takes the folder's own videos a and b but
        // not Kids' c, and index 1 points at b.
        click(activity, 2);
        assertPlayerStarted(activity);
        assertEquals(Arrays.asList("a", "b"), queue(activity));
        assertEquals(1, (int) activity.settings.queueIndexLive.getValue());
    }

    @Test
    public void selectionTogglesShowsCountAndToolbarActsOnIt() throws Exception {
        MainActivity activity = openMovies();
        String movies = activity.settings.directory;
        RecyclerView list = list(activity);
        // A long press on Kids starts selection mode; from then on a plain click on b toggles it
        // rather than playing it.
        assertTrue(Device.row(list, 0).performLongClick());
        click(activity, 2);
        assertEquals("2 " + activity.getString(R.string.selected), activity.toolbar.getTitle().toString());
        assertTrue(activity.toolbar.getMenu().findItem(R.id.play).isVisible());
        assertFalse(activity.toolbar.getMenu().findItem(R.id.search).isVisible());
        // A second click on b removes it, leaving only Kids selected; a third click adds it back,
        // and no player is started at any point.
        click(activity, 2);
        assertEquals(1, activity.selection.size());
        click(activity, 2);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Play queues the selection in the order it was picked, Kids' c and then b, then ends the
        // selection and restores the folder path as the title.
        toolbar(activity, R.id.play);
        assertPlayerStarted(activity);
        assertEquals(Arrays.asList("c", "b"), queue(activity));
        assertTrue(activity.selection.isEmpty());
        assertEquals(movies, activity.toolbar.getTitle().toString());

        // Each toolbar action ends the selection, so every step starts with a fresh long press;
        // row 1 is a, which is appended after c and b.
        Device.row(list, 1).performLongClick();
        toolbar(activity, R.id.add_to_queue);
        assertEquals(Arrays.asList("c", "b", "a"), queue(activity));

        Device.row(list, 1).performLongClick();
        // Delete only opens the confirmation dialog and still clears the selection.
        toolbar(activity, R.id.delete);
        assertDialog(activity, "FRAGMENT_DELETE_CONFIRMATION_DIALOG");
        assertTrue(activity.selection.isEmpty());

        // Hiding Kids stores its absolute path in hiddenFolders and drops its row from the
        // listing.
        Device.row(list, 0).performLongClick();
        toolbar(activity, R.id.hide);
        assertEquals(Arrays.asList(movies + "/Kids"), activity.settings.hiddenFolders.getValue());
        assertEquals(Arrays.asList("video | a | 01:05", "video | b | 00:05"), rows(activity));

        // Back during selection only ends the selection and does not leave Movies.
        Device.row(list(activity), 0).performLongClick();
        back(activity);
        assertTrue(activity.selection.isEmpty());
        assertEquals(movies, activity.settings.directory);
    }

    @Test
    public void folderMenuActsOnTheFolderAndHidesRenameDeleteAtRoot() throws Exception {
        // AB starts with A, so the checks below show that acting on folder A does not pull in AB's
        // video.
        scan(video("A/a.mp4", 65000), video("AB/b.mp4", 5000));
        MainActivity activity = startLibrary();
        // The storage row at the root offers play, but not rename or delete.
        PopupMenu root = menu(activity, ROOT.get(0));
        assertTrue(root.getMenu().findItem(R.id.play).isVisible());
        assertFalse(root.getMenu().findItem(R.id.rename).isVisible());
        assertFalse(root.getMenu().findItem(R.id.delete).isVisible());
        click(activity, 0);

        // Play on A gives the queue [a] and opens the player; add_to_queue appends a to give [a,
        // a]; play_next inserts AB's b after the current index 0, which yields a, b, a.
        pick(activity, "folder | A | 1", R.id.play);
        assertPlayerStarted(activity);
        pick(activity, "folder | A | 1", R.id.add_to_queue);
        pick(activity, "folder | AB | 1", R.id.play_next);
        assertEquals(Arrays.asList("a", "b", "a"), queue(activity));

        // pick returns the popup so the visibility of rename inside a subfolder can be checked.
        PopupMenu inside = pick(activity, "folder | A | 1", R.id.rename);
        assertTrue(inside.getMenu().findItem(R.id.rename).isVisible());
        assertDialog(activity, "FRAGMENT_RENAME_DIALOG");
        pick(activity, "folder | A | 1", R.id.delete);
        assertDialog(activity, "FRAGMENT_DELETE_CONFIRMATION_DIALOG");
        // The delete dialog holds only A's video, not b from AB.
        assertEquals(Arrays.asList("a"), titles(DeleteConfirmDialog.selectedFiles));
        // Hiding AB leaves folder A as the only row.
        pick(activity, "folder | AB | 1", R.id.hide);
        assertEquals(Collections.singletonList("folder | A | 1"), rows(activity));
    }

    @Test
    public void videoMenuActsOnTheVideo() throws Exception {
        MainActivity activity = openMovies();
        String a = new File(Device.externalStorage(), "Movies/a.mp4").getAbsolutePath();
        // Sets rotation, width and height for a's path, so metadata lookups on a return values
        // during the actions below.
        ShadowMediaMetadataRetriever.addMetadata(a, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(a, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(a, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        // Play on b gives [b] at index 0; add_to_queue a gives [b, a]; play_next a inserts after
        // index 0, giving b, a, a.
        pick(activity, "video | b | 00:05", R.id.play);
        assertPlayerStarted(activity);
        pick(activity, "video | a | 01:05", R.id.add_to_queue);
        pick(activity, "video | a | 01:05", R.id.play_next);
        assertEquals(Arrays.asList("b", "a", "a"), queue(activity));

        pick(activity, "video | a | 01:05", R.id.properties);
        assertDialog(activity, "FRAGMENT_PROPERTIES_DIALOG");
        pick(activity, "video | a | 01:05", R.id.rename);
        assertDialog(activity, "FRAGMENT_RENAME_DIALOG");
        // The rename dialog receives the chosen item through its static selectedItem field.
        assertEquals("a", RenameDialogFragment.selectedItem.video.title);
        pick(activity, "video | a | 01:05", R.id.share);
        // Share starts a chooser whose EXTRA_INTENT is an ACTION_SEND carrying a's content as its
        // stream.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/Movies/a.mp4"));
        pick(activity, "video | a | 01:05", R.id.delete);
        assertDialog(activity, "FRAGMENT_DELETE_CONFIRMATION_DIALOG");
    }

    @Test
    public void mediaStoreChangesReloadTheLibrary() throws Exception {
        File a = video("Movies/a.mp4", 65000);
        scan(a, video("Clips/b.mp4", 5000));
        MainActivity activity = startLibrary();
        // A third video under Clips raises the root count to 3 with no manual reload, once settle
        // lets the change notification run.
        scan(video("Clips/c.mp4", 1000));
        settle();
        assertEquals(Arrays.asList("folder | external-cache | 3"), rows(activity));
        // Deleting a's MediaStore row by its DATA path brings the count back to 2.
        app.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.DATA + "=?", new String[]{a.getAbsolutePath()});
        settle();
        assertEquals(ROOT, rows(activity));
    }

    @Test
    public void loadFolderSkipsHiddenFoldersAndCountsOnlyBeneathEachFolder() throws Exception {
        String storage = Device.externalStorage().getAbsolutePath();
        // The five videos are x/a, x/sub/b, x2/c, h/d and e at the top of storage; h is then
        // hidden.
        scan(video("x/a.mp4", 1000), video("x/sub/b.mp4", 1000), video("x2/c.mp4", 1000),
                video("h/d.mp4", 1000), video("e.mp4", 1000));
        AppSettings settings = AppSettings.getInstance();
        // The hidden list is a mutable ArrayList because the test later adds to it in place.
        settings.hiddenFolders.setValue(new ArrayList<>(Arrays.asList(storage + "/h")));
        settings.loadQueue();
        settle();
        // After loadQueue the folders value holds the root: storage counts 4, which is the five
        // videos minus the hidden h/d.
        assertEquals(Arrays.asList(storage + " 4"), folderRows(settings));

        settings.loadFolder(storage);
        settle();
        // Inside storage, x counts a and sub/b (2) and x2 counts only c (1) even though its path
        // starts with x; h is absent and e is listed as a direct video.
        assertEquals(Arrays.asList(storage + "/x 2", storage + "/x2 1", "video e"), folderRows(settings));
        settings.loadFolder(storage + "/x");
        settle();
        // In x, sub counts its own b, and a is the only video directly inside x.
        assertEquals(Arrays.asList(storage + "/x/sub 1", "video a"), folderRows(settings));

        // Once storage itself is hidden, its only folder is filtered out and the root listing
        // comes back empty.
        settings.hiddenFolders.getValue().add(storage);
        settings.loadFolder("/");
        settle();
        assertEquals(Collections.emptyList(), folderRows(settings));
    }

    @Test
    public void loadQueueRebasesSavedIndexPastMissingVideos() throws Exception {
        List<Long> ids = new ArrayList<>();
        for (Uri uri : Device.scan(app, Arrays.asList(video("A/a.mp4", 1), video("A/b.mp4", 1), video("B/c.mp4", 1))).values())
            ids.add(ContentUris.parseId(uri));
        AppSettings settings = AppSettings.getInstance();

        // The saved list is [a, 9999, b, 9998, c] with index 2 on b; the two unknown ids match no
        // scanned video and are dropped, leaving a, b, c with b at index 1.
        loadSavedQueue(settings, "[" + ids.get(0) + ",9999," + ids.get(1) + ",9998," + ids.get(2) + "]", 2);
        assertEquals(Arrays.asList("a", "b", "c"), titles(settings.queueLive.getValue()));
        assertEquals(1, (int) settings.queueIndexLive.getValue());
        assertEquals("b", settings.currentVideoLive.getValue().title);
    }

    @Test
    public void fileDiffMatchesFoldersByNameAndPathAndVideosByIdentity() {
        ListItem folder = folder("A", "/s/A", 2), video = video(1, "/s/a.mp4");
        // Pairs at the same index: an equal folder copy (same item, same contents); a different
        // name at the same path (different item, same contents); a different count (same item,
        // different contents); an equal video (both same); a different id at the same path (same
        // item, different contents).
        FileDiffCallback diff = new FileDiffCallback(Arrays.asList(folder, folder, folder, video, video),
                Arrays.asList(folder("A", "/s/A", 2), folder("B", "/s/A", 2), folder("A", "/s/A", 3),
                        video(1, "/s/a.mp4"), video(2, "/s/a.mp4")));
        boolean[][] expected = {{true, true}, {false, true}, {true, false}, {true, true}, {true, false}};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("item " + i, expected[i][0], diff.areItemsTheSame(i, i));
            assertEquals("contents " + i, expected[i][1], diff.areContentsTheSame(i, i));
        }
        // A folder and a video never match, either as items or as contents.
        assertFalse(diff.areItemsTheSame(3, 0));
        assertFalse(diff.areContentsTheSame(0, 3));
    }

    @Test
    public void videoUtilsFormatsAndMatches() {
        // 65000 ms is 1 min 5 s, shown as 01:05; 3599999 is just under an hour and truncates to
        // 59:59 with no hours field; 3725000 is 1 h 2 min 5 s, shown as 01:02:05.
        assertEquals("01:05", VideoUtils.formatDuration(65000));
        assertEquals("59:59", VideoUtils.formatDuration(3599999));
        assertEquals("01:02:05", VideoUtils.formatDuration(3725000));
        // Only the last dot is removed; a name whose only dot is at the start, and a name with no
        // dot, are returned unchanged.
        assertEquals("a", VideoUtils.stripExtension("a.mp4"));
        assertEquals("a.b", VideoUtils.stripExtension("a.b.mkv"));
        assertEquals(".nomedia", VideoUtils.stripExtension(".nomedia"));
        assertEquals("a", VideoUtils.stripExtension("a"));
        List<String> hidden = Arrays.asList("/s/h", "/t");
        // A path is hidden when it equals a hidden entry or lies beneath one; a parent of an entry
        // is not hidden, and an empty list hides nothing.
        assertTrue(VideoUtils.isHiddenPath(hidden, "/s/h"));
        assertTrue(VideoUtils.isHiddenPath(hidden, "/s/h/x"));
        assertFalse(VideoUtils.isHiddenPath(hidden, "/s"));
        assertFalse(VideoUtils.isHiddenPath(Collections.emptyList(), "/s"));
        // The singular form is used only for a count of 1; zero takes the plural.
        assertEquals("folder", VideoUtils.pluralize(1, "folder", "folders"));
        assertEquals("folders", VideoUtils.pluralize(0, "folder", "folders"));
        assertEquals("folders", VideoUtils.pluralize(2, "folder", "folders"));
    }

    /** The library opened at Movies: [Kids folder (c), a, b], a newer than b. */
    MainActivity openMovies() throws Exception {
        File a = video("Movies/a.mp4", 65000), b = video("Movies/b.mp4", 5000), c = video("Movies/Kids/c.mp4", 1000);
        // The modification times are epoch milliseconds in descending order, a then b then c, so
        // the listing order checked below is fixed.
        a.setLastModified(3000000000000L);
        b.setLastModified(2000000000000L);
        c.setLastModified(1000000000000L);
        scan(a, b, c);
        MainActivity activity = startLibrary();
        // The first click opens the storage row at the root; the second opens Movies, its only
        // child.
        click(activity, 0);
        click(activity, 0);
        assertEquals(Arrays.asList("folder | Kids | 1", "video | a | 01:05", "video | b | 00:05"), rows(activity));
        return activity;
    }

    RecyclerView list(MainActivity activity) {
        return Device.findRecyclerView(activity.getWindow().getDecorView());
    }

    void click(MainActivity activity, int position) {
        rows(activity);
        // performClick is true only when a click listener handled the click, so rows without one
        // fail here.
        assertTrue(Device.row(list(activity), position).performClick());
        settle();
    }

    void back(MainActivity activity) {
        // Calls onBackPressed directly, then settles so the folder change or the finish is
        // visible.
        activity.onBackPressed();
        settle();
    }

    void toolbar(MainActivity activity, int id) {
        // performIdentifierAction is true only when the menu handled the item id.
        assertTrue(activity.toolbar.getMenu().performIdentifierAction(id, 0));
        settle();
    }

    /** Opens the more menu of the row shown as the given text. */
    PopupMenu menu(MainActivity activity, String row) {
        // The row is located by its shown text, so callers name rows instead of tracking positions
        // that shift after hiding or navigating.
        int position = rows(activity).indexOf(row);
        View view = Device.row(list(activity), position);
        // Folder rows and video rows use different view ids for their more button.
        View more = view.findViewById(Device.isFolderRow(view) ? R.id.view_holder_folder_image_view_more : R.id.view_holder_video_image_view_more);
        assertTrue(more.performClick());
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    PopupMenu pick(MainActivity activity, String row, int id) {
        PopupMenu popup = menu(activity, row);
        popup.getMenu().performIdentifierAction(id, 0);
        settle();
        return popup;
    }

    void assertPlayerStarted(MainActivity activity) {
        // getNextStartedActivity removes the intent it returns, so each call checks one launch,
        // and a later null check sees only later launches.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
    }

    void assertDialog(MainActivity activity, String tag) {
        // The tag doubles as the failure message, which names the dialog that is missing.
        assertNotNull(tag, activity.getSupportFragmentManager().findFragmentByTag(tag));
    }

    static List<String> queue(MainActivity activity) {
        return titles(activity.settings.queueLive.getValue());
    }

    void loadSavedQueue(AppSettings settings, String json, int index) {
        // Writes the queue JSON and its index under the keys loadQueue reads, using commit so both
        // are stored before the load.
        AppSettings.preferences.edit().putString("SHARED_PREFERENCE_QUEUE", json)
                .putInt("SHARED_PREFERENCE_QUEUE_INDEX", index).commit();
        settings.loadQueue();
        settle();
    }

    static List<String> titles(List<VideoItem> videos) {
        List<String> titles = new ArrayList<>();
        for (VideoItem video : videos) titles.add(video.title);
        return titles;
    }

    /** Folder rows as "path count" (sorted, as the folders come in file system order), then videos. */
    static List<String> folderRows(AppSettings settings) {
        List<String> folders = new ArrayList<>(), videos = new ArrayList<>();
        for (ListItem item : settings.folders.getValue()) {
            if (item.type == R.id.type_folder) folders.add(item.folder.path + " " + item.folder.count);
            else videos.add("video " + item.video.title);
        }
        // Only the folder strings are sorted; the videos keep their listed order after them.
        Collections.sort(folders);
        folders.addAll(videos);
        return folders;
    }

    static ListItem folder(String name, String path, int count) {
        FolderInfo info = new FolderInfo();
        info.name = name;
        info.path = path;
        info.count = count;
        return new ListItem(info, null, R.id.type_folder);
    }

    static ListItem video(long id, String path) {
        VideoItem video = new VideoItem();
        video.id = id;
        video.path = path;
        // The title is the full file name including the extension, for example a.mp4.
        video.title = new File(path).getName();
        return new ListItem(null, video, R.id.type_video);
    }
}
