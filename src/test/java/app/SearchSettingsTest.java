/*
 * Drives the library's search, settings and hidden-folders screens through their real views, then
 * checks AppSettings, the player fragment and the library list. The helpers open toolbar items,
 * type queries, pick list-preference values, click rows and read row texts through Device,
 * settling after each action so posted work and fragment transactions are done first. The tests
 * cover title search that reruns when new videos are scanned, settings that reach a live player,
 * hidden folders that drop videos from counts and search and survive a restart, unknown stored
 * values falling back to defaults, comparator order and storage volumes without hidden ones.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.StorageVolume;
import app.player.dialogs.DirectoryPickerDialog;
import app.player.dialogs.SettingsFragment;
import app.player.dialogs.VideoPlayerFragment;
import app.stubs.Device;
import app.util.CaseInsensitiveComparator;
import app.util.VideoUtils;
import app.video.store.AppSettings;

import com.lorleto.motionplayer.R;
import com.lorleto.motionplayer.activities.HiddenFoldersActivity;
import com.lorleto.motionplayer.activities.MainActivity;
import com.lorleto.motionplayer.activities.PlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SearchSettingsTest extends AppFixture {

    /** Opens search or settings through the library's toolbar menu. */
    Fragment open(MainActivity activity, int itemId, String tag) {
        // The fragment is only added once the transaction has run, which is why the settle comes
        // before findFragmentByTag; without it the lookup would find nothing.
        activity.toolbar.getMenu().performIdentifierAction(itemId, 0);
        settle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The rows of the first shown list under the view, sorted. */
    List<String> sorted(View root) {
        // Rows read as "video | title | mm:ss" or "folder | name | count" lines. Sorting them
        // makes each check independent of adapter order.
        List<String> rows = Device.rows(Device.findRecyclerView(root));
        Collections.sort(rows);
        return rows;
    }

    /** Types into the search screen's SearchView; returns the result rows. */
    List<String> type(Fragment search, String query) {
        // setQuery is called with submit false, so results must update on text change alone, as
        // they do while typing.
        Toolbar toolbar = search.getView().findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery(query, false);
        settle();
        return sorted(search.getView());
    }

    /** Picks a value in a list setting as its dialog does. */
    void choose(SettingsFragment settings, String key, String value) {
        ListPreference preference = settings.findPreference(key);
        // The change listener is called first and the value is stored only if the listener accepts
        // it, as the preference's own dialog does; calling setValue alone would skip the listener.
        if (preference.callChangeListener(value)) preference.setValue(value);
        settle();
    }

    /** Clicks the settings' hidden-folders row; returns the intent it started. */
    Intent clickHiddenFolders(MainActivity activity, SettingsFragment settings) {
        // Laying out first makes sure row 0, the hidden-folders preference, has a view to click.
        Device.layout(settings.getListView());
        Device.row(settings.getListView(), 0).performClick();
        // getNextStartedActivity returns the intent and removes it, so each call sees only
        // activities started since the last read.
        return shadowOf(activity).getNextStartedActivity();
    }

    HiddenFoldersActivity startHiddenFolders(Intent intent) {
        // setup() takes the activity through create, start and resume, so its list is shown before
        // it is read.
        HiddenFoldersActivity activity = Robolectric.buildActivity(HiddenFoldersActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /** The texts of a view in each row of the first shown list under the root. */
    List<String> texts(View root, int textId) {
        RecyclerView list = Device.findRecyclerView(root);
        Device.layout(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            texts.add(((TextView) Device.row(list, i).findViewById(textId)).getText().toString());
        return texts;
    }

    void pick(RecyclerView folders, String name) {
        // The name has to be among the listed directory names to give a real row index.
        int index = texts(folders, R.id.view_holder_directory_text_view).indexOf(name);
        Device.row(folders, index).performClick();
        settle();
    }

    @Test
    public void searchFiltersByTitleRerunsOnChangeAndPlays() throws Exception {
        scan(video("Movies/My CAT.mp4", 65000), video("Clips/dog.mp4", 5000));
        MainActivity activity = startLibrary();
        Fragment search = open(activity, R.id.search, "FRAGMENT_SEARCH");
        List<String> all = Arrays.asList("video | My CAT | 01:05", "video | dog | 00:05");
        assertEquals(all, sorted(search.getView()));
        assertEquals(Arrays.asList("video | My CAT | 01:05"), type(search, "cat"));
        assertEquals(all, type(search, "  "));

        // The query "Cat" stays typed while a new file is scanned; "cat toy" must appear without
        // typing again, which proves the search reruns when the library changes.
        type(search, "Cat");
        scan(video("Clips/cat toy.mp4", 3000));
        settle();
        assertEquals(Arrays.asList("video | My CAT | 01:05", "video | cat toy | 00:03"), sorted(search.getView()));

        RecyclerView results = Device.findRecyclerView(search.getView());
        // The title is read before the click, so the check below ties the current video to the
        // clicked row and not to a sorted position.
        String title = texts(results, R.id.view_holder_video_text_view_title).get(0);
        Device.row(results, 0).performClick();
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Playing from search queues only the clicked result, so the queue size is 1 even though
        // two results are shown.
        assertEquals(1, AppSettings.getInstance().queueLive.getValue().size());
        assertEquals(title, AppSettings.getInstance().currentVideoLive.getValue().title);
    }

    @Test
    public void settingsReachPlayerAndOpenHiddenFolders() throws Exception {
        scan(video("Movies/a.mp4", 65000));
        MainActivity activity = startLibrary();
        VideoUtils.playList(activity, AppSettings.getInstance().allVideos.getValue(), 0);
        // The player fragment comes from a real PlayerActivity, so the settings changes below must
        // reach a live player, not just the stored values.
        VideoPlayerFragment player = (VideoPlayerFragment) Robolectric.buildActivity(PlayerActivity.class)
                .setup().get().getSupportFragmentManager().findFragmentByTag("FRAGMENT_PLAYER");
        settle();

        SettingsFragment settings = (SettingsFragment) open(activity, R.id.settings, "FRAGMENT_SETTINGS");
        choose(settings, "SHARED_PREFERENCE_RESUME_MODE", "RESUME_MODE_RESET");
        choose(settings, "SHARED_PREFERENCE_FINISH_MODE", "FINISH_MODE_STOP");
        assertEquals("RESUME_MODE_RESET", AppSettings.getInstance().resumeMode.getValue());
        assertEquals("FINISH_MODE_STOP", AppSettings.getInstance().finishMode.getValue());
        assertEquals("RESUME_MODE_RESET", player.resumeMode);
        assertEquals("FINISH_MODE_STOP", player.finishMode);

        // The summary changes from singular to plural: one folder gives "1 hidden folder" and two
        // give "2 hidden folders".
        VideoUtils.addHiddenFolder(activity, "/x");
        settle();
        assertEquals("1 hidden folder", settings.findPreference("hidden_folders").getSummary().toString());
        VideoUtils.addHiddenFolder(activity, "/y");
        settle();
        assertEquals("2 hidden folders", settings.findPreference("hidden_folders").getSummary().toString());

        Intent intent = clickHiddenFolders(activity, settings);
        assertEquals(HiddenFoldersActivity.class.getName(), intent.getComponent().getClassName());
        HiddenFoldersActivity hidden = startHiddenFolders(intent);
        // The hidden-folders screen lists the folders in the order they were added.
        assertEquals(Arrays.asList("/x", "/y"), texts(hidden.getWindow().getDecorView(), R.id.view_holder_hidden_folder_text_view));
    }

    @Test
    public void hiddenFoldersAddRemoveAndSurviveRestart() throws Exception {
        // video() returns the created file, and its parent is the Clips folder that gets hidden
        // later; Clips/Sub/c.mp4 is nested under it and Clips2 only shares its name prefix.
        File clips = video("Clips/b.mp4", 5000).getParentFile();
        scan(video("Movies/a.mp4", 65000), new File(clips, "b.mp4"), video("Clips/Sub/c.mp4", 3000),
                video("Clips2/d.mp4", 4000));
        MainActivity activity = startLibrary();
        String volume = Device.externalStorage().getName();
        SettingsFragment settings = (SettingsFragment) open(activity, R.id.settings, "FRAGMENT_SETTINGS");
        HiddenFoldersActivity hidden = startHiddenFolders(clickHiddenFolders(activity, settings));

        hidden.findViewById(R.id.fragment_hidden_folders_floating_action_button).performClick();
        settle();
        DirectoryPickerDialog picker = (DirectoryPickerDialog) hidden.getSupportFragmentManager()
                .findFragmentByTag("FRAGMENT_DIRECTORIES_DIALOG");
        RecyclerView folders = picker.dialog.findViewById(R.id.fragment_directories_recycler_view);
        // The picker first lists storage volumes; picking the volume shows its top folders sorted
        // by name.
        pick(folders, volume);
        assertEquals(Arrays.asList("Clips", "Clips2", "Movies"), texts(folders, R.id.view_holder_directory_text_view));
        // Picking Clips opens that folder, and the positive button then hides the folder that is
        // open.
        pick(folders, "Clips");
        picker.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        List<String> clipsOnly = Arrays.asList(clips.getAbsolutePath());
        assertEquals(clipsOnly, texts(hidden.getWindow().getDecorView(), R.id.view_holder_hidden_folder_text_view));
        // With Clips hidden, b and nested c drop out, so the volume counts 2 (a and d); Clips2
        // stays visible, so the prefix alone does not hide it.
        assertEquals(Arrays.asList("folder | " + volume + " | 2"), rows(activity));
        activity.onBackPressed();
        Fragment search = open(activity, R.id.search, "FRAGMENT_SEARCH");
        assertEquals(Arrays.asList("video | a | 01:05", "video | d | 00:04"), sorted(search.getView()));

        // After the restart the hidden folder must still be listed and still be left out of the
        // counts.
        resetAppState();
        activity = startLibrary();
        assertEquals(Arrays.asList("folder | " + volume + " | 2"), rows(activity));
        hidden = startHiddenFolders(null);
        View hiddenRoot = hidden.getWindow().getDecorView();
        assertEquals(clipsOnly, texts(hiddenRoot, R.id.view_holder_hidden_folder_text_view));
        // Clicking the row's image removes the folder, which brings the count back to all 4 videos
        // and search back to 4 results.
        Device.row(Device.findRecyclerView(hiddenRoot), 0).findViewById(R.id.view_holder_hidden_folder_image_view).performClick();
        settle();
        assertEquals(Collections.emptyList(), texts(hiddenRoot, R.id.view_holder_hidden_folder_text_view));
        assertEquals(Arrays.asList("folder | " + volume + " | 4"), rows(activity));
        assertEquals(4, sorted(open(activity, R.id.search, "FRAGMENT_SEARCH").getView()).size());
    }

    @Test
    public void settingsMapUnknownValuesToAskAndStop() {
        SettingsFragment settings = (SettingsFragment) open(startLibrary(), R.id.settings, "FRAGMENT_SETTINGS");
        // Valid values are picked first, so the raw writes below differ from what is stored and
        // the preference listener sees an actual change.
        choose(settings, "SHARED_PREFERENCE_RESUME_MODE", "RESUME_MODE_RESUME");
        choose(settings, "SHARED_PREFERENCE_FINISH_MODE", "FINISH_MODE_CONTINUE");
        // The raw strings are written straight into the default SharedPreferences, so they skip
        // the list's choices; commit writes at once. The unknown resume value must map to
        // RESUME_MODE_ASK and the unknown finish value to FINISH_MODE_STOP.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("SHARED_PREFERENCE_RESUME_MODE", "RESUME")
                .putString("SHARED_PREFERENCE_FINISH_MODE", "CONTINUE").commit();
        settle();
        assertEquals("RESUME_MODE_ASK", AppSettings.getInstance().resumeMode.getValue());
        assertEquals("FINISH_MODE_STOP", AppSettings.getInstance().finishMode.getValue());
    }

    @Test
    public void caseInsensitiveComparatorOrders() {
        // Ignoring case, "/b" sorts before "/B2" because it is a prefix of it, and "/C" sorts
        // last. Strings that differ only in case compare as 0.
        List<String> paths = new ArrayList<>(Arrays.asList("/b", "/C", "/a", "/B2"));
        Collections.sort(paths, new CaseInsensitiveComparator());
        assertEquals(Arrays.asList("/a", "/b", "/B2", "/C"), paths);
        assertEquals(0, new CaseInsensitiveComparator().compare("/Abc", "/aBC"));
    }

    @Test
    public void storageVolumesLeaveOutHiddenOnes() {
        String primary = Device.externalStorage().getAbsolutePath();
        // The LiveData's list is changed in place, with no new value posted, so getStorageVolumes
        // must read the list as it is at call time.
        List<String> hidden = AppSettings.getInstance().hiddenFolders.getValue();
        // Neither a subfolder of the volume nor a path one character short of it, which is only a
        // string prefix, hides the volume; only the exact path does.
        hidden.add(primary + "/Movies");
        hidden.add(primary.substring(0, primary.length() - 1));
        assertTrue(volumePaths().contains(primary));
        hidden.add(primary);
        assertFalse(volumePaths().contains(primary));
    }

    List<String> volumePaths() {
        List<String> paths = new ArrayList<>();
        // Collects the path of each volume that getStorageVolumes returns.
        for (StorageVolume volume : VideoUtils.getStorageVolumes(app)) paths.add(volume.path);
        return paths;
    }
}
