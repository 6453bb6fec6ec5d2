/*
 * Drives the library's per-item menu actions the way a user would: tapping a row's more button,
 * picking a popup item and pressing dialog buttons. It then checks files on disk, media store
 * rows, the saved queue preference and Room rows. Each test writes and scans videos through
 * AppFixture, starts the library and opens folders by clicking rows. The private helpers find rows
 * by the " | name | " part of the rows() strings and settle after every click, so background work
 * has finished before the assertions. Where that isn't enough, a test waits on a condition
 * instead.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.model.VideoItem;
import app.player.dialogs.DeleteProgressDialog;
import app.player.dialogs.RenameDialogFragment;
import app.stubs.Device;
import app.stubs.MediaStoreProvider;
import app.stubs.ShadowMediaScannerConnection;
import app.util.VideoUtils;
import app.video.store.VideoTasks;

import com.lorleto.motionplayer.R;
import com.lorleto.motionplayer.VideoDatabase;
import com.lorleto.motionplayer.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class FileActionsTest extends AppFixture {

    /**
     * Renaming a video must carry its queue entry, queued id and saved position over to the new
     * media-store row. Renaming a folder must carry queue paths along, and the renamed listing
     * must survive going back out and reloading the queue.
     */
    @Test
    public void renameVideoThenFolder() throws Exception {
        File a = video("Movies/a.mp4", 65000);
        File b = video("Movies/b.mp4", 5000);
        File d = video("Movies2/d.mp4", 5000);
        // scan maps each path to its store URI; a's id is the one the queue and the saved state
        // start with.
        long oldId = ContentUris.parseId(Device.scan(app, Arrays.asList(a, b, d)).get(a.getPath()));
        // a is queued under its old id, so the rename has a preference to rewrite.
        VideoUtils.preferences.edit().putString("SHARED_PREFERENCE_QUEUE", "[" + oldId + "]").commit();
        VideoItem state = new VideoItem();
        state.id = oldId;
        state.position = 4000;
        // A saved position of 4000 ms under the old id, to be found later under the new one.
        new VideoTasks.InsertVideoTask(VideoDatabase.getInstance().getVideoDao()).execute(state);
        MainActivity activity = library("Movies");

        menu(activity, "a", R.id.rename);
        RenameDialogFragment rename = dialog(activity, "FRAGMENT_RENAME_DIALOG");
        assertEquals("a", rename.nameInput.getText().toString());
        rename.nameInput.setText("c");
        click(rename, AlertDialog.BUTTON_POSITIVE);
        // The rename finishes asynchronously, so this polls; 65000 ms shows as 01:05.
        assertTrue(Device.waitUntil(() -> rows(activity).contains("video | c | 01:05"), TIMEOUT));
        settle();
        File c = new File(a.getParentFile(), "c.mp4");
        assertTrue(c.isFile() && !a.exists());
        long newId = ShadowMediaScannerConnection.findId(app.getContentResolver(), c.getPath());
        // The rescanned file gets a fresh, positive row id.
        assertTrue(newId != oldId && newId > 0);
        assertEquals(-1, ShadowMediaScannerConnection.findId(app.getContentResolver(), a.getPath()));
        assertEquals(c.getPath(), VideoUtils.store.queueLive.getValue().get(0).path);
        assertEquals("[" + newId + "]", VideoUtils.preferences.getString("SHARED_PREFERENCE_QUEUE", ""));
        // Reads the Room table directly: the 4000 ms row must now carry newId.
        try (Cursor saved = VideoDatabase.getInstance().getOpenHelper().getReadableDatabase()
                .query("SELECT id FROM video WHERE playback_position = 4000")) {
            assertTrue(saved.moveToFirst());
            assertEquals(newId, saved.getLong(0));
        }

        // Back goes up from Movies to the volume's root.
        activity.onBackPressed();
        settle();
        menu(activity, "Movies", R.id.rename);
        rename = dialog(activity, "FRAGMENT_RENAME_DIALOG");
        assertEquals("Movies", rename.nameInput.getText().toString());
        rename.nameInput.setText("Films");
        click(rename, AlertDialog.BUTTON_POSITIVE);
        // Folder rows show their video count: Films holds b and c, Movies2 holds d.
        Set<String> renamed = new HashSet<>(Arrays.asList("folder | Films | 2", "folder | Movies2 | 1"));
        assertTrue(Device.waitUntil(() -> renamed.equals(new HashSet<>(rows(activity))), TIMEOUT));
        assertTrue(new File(Device.externalStorage(), "Films/c.mp4").isFile());
        assertEquals(new File(Device.externalStorage(), "Films/c.mp4").getPath(),
                VideoUtils.store.queueLive.getValue().get(0).path);
        // Back to /, then the volume is opened again, so the listing is rebuilt from scratch.
        activity.onBackPressed();
        settle();
        open(activity, 0);
        assertEquals(renamed, new HashSet<>(rows(activity)));
        // Reloading the queue must not bring back the old folder name.
        activity.settings.loadQueue();
        settle();
        assertEquals(renamed, new HashSet<>(rows(activity)));
    }

    /**
     * Checks the single and plural confirmation wording, and that files and store rows go for a
     * single video and for a folder's contents.
     */
    @Test
    public void deleteOneVideoThenAFolder() throws Exception {
        File a = video("Movies/a.mp4", 65000);
        File b = video("Movies/b.mp4", 5000);
        File c = video("Movies/c.mp4", 5000);
        scan(a, b, c);
        MainActivity activity = library("Movies");

        menu(activity, "a", R.id.delete);
        assertEquals("Are you sure you want to delete this video?", confirmDelete(activity));
        // b and c remain in Movies.
        assertEquals(2, rows(activity).size());
        assertFalse(a.exists());

        activity.onBackPressed();
        settle();
        // Deleting the folder takes its two remaining videos, hence the plural.
        menu(activity, "Movies", R.id.delete);
        assertEquals("Are you sure you want to delete these videos?", confirmDelete(activity));
        assertTrue(rows(activity).isEmpty());
        assertFalse(b.exists() || c.exists());
        // No video row is left in the media store.
        try (Cursor cursor = app.getContentResolver().query(
                android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    /**
     * A 90 degree rotation swaps width and height in the properties; 0 keeps them.
     */
    @Test
    public void propertiesListTheVideoSwappingRotatedSides() throws Exception {
        File a = video("Movies/a.mp4", 65000);
        File b = video("Movies/b.mp4", 5000);
        metadata(a, "90", "1920", "1080");
        metadata(b, "0", "640", "480");
        // A fixed time in ms, set as the last-modified time that the date-taken row must show.
        long taken = 1600000000000L;
        a.setLastModified(taken);
        scan(a, b);
        MainActivity activity = library("Movies");

        menu(activity, "a", R.id.properties);
        String date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(new Date(taken));
        // Size is 3 B because video writes three bytes, and 65000 ms is 01:05; the stored 1920 by
        // 1080 at 90 degrees shows as 1080 wide and 1920 high.
        assertEquals(Arrays.asList("Name: a", "Path: " + a.getPath(), "Size: 3 B (3 bytes)",
                "Duration: 01:05", "Width: 1080", "Height: 1920", "Date taken: " + date), properties(activity));
        // Closes a's dialog before b's opens under the same tag.
        click(dialog(activity, "FRAGMENT_PROPERTIES_DIALOG"), AlertDialog.BUTTON_POSITIVE);
        settle();

        menu(activity, "b", R.id.properties);
        // Entries 4 and 5 are width and height, after name, path, size and duration.
        assertEquals(Arrays.asList("Width: 640", "Height: 480"), properties(activity).subList(4, 6));
    }

    @Test
    public void shareOffersTheFileProviderUriOrSaysTheFileIsGone() throws Exception {
        File a = video("Movies/a.mp4", 65000);
        File b = video("Movies/b.mp4", 5000);
        scan(a, b);
        MainActivity activity = library("Movies");

        menu(activity, "a", R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://com.lorleto.motionplayer.util.VideoFileProvider/external/Movies/a.mp4"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Registers a package that resolves the send intent, so the grant step has a receiver.
        ResolveInfo receiver = new ResolveInfo();
        receiver.activityInfo = new ActivityInfo();
        receiver.activityInfo.packageName = "other.app";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, receiver);
        List<String> granted = new ArrayList<>();
        // Wraps the activity to record each grantUriPermission call instead of granting it.
        VideoUtils.shareVideo(new ContextWrapper(activity) {
            @Override
            public void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
                granted.add(toPackage + " " + modeFlags);
            }
        }, VideoUtils.store.allVideos.getValue().stream().filter(v -> v.title.equals("a")).findFirst().get());
        // Exactly one read-only grant, to the registered package.
        assertEquals(Arrays.asList("other.app " + Intent.FLAG_GRANT_READ_URI_PERMISSION), granted);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        // The file is gone but its store row stays, so sharing b shows a toast and starts nothing.
        assertTrue(b.delete());
        menu(activity, "b", R.id.share);
        assertEquals("Could not share file", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Each rejected name leaves the dialog open for another try.
     */
    @Test
    public void renameKeepsTheDialogForAnEmptyTakenOrGoneName() throws Exception {
        File a = video("Movies/a.mp4", 65000);
        File b = video("Movies/b.mp4", 5000);
        scan(a, b);
        MainActivity activity = library("Movies");
        menu(activity, "a", R.id.rename);
        RenameDialogFragment rename = dialog(activity, "FRAGMENT_RENAME_DIALOG");

        // Whitespace alone counts as empty.
        rename.nameInput.setText("  ");
        click(rename, AlertDialog.BUTTON_POSITIVE);
        assertEquals("File name cannot be empty", ShadowToast.getTextOfLatestToast());
        assertTrue(rename.getDialog().isShowing());

        rename.nameInput.setText("b");
        click(rename, AlertDialog.BUTTON_POSITIVE);
        assertEquals("A file with this name already exists", ShadowToast.getTextOfLatestToast());
        // Neither file is touched when the name is taken.
        assertTrue(rename.getDialog().isShowing() && a.isFile() && b.isFile());

        // x/c names a file inside a folder x that Movies does not contain.
        rename.nameInput.setText("x/c");
        click(rename, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Could not rename file", ShadowToast.getTextOfLatestToast());
        // Even after the failure, the library's media observer is still registered.
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
                .contains(activity.mediaObserver));

        // With a deleted, a free name still fails with the missing-file message and creates no
        // c.mp4.
        assertTrue(a.delete());
        rename.nameInput.setText("c");
        click(rename, AlertDialog.BUTTON_POSITIVE);
        assertEquals("File does not exist", ShadowToast.getTextOfLatestToast());
        assertTrue(rename.getDialog().isShowing());
        assertFalse(new File(a.getParentFile(), "c.mp4").exists());
    }

    /**
     * Stop during a bulk delete lets the running deletions finish and drops the ones not yet
     * started.
     */
    @Test
    public void stopLetsRunningDeletionsFinishAndSkipsTheRest() throws Exception {
        int threads = VideoUtils.getThreadPoolSize();
        List<File> files = new ArrayList<>();
        // One file more than the pool has threads: a pool of 4 gives v0 to v4, so one deletion
        // must wait.
        for (int i = 0; i <= threads; i++) files.add(video("Movies/v" + i + ".mp4", 1000));
        Device.scan(app, files);
        // No folder is opened; the volume root lists Movies.
        MainActivity activity = library();
        menu(activity, "Movies", R.id.delete);

        // Holding the media store's write lock keeps the started deletions running.
        ContentProviderClient client = app.getContentResolver().acquireContentProviderClient("media");
        // Reaches the database through the test's media store provider, then releases the client.
        SQLiteDatabase store = ((MediaStoreProvider) client.getLocalContentProvider()).helper.getWritableDatabase();
        client.close();
        store.beginTransaction();
        click(dialog(activity, "FRAGMENT_DELETE_CONFIRMATION_DIALOG"), AlertDialog.BUTTON_POSITIVE);
        // Waits until each pool thread holds a deletion, which leaves one queued.
        assertTrue(Device.waitUntil(() -> DeleteProgressDialog.executor.getActiveCount() == threads, TIMEOUT));
        // The progress dialog's positive button is stop.
        DeleteProgressDialog.progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After stop, the total counts only the deletions already started.
        assertEquals(threads, DeleteProgressDialog.totalCount);
        // Ending the transaction lets the started deletions complete.
        store.endTransaction();

        assertTrue(Device.waitUntil(() -> dialog(activity, "FRAGMENT_DELETE_DIALOG") == null, TIMEOUT));
        settle();
        assertEquals(threads, DeleteProgressDialog.getCompletedCount());
        // Only the queued file, which never started, is left on disk.
        assertEquals(1, files.stream().filter(File::exists).count());
    }

    @Test
    public void videoIdByPathIsTheStoreRowOrMinusOne() throws Exception {
        File a = video("Movies/a.mp4", 1000);
        File b = video("Movies/b.mp4", 1000);
        Uri row = Device.scan(app, Arrays.asList(a, b)).get(b.getPath());
        assertEquals(ContentUris.parseId(row), VideoUtils.getVideoIdByPath(b.getPath()));
        // A path with no store row gives -1.
        assertEquals(-1, VideoUtils.getVideoIdByPath(new File(a.getParentFile(), "gone.mp4").getPath()));
    }

    /** Starts the library, opens the storage volume and then each named folder. */
    private MainActivity library(String... folders) {
        MainActivity activity = startLibrary();
        open(activity, 0);
        for (String folder : folders) open(activity, indexOf(activity, folder));
        return activity;
    }

    private void open(MainActivity activity, int position) {
        Device.row(list(activity), position).performClick();
        settle();
    }

    private int indexOf(MainActivity activity, String name) {
        List<String> rows = rows(activity);
        // Matching " | name | " keeps Movies from matching the row "folder | Movies2 | 1".
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).contains(" | " + name + " | ")) return i;
        // The message lists the rows that were there instead.
        throw new AssertionError(name + " not in " + rows);
    }

    private RecyclerView list(MainActivity activity) {
        return Device.findRecyclerView(activity.getWindow().getDecorView());
    }

    /** Picks the item in the more menu of the named row. */
    private void menu(MainActivity activity, String name, int itemId) {
        View row = Device.row(list(activity), indexOf(activity, name));
        View more = row.findViewById(R.id.view_holder_video_image_view_more);
        // Folder rows use a different more-button id than video rows.
        if (more == null) more = row.findViewById(R.id.view_holder_folder_image_view_more);
        more.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the item found by id, as a tap on it would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        settle();
    }

    @SuppressWarnings("unchecked")
    private <T extends DialogFragment> T dialog(MainActivity activity, String tag) {
        // findFragmentByTag returns null once the dialog is gone, which the wait conditions rely
        // on.
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void click(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        // Settles so that work started by the button has run before the caller asserts.
        settle();
    }

    /** Returns the confirmation's message, confirms it and waits until the progress dialog closes. */
    private String confirmDelete(MainActivity activity) {
        DialogFragment confirm = dialog(activity, "FRAGMENT_DELETE_CONFIRMATION_DIALOG");
        // The message is read before confirming, since confirming dismisses the dialog.
        TextView message = confirm.getDialog().findViewById(android.R.id.message);
        String text = message.getText().toString();
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        assertTrue(Device.waitUntil(() -> dialog(activity, "FRAGMENT_DELETE_DIALOG") == null, TIMEOUT));
        settle();
        return text;
    }

    private void metadata(File file, String rotation, String width, String height) {
        String path = file.getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, rotation);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height);
    }

    /** The rows of the properties dialog, "label: value". */
    private List<String> properties(MainActivity activity) {
        DialogFragment dialog = dialog(activity, "FRAGMENT_PROPERTIES_DIALOG");
        RecyclerView list = Device.findRecyclerView(dialog.getDialog().getWindow().getDecorView());
        // Lays out the list so its rows exist as views before they are read.
        Device.layout(list);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = Device.row(list, i);
            lines.add(((TextView) row.findViewById(R.id.view_holder_property_text_view_key)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.view_holder_property_text_view_value)).getText());
        }
        return lines;
    }
}
