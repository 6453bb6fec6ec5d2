package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.player.dialogs.CaptionsDialogFragment;
import app.player.dialogs.DirectoryPickerDialog;
import app.player.dialogs.VideoPlayerFragment;
import app.stubs.Device;
import app.util.VideoUtils;
import app.video.store.AppSettings;

import com.lorleto.motionplayer.R;
import com.lorleto.motionplayer.VideoDatabase;
import com.lorleto.motionplayer.activities.MainActivity;
import com.lorleto.motionplayer.activities.PlayerActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SubtitlesTest extends AppFixture {

    /**
     * Two cues: "Hello" from 1000 to 2500 ms and "World" from 4000 to 5000 ms, with nothing shown
     * in between.
     */
    static final String TWO_CUES = "1\n00:00:01,000 --> 00:00:02,500\nHello\n\n2\n00:00:04,000 --> 00:00:05,000\nWorld\n";

    ActivityController<PlayerActivity> controller;
    VideoPlayerFragment player;

    File file(String relativePath, String text) throws Exception {
        File file = new File(Device.externalStorage(), relativePath);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    static MediaPlayer preparedPlayer(String path) throws Exception {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(path);
        mediaPlayer.prepare();
        return mediaPlayer;
    }

    /** Starts the library, plays its first video and does the host's part. */
    void play() throws Exception {
        MainActivity main = startLibrary();
        VideoUtils.playList(main, VideoUtils.store.allVideos.getValue(), 0);
        player = startPlayer(main);
        controller = playerController;
        prepare(player);
    }

    /** Leaves the player and starts the app anew (the database stays on the device). */
    void restart() throws Exception {
        // A settle follows each step so work posted by one step runs before the next.
        controller.pause().stop();
        settle();
        controller.destroy();
        settle();
        resetAppState();
    }

    <T> T shown(Class<T> type) {
        List<Fragment> fragments = controller.get().getSupportFragmentManager().getFragments();
        // The search goes from the end, so the fragment added last wins. Null if none is of that
        // type.
        for (int i = fragments.size() - 1; i >= 0; i--)
            if (type.isInstance(fragments.get(i))) return type.cast(fragments.get(i));
        return null;
    }

    RecyclerView openCaptions() {
        player.captionsButton.performClick();
        settle();
        return shown(CaptionsDialogFragment.class).dialog.findViewById(R.id.fragment_captions_recycler_view);
    }

    static List<String> texts(RecyclerView list) {
        Device.layout(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = Device.row(list, i);
            // Fixed menu entries are plain TextView rows; picker rows hold their text in a child
            // view.
            TextView text = row instanceof TextView ? (TextView) row : row.findViewById(R.id.view_holder_directory_text_view);
            texts.add(text.getText().toString());
        }
        return texts;
    }

    void click(RecyclerView list, String text) {
        // The text must be shown in the list, since indexOf gives -1 otherwise.
        Device.row(list, texts(list).indexOf(text)).performClick();
        settle();
    }

    /** What the subtitle view shows once the playing video has been sought to the position. */
    String shownAt(int position) {
        player.seekTo(position);
        // Lets posted subtitle updates run after the seek.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return player.subtitleView.getText().toString();
    }

    String storedSubtitle() {
        Cursor cursor = VideoDatabase.getInstance().getOpenHelper().getReadableDatabase()
                .query("SELECT subtitle_path, subtitle FROM video");
        cursor.moveToFirst();
        // String.valueOf turns a null path into "null", so a cleared subtitle reads "null 0".
        String stored = new File(String.valueOf(cursor.getString(0))).getName() + " " + cursor.getInt(1);
        cursor.close();
        return stored;
    }

    @Test
    public void captionsListFilesBesideVideoAndChosenOneShowsAtCueTimesOfThatVideoOnly() throws Exception {
        scan(clip("Movies/a.mp4", 65000), clip("Movies/b.mp4", 65000));
        file("Movies/talk.srt", TWO_CUES);
        file("Movies/notes.txt", "x");
        play();
        RecyclerView list = openCaptions();
        // Three fixed entries, then only the .srt files in the video's folder; notes.txt is left
        // out.
        assertEquals(Arrays.asList("Select…", "Off", "Clear", "talk.srt"), texts(list));
        click(list, "talk.srt");
        assertEquals("Hello", shownAt(1500));
        // 3000 ms lies between the two cues.
        assertEquals("", shownAt(3000));
        assertEquals("World", shownAt(4200));

        player.skipNextButton.performClick();
        settle();
        prepare(player);
        // The subtitle chosen belongs to the first video only.
        assertNull(player.subtitlePath);
        assertEquals("", shownAt(1500));
    }

    @Test
    public void selectBrowsesFoldersAndPickedFileBecomesSubtitle() throws Exception {
        scan(clip("Movies/a.mp4", 65000));
        file("Subs/x.srt", TWO_CUES);
        file("Subs/readme.txt", "x");
        new File(Device.externalStorage(), "Subs/Deep").mkdirs();
        play();
        click(openCaptions(), "Select…");
        DirectoryPickerDialog picker = shown(DirectoryPickerDialog.class);
        RecyclerView list = picker.dialog.findViewById(R.id.fragment_directories_recycler_view);
        // The picker starts at the volume list.
        assertEquals(Arrays.asList(Device.externalStorage().getName()), texts(list));
        click(list, Device.externalStorage().getName());
        assertEquals(Arrays.asList("Movies", "Subs"), texts(list));
        click(list, "Subs");
        // Only folders and .srt files are listed, so readme.txt is left out.
        assertEquals(Arrays.asList("Deep", "x.srt"), texts(list));
        // The neutral button goes up one level.
        picker.dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        assertEquals(Arrays.asList("Movies", "Subs"), texts(list));
        click(list, "Subs");
        click(list, "x.srt");
        assertEquals(new File(Device.externalStorage(), "Subs/x.srt").getAbsolutePath(), player.subtitlePath);
        // A file picked from another folder is also offered in the captions menu afterwards.
        assertEquals(Arrays.asList("Select…", "Off", "Clear", "x.srt"), texts(openCaptions()));
    }

    @Test
    public void offHidesSubtitlesAndClearForgetsThem() throws Exception {
        scan(clip("Movies/a.mp4", 65000));
        file("Movies/a.srt", TWO_CUES);
        play();
        click(openCaptions(), "a.srt");
        click(openCaptions(), "Off");
        assertEquals("", shownAt(1500));
        // Off keeps the stored path and sets the subtitle column to 0.
        assertEquals("a.srt 0", storedSubtitle());
        click(openCaptions(), "Clear");
        assertNull(player.currentVideo.subtitlePath);
        assertEquals("null 0", storedSubtitle());
    }

    @Test
    public void subtitleAndItsStateComeBackWhenPlayedAgain() throws Exception {
        // Set before the first play so both restarts run under resume mode.
        AppSettings.getInstance().setResumeMode("RESUME_MODE_RESUME");
        scan(clip("Movies/a.mp4", 65000));
        file("Subs/x.srt", TWO_CUES);
        play();
        click(openCaptions(), "Select…");
        RecyclerView picker = shown(DirectoryPickerDialog.class).dialog.findViewById(R.id.fragment_directories_recycler_view);
        click(picker, Device.externalStorage().getName());
        click(picker, "Subs");
        click(picker, "x.srt");
        restart();
        play();
        assertEquals("Hello", shownAt(1500));
        click(openCaptions(), "Off");
        restart();
        play();
        assertNull(player.subtitlePath);
        assertEquals("", shownAt(1500));
        // After Off and a restart no subtitle is in use, yet the file is still offered in the
        // menu.
        assertEquals(Arrays.asList("Select…", "Off", "Clear", "x.srt"), texts(openCaptions()));
    }

    @Test
    public void parseSubtitleTimeReadsHoursToMillis() {
        // 1 h + 2 min + 3 s + 450 ms = 3600000 + 120000 + 3000 + 450 = 3723450.
        assertEquals(3723450, VideoPlayerFragment.parseSubtitleTime("01:02:03,450"));
        assertEquals(7, VideoPlayerFragment.parseSubtitleTime("00:00:00,007"));
    }

    VideoPlayerFragment loaded(String text) throws Exception {
        VideoPlayerFragment fragment = new VideoPlayerFragment();
        File file = file("s.srt", text);
        // Runs the load on the test thread with no executor, so the cues are in place when it
        // returns.
        new VideoPlayerFragment.SubtitleLoadTask(fragment, file.getAbsolutePath()).doInBackground(null);
        // The file is closed once read: no descriptor of this process still points at it.
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            // A descriptor that is listed may be closed before its link is read; that counts as
            // not pointing at the file.
            for (Path descriptor : descriptors)
                try {
                    assertNotEquals(file.toPath(), Files.readSymbolicLink(descriptor));
                } catch (NoSuchFileException closedMeanwhile) {
                }
        }
        return fragment;
    }

    static List<String> cues(VideoPlayerFragment fragment) {
        List<String> cues = new ArrayList<>();
        // Each cue shows as "start-end text", keyed by its start time.
        fragment.subtitleCues.forEach((start, row) -> cues.add(start + "-" + row.endTime + " " + row.text));
        return cues;
    }

    @Test
    public void subtitleLoadTaskReadsCuesUntilMalformedOne() throws Exception {
        assertEquals(Arrays.asList("1000-2500 Hello", "4000-5000 World"), cues(loaded(TWO_CUES)));
        // Text lines of one cue are joined with a line break.
        assertEquals(Arrays.asList("1000-2000 One\nTwo"),
                cues(loaded("1\n00:00:01,000 --> 00:00:02,000\nOne\nTwo\n")));
        // A malformed timing line ends the read: the valid cue after it is dropped as well.
        assertEquals(Arrays.asList("1000-2500 Hello", "4000-5000 World"),
                cues(loaded(TWO_CUES + "\n3\n00:00:06 -> 7\nBad\n\n4\n00:00:08,000 --> 00:00:09,000\nLater\n")));
    }

    @Test
    public void updateSubtitleTextShowsCueFromStartToEndOnly() throws Exception {
        VideoPlayerFragment fragment = loaded(TWO_CUES);
        fragment.subtitlePath = "s.srt";
        fragment.subtitleView = new TextView(app);
        fragment.currentVideo = new app.model.VideoItem();
        // The media player field is static, so it is shared by every fragment instance.
        VideoPlayerFragment.mediaPlayer = preparedPlayer(clip("Movies/a.mp4", 65000).getAbsolutePath());
        List<String> shown = new ArrayList<>();
        // Positions sit on both sides of each cue edge. Start and end are both inclusive: 2500
        // still shows "Hello" and 2501 does not.
        for (int position : new int[]{999, 1000, 2500, 2501, 3999, 4000, 5000, 5001}) {
            shadowOf(VideoPlayerFragment.mediaPlayer).setCurrentPosition(position);
            fragment.updateSubtitleText();
            shown.add(fragment.subtitleView.getText().toString());
        }
        assertEquals(Arrays.asList("", "Hello", "Hello", "", "", "World", "World", ""), shown);
    }
}
