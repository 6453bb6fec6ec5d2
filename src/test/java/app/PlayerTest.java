/*
 * Robolectric tests of the video player. Most tests index clips, open the library, tap a video
 * row, start the player it requested and prepare its media player. They then drive buttons, seek
 * bar drags, timed looper idles, media session commands, audio focus changes and dialogs, and
 * check the position, the playing file, the queue position and the repeat or resume settings.
 * open() sets the settings, the library activity and list, the PlayerActivity controller and the
 * player fragment, and the helpers within a test share these fields. Each helper settles after
 * acting, so posted callbacks and timers run. The last tests call AppSettings and
 * VideoPlayerFragment directly.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.model.VideoItem;
import app.player.dialogs.CaptionsDialogFragment;
import app.player.dialogs.QueueDialogFragment;
import app.player.dialogs.RenameDialogFragment;
import app.player.dialogs.VideoPlayerFragment;
import app.stubs.Device;
import app.util.VideoUtils;
import app.video.store.AppSettings;
import app.video.store.VideoTasks;

import com.lorleto.motionplayer.R;
import com.lorleto.motionplayer.VideoDatabase;
import com.lorleto.motionplayer.activities.MainActivity;
import com.lorleto.motionplayer.activities.PlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlayerTest extends AppFixture {

    AppSettings settings;
    MainActivity library;
    RecyclerView libraryList;
    ActivityController<PlayerActivity> controller;
    VideoPlayerFragment player;
    /**
     * Counts the clips made so far by this test instance; it sets each clip's modification time.
     */
    int clips;

    /** A playable video, listed after the ones made before it. */
    @Override
    public File clip(String path, int duration) throws IOException {
        File file = super.clip(path, duration);
        // The first clip gets 2000000000000 − 1000, the second − 2000, and so on, making each clip
        // one second older than the one before it.
        file.setLastModified(2000000000000L - 1000L * ++clips);
        return file;
    }

    /** Starts the library, opens the storage folder and taps the video row, then starts the player
     * it asked for. */
    void open(int row) {
        library = startLibrary();
        settings = AppSettings.getInstance();
        libraryList = Device.findRecyclerView(library.getWindow().getDecorView());
        // Lays the list out so its row views exist before they are clicked.
        Device.layout(libraryList);
        // At the root, row 0 is the storage folder; the row argument then picks a clip inside it.
        Device.row(libraryList, 0).performClick();
        settle();
        Device.row(libraryList, row).performClick();
        settle();
        // startPlayer takes the library, which has just asked for PlayerActivity; its controller
        // is kept for lifecycle and configuration calls.
        player = startPlayer(library);
        controller = playerController;
    }

    void idle(long millis) {
        // Moves the main looper clock forward, running delayed tasks that fall due within millis,
        // before settling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    void tap(View view) {
        view.performClick();
        settle();
    }

    int position() {
        // Reads the position from the media player held in VideoPlayerFragment's static field.
        return VideoPlayerFragment.mediaPlayer.getCurrentPosition();
    }

    /** At the position, give or take the playing time the steps of the test take. */
    void assertAt(int expected) {
        // For example, an expected value of 120000 accepts positions from 120000 to 124999.
        assertTrue(position() + " for " + expected, position() >= expected && position() < expected + 5000);
    }

    String playing() {
        // The video view's path is reduced to a file name such as a.mp4.
        return new File(shadowOf(player.videoView).getVideoPath()).getName();
    }

    /** The system hands a transport command to the session, as for a headset or lock screen. */
    void press(String command) {
        // mCbStub is the session's binder-side callback; calling onPause, onPlay and similar on it
        // with a package name and two zero ints follows the path a system command takes.
        Object systemSide = ReflectionHelpers.getField(player.mediaSession.getMediaSession(), "mCbStub");
        ReflectionHelpers.callInstanceMethod(systemSide, command, ClassParameter.from(String.class, "android"),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0));
        settle();
    }

    @Test
    public void playbackControlsAndQueueMoves() throws Exception {
        File a = clip("a.mp4", 600000);
        scan(a, clip("b.mp4", 600000));
        VideoItem saved = new VideoItem();
        // The id is looked up by path so the stored record belongs to the scanned a.mp4.
        saved.id = VideoUtils.getVideoIdByPath(a.getAbsolutePath());
        saved.position = 30000;
        new VideoTasks.InsertVideoTask(VideoDatabase.getInstance().getVideoDao()).execute(saved);
        settle();
        // A saved position of 30000 ms together with resume mode makes a start at 30 s.
        AppSettings.getInstance().setResumeMode("RESUME_MODE_RESUME");
        open(0);
        MediaPlayer mediaPlayer = prepare(player);
        assertTrue(player.isPlaying());
        assertAt(30000);

        tap(player.playPauseButton);
        assertFalse(mediaPlayer.isPlaying());
        tap(player.playPauseButton);
        assertTrue(mediaPlayer.isPlaying());

        // Drives the listener as a user drag would (touch start, move to 120000, touch stop);
        // playback continues and lands at 120 s.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(player.seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(player.seekBar);
        drag.onProgressChanged(player.seekBar, 120000, true);
        drag.onStopTrackingTouch(player.seekBar);
        settle();
        assertTrue(mediaPlayer.isPlaying());
        assertAt(120000);

        // Each skip button jumps 10 s, forward or back.
        tap(player.skipNext10Button);
        assertAt(130000);
        tap(player.skipPrevious10Button);
        assertAt(120000);

        player.skipNext10Button.performLongClick();
        idle(1000); // held: a jump now and one every 500 ms
        assertFalse(mediaPlayer.isPlaying());
        // After 1 s of holding, jumps at 0, 500 and 1000 ms take 120 s to at least 150 s, with
        // playback paused.
        assertTrue(position() >= 150000);
        // Tapping after the hold ends the repeats: playback resumes and stays within 5 s of the
        // released position, so no further jumps happened.
        tap(player.skipNext10Button);
        int released = position();
        idle(1000);
        assertTrue(mediaPlayer.isPlaying());
        assertTrue(position() < released + 5000);

        // On the first of two queue items, previous is disabled and next enabled; the two states
        // swap on b.
        assertFalse(player.skipPreviousButton.isEnabled());
        assertTrue(player.skipNextButton.isEnabled());
        tap(player.skipNextButton);
        assertEquals("b.mp4", playing());
        assertTrue(player.skipPreviousButton.isEnabled());
        assertFalse(player.skipNextButton.isEnabled());
        tap(player.skipPreviousButton);
        assertEquals("a.mp4", playing());
        assertFalse(player.skipPreviousButton.isEnabled());
        assertTrue(player.skipNextButton.isEnabled());
    }

    @Test
    public void endOfVideoPlaysTheNext() throws Exception {
        scan(clip("a.mp4", 5000), clip("b.mp4", 5000));
        open(0);
        prepare(player);
        // Both clips last 5 s, so idling 6 s lets a finish; completion moves the queue to index 1
        // and b plays.
        idle(6000);
        assertEquals(1, VideoUtils.getQueuePosition());
        assertEquals("b.mp4", playing());
    }

    @Test
    public void screenControls() throws Exception {
        scan(clip("a.mp4", 600000), clip("b.mp4", 600000));
        open(0);
        prepare(player);
        // Each tap on the root view toggles the toolbar.
        tap(player.rootView);
        assertEquals(View.VISIBLE, player.toolbar.getVisibility());
        tap(player.rootView);
        assertEquals(View.INVISIBLE, player.toolbar.getVisibility());

        // Show the controls, then lock; within 2 s the lock button hides as well.
        tap(player.rootView);
        tap(player.lockButton);
        idle(2000);
        assertEquals(View.INVISIBLE, player.lockButton.getVisibility());
        // A tap while locked shows only the lock button, and every other control stays hidden.
        tap(player.rootView);
        assertEquals(View.VISIBLE, player.lockButton.getVisibility());
        assertTrue(player.lockButton.isShown());
        for (View other : Arrays.asList(player.toolbar, player.seekBar, player.playPauseButton,
                player.rotationButton, player.repeatButton, player.captionsButton))
            assertFalse(other.isShown());
        tap(player.lockButton);
        assertTrue(player.toolbar.isShown() && player.seekBar.isShown() && player.playPauseButton.isShown());

        // From portrait, rotation requests sensor landscape; the configuration change is then
        // delivered so the next tap sees landscape and asks for sensor portrait.
        tap(player.rotationButton);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, controller.get().getRequestedOrientation());
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        tap(player.rotationButton);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, controller.get().getRequestedOrientation());

        // Three taps cycle on, single and off, toasting each mode and ending with REPEAT_MODE_OFF
        // stored.
        for (String mode : new String[]{"on", "single", "off"}) {
            tap(player.repeatButton);
            assertEquals("Repeat mode: " + mode, ShadowToast.getTextOfLatestToast());
        }
        assertEquals("REPEAT_MODE_OFF", settings.repeatModeLive.getValue());
    }

    @Test
    public void resumeByMode() throws Exception {
        scan(clip("a.mp4", 600000), clip("b.mp4", 600000));
        open(0);
        prepare(player);
        // Each step sets a mode, jumps 20 s into a, moves to b and back to a, and then checks
        // whether a resumes past 20 s.
        for (String[] step : new String[][]{{"RESUME_MODE_ASK", "resume"}, {"RESUME_MODE_ASK", "no"},
                {"RESUME_MODE_RESUME", ""}, {"RESUME_MODE_RESET", ""}}) {
            settings.setResumeMode(step[0]);
            tap(player.skipNext10Button);
            tap(player.skipNext10Button);
            // Until a seek completes the stand-in player reports the old position (a device's, the
            // target), and a progress tick falling due within the tap stores it; the next tick,
            // 100 ms on, stores where the jumps got to.
            idle(100);
            tap(player.skipNextButton);
            tap(player.skipPreviousButton);
            // In ask mode the dialog appears while b is still showing; a plays only once an answer
            // is tapped.
            if (step[0].equals("RESUME_MODE_ASK")) {
                assertEquals("b.mp4", playing());
                AlertDialog dialog = player.resumeDialog.resumeDialog;
                assertTrue(dialog.isShowing());
                tap(dialog.getButton(step[1].equals("resume") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE));
            }
            assertEquals("a.mp4", playing());
            prepare(player);
            // a resumes after "resume" in ask mode and always in resume mode; "no" and reset start
            // below 20 s.
            boolean resumes = step[1].equals("resume") || step[0].equals("RESUME_MODE_RESUME");
            assertEquals(step[0] + " " + step[1], resumes, position() >= 20000);
        }
    }

    @Test
    public void queueDialogAndLibraryMenus() throws Exception {
        scan(clip("a.mp4", 600000), clip("b.mp4", 600000), clip("c.mp4", 600000));
        open(0);
        prepare(player);
        // The queue starts as [a, b, c] at index 0. Adding row 1 (b) gives [a, b, c, b]; play_next
        // on row 2 (c) inserts after index 0, giving a, c, b, c, b.
        for (int[] rowAndItem : new int[][]{{1, R.id.add_to_queue}, {2, R.id.play_next}}) {
            Device.row(libraryList, rowAndItem[0]).findViewById(R.id.view_holder_video_image_view_more).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            menu.getMenu().performIdentifierAction(rowAndItem[1], 0);
            settle();
        }

        player.toolbar.getMenu().performIdentifierAction(R.id.queue, 0);
        settle();
        QueueDialogFragment queue = (QueueDialogFragment) player.fragmentManager.findFragmentByTag("FRAGMENT_QUEUE");
        RecyclerView list = Device.findRecyclerView(queue.dialog.getWindow().getDecorView());
        Device.layout(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView title = Device.row(list, i).findViewById(R.id.view_holder_video_text_view_title);
            // The current item's title is drawn in red, which is marked here with an asterisk.
            rows.add(title.getText() + (title.getCurrentTextColor() == Color.RED ? "*" : ""));
        }
        assertEquals(Arrays.asList("a*", "c", "b", "c", "b"), rows);

        // Tapping row 2 moves the queue to index 2 and plays b.
        tap(Device.row(list, 2));
        assertEquals(2, VideoUtils.getQueuePosition());
        assertEquals("b.mp4", playing());

        // The negative button clears the queue, and with nothing left to play the player finishes.
        tap(queue.dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals("Queue cleared", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.queueLive.getValue().isEmpty());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void mediaButtonsReachThePlayer() throws Exception {
        scan(clip("a.mp4", 600000), clip("b.mp4", 600000), clip("c.mp4", 600000));
        // Row 1 is b, so the queue is at index 1.
        open(1);
        prepare(player);
        // The player's session token is the one the bound service exposes.
        assertSame(player.mediaSession.getSessionToken(), service.getSessionToken());

        press("onPause");
        assertFalse(player.isPlaying());
        press("onPlay");
        assertTrue(player.isPlaying());
        // A single next applies only after a delay: the index is still 1 at once and 2 after 700
        // ms.
        press("onNext");
        assertEquals(1, VideoUtils.getQueuePosition());
        idle(700);
        assertEquals(2, VideoUtils.getQueuePosition());
        // Two quick nexts from index 2 leave it at 1 straight away, and it is still 1 after 700
        // ms.
        press("onNext");
        press("onNext");
        assertEquals(1, VideoUtils.getQueuePosition());
        idle(700);
        assertEquals(1, VideoUtils.getQueuePosition());
        press("onPrevious");
        assertEquals(0, VideoUtils.getQueuePosition());

        // Pausing and stopping the player activity unbinds exactly the player's own service
        // connection.
        controller.pause().stop();
        assertEquals(Arrays.asList(player.serviceConnection), shadowOf(app).getUnboundServiceConnections());
    }

    @Test
    public void duckedVolumeComesBackOnFocusGain() throws Exception {
        scan(clip("a.mp4", 600000));
        open(0);
        MediaPlayer mediaPlayer = prepare(player);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(app.getSystemService(AudioManager.class))
                .getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
        // Ducking drops the left volume to 0.2; regaining focus restores 1.0 with playback still
        // running.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.2F, shadowOf(mediaPlayer).getLeftVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0F, shadowOf(mediaPlayer).getLeftVolume(), 0);
        assertTrue(mediaPlayer.isPlaying());
    }

    List<String> dialogs() {
        // Collects fragment tags starting with FRAGMENT_, which covers the player and any open
        // dialogs.
        List<String> tags = new ArrayList<>();
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments())
            if (fragment.getTag().startsWith("FRAGMENT_")) tags.add(fragment.getTag());
        return tags;
    }

    @Test
    public void dialogsWithoutTheirItemOrPermissionCloseAtOnce() throws Exception {
        AppSettings.getInstance().setResumeMode("RESUME_MODE_RESUME");
        scan(clip("a.mp4", 600000));
        open(0);
        prepare(player);
        // Rename opens its dialog; with its static item cleared, the dialog restored by recreate
        // has nothing to show and closes, leaving only the player.
        player.toolbar.getMenu().performIdentifierAction(R.id.rename, 0);
        settle();
        RenameDialogFragment.selectedItem = null; // as in a new process
        controller.recreate();
        settle();
        assertEquals(Arrays.asList("FRAGMENT_PLAYER"), dialogs());

        // Recreation made a new player fragment, so it is fetched again by tag.
        player = (VideoPlayerFragment) controller.get().getSupportFragmentManager().findFragmentByTag("FRAGMENT_PLAYER");
        prepare(player);
        tap(player.captionsButton);
        RecyclerView captions = ((CaptionsDialogFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("FRAGMENT_CAPTIONS_DIALOG")).dialog.findViewById(R.id.fragment_captions_recycler_view);
        Device.layout(captions);
        // With write permission denied, tapping the first caption row, reopening captions and
        // opening the queue and properties leave no dialog open.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(Device.row(captions, 0));
        tap(player.captionsButton);
        for (int item : new int[]{R.id.queue, R.id.properties}) {
            player.toolbar.getMenu().performIdentifierAction(item, 0);
            settle();
        }
        assertEquals(Arrays.asList("FRAGMENT_PLAYER"), dialogs());
        controller.recreate();
        settle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void playerWithoutVideoClosesAtOnce() {
        Device.grantStoragePermissions();
        // With nothing queued, PlayerActivity finishes at once and shows a toast.
        ActivityController<PlayerActivity> empty = Robolectric.buildActivity(PlayerActivity.class).setup();
        settle();
        assertTrue(empty.get().isFinishing());
        assertEquals("Could not find video", ShadowToast.getTextOfLatestToast());
        // Drives the controller through pause, stop and destroy after the checks.
        empty.pause().stop().destroy();
    }

    @Test
    public void setQueueIndexFallsBackToFirstOrNone() {
        AppSettings settings = AppSettings.getInstance();
        VideoItem first = new VideoItem();
        settings.setQueue(new ArrayList<>(Arrays.asList(first, new VideoItem())));
        // On a two-item queue, both 2 (past the end) and -1 fall back to index 0 and the first
        // item.
        for (int invalid : new int[]{2, -1}) {
            settings.setQueueIndex(invalid);
            assertEquals(0, (int) settings.queueIndexLive.getValue());
            assertSame(first, settings.currentVideoLive.getValue());
        }
        // On an empty queue any index becomes -1 with no current video, and -1 is saved; the
        // default of 5 would show through if the key had not been written.
        settings.setQueue(new ArrayList<>());
        settings.setQueueIndex(0);
        assertEquals(-1, (int) settings.queueIndexLive.getValue());
        assertNull(settings.currentVideoLive.getValue());
        assertEquals(-1, AppSettings.preferences.getInt("SHARED_PREFERENCE_QUEUE_INDEX", 5));
    }

    @Test
    public void setTitleSkipsOnlyTheSameTitle() {
        AppSettings settings = AppSettings.getInstance();
        // The current repeat mode string is passed as the title, and titleLive then holds that
        // same string.
        settings.setTitle(settings.repeatModeLive.getValue());
        assertEquals(settings.repeatModeLive.getValue(), settings.titleLive.getValue());
    }

    @Test
    public void playbackCompleteByRepeatAndFinishMode() throws Exception {
        scan(clip("a.mp4", 600000), clip("b.mp4", 600000));
        open(0);
        MediaPlayer mediaPlayer = prepare(player);
        // repeat mode, finish mode, index at the end, index after it (-1: paused where it was)
        Object[][] cases = {
                {"REPEAT_MODE_OFF", "FINISH_MODE_CONTINUE", 0, 1}, {"REPEAT_MODE_OFF", "FINISH_MODE_CONTINUE", 1, -1},
                {"REPEAT_MODE_OFF", "FINISH_MODE_STOP", 0, -1},
                {"REPEAT_MODE_ON", "FINISH_MODE_CONTINUE", 0, 1}, {"REPEAT_MODE_ON", "FINISH_MODE_CONTINUE", 1, 0},
                {"REPEAT_MODE_ON", "FINISH_MODE_STOP", 0, -1}, {"REPEAT_MODE_ON", "FINISH_MODE_STOP", 1, -1},
                {"REPEAT_MODE_SINGLE", "FINISH_MODE_CONTINUE", 1, 1}, {"REPEAT_MODE_SINGLE", "FINISH_MODE_STOP", 0, 0}};
        // Each case seeks to 590 s of 600 s, starts playback and calls the completion listener
        // directly.
        for (Object[] c : cases) {
            String name = Arrays.toString(c);
            settings.setRepeatMode((String) c[0]);
            settings.setFinishMode((String) c[1]);
            settings.setQueueIndex((Integer) c[2]);
            mediaPlayer.seekTo(590000);
            mediaPlayer.start();
            settle();
            player.completionListener.onCompletion(mediaPlayer);
            settle();
            int next = (Integer) c[3];
            // For -1 the index must stay where it was and playback must stop. For example, OFF
            // with CONTINUE at the last index 1 stays paused, while ON with CONTINUE at 1 wraps to
            // 0. SINGLE must be playing again within its first 5 s.
            assertEquals(name, next < 0 ? c[2] : next, VideoUtils.getQueuePosition());
            if (next < 0) assertFalse(name, mediaPlayer.isPlaying());
            if (c[0].equals("REPEAT_MODE_SINGLE")) assertTrue(name, mediaPlayer.isPlaying() && position() < 5000);
        }
    }

    @Test
    public void shouldRestartAtStartEndOrFinished() {
        VideoPlayerFragment fragment = new VideoPlayerFragment();
        fragment.currentVideo = new VideoItem();
        fragment.currentVideo.duration = 60000;
        // With a 60000 ms duration, a restart is expected at position 0, at or past the end
        // (60000, 70000), or when finished is set; unfinished at 30000 gives no restart.
        for (int[] positionFinishedRestart : new int[][]{{0, 0, 1}, {60000, 0, 1}, {70000, 0, 1}, {30000, 1, 1}, {30000, 0, 0}}) {
            fragment.currentVideo.position = positionFinishedRestart[0];
            fragment.currentVideo.finished = positionFinishedRestart[1] == 1;
            assertEquals(positionFinishedRestart[2] == 1, fragment.shouldRestart());
        }
    }
}
