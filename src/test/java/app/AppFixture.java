package app;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaMetadataRetriever;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.player.dialogs.RenameDialogFragment;
import app.player.dialogs.VideoPlayerFragment;
import app.stubs.Device;
import app.util.VideoUtils;
import app.video.store.AppSettings;
import app.video.store.VideoTasks;

import com.lorleto.motionplayer.VideoDatabase;
import com.lorleto.motionplayer.VideoService;
import com.lorleto.motionplayer.activities.MainActivity;
import com.lorleto.motionplayer.activities.PlayerActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up for the app's tests: a fresh app state per test (the app keeps its state in
 * statics, which outlive one Robolectric application), videos on the device's storage indexed by
 * the media scanner stand-in, and the library screen started and settled.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppFixture {

    /**
     * Upper bound for every settle and waitUntil in the tests.
     */
    public static final long TIMEOUT = 20000;

    public Application app;
    public VideoService service;
    public ActivityController<PlayerActivity> playerController;

    @Before
    public void resetAppState() throws ReflectiveOperationException {
        app = RuntimeEnvironment.getApplication();
        // Cleared first, so that getInstance below builds a new AppSettings with this test's
        // preferences.
        AppSettings.instance = null;
        AppSettings.preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // VideoUtils shares the preferences and the store with AppSettings.
        VideoUtils.preferences = AppSettings.preferences;
        VideoUtils.store = AppSettings.getInstance();
        // The next getInstance builds a database for this test's application.
        VideoDatabase.instance = null;
        VideoTasks.instance = null;
        MainActivity.instance = null;
        // Would otherwise keep the previous test's item.
        RenameDialogFragment.selectedItem = null;
        // FileProvider keeps the roots it read, and the storage folder differs from test to test.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, hence setAccessible and get(null).
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Writes a video file under the device's storage with the given duration. */
    public File video(String relativePath, int durationMillis) throws IOException {
        File file = new File(Device.externalStorage(), relativePath);
        file.getParentFile().mkdirs();
        // Three bytes are enough; the metadata below makes the file a video, and the properties
        // test expects a size of 3 B.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // The retriever answers only for this exact absolute path.
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMillis));
        return file;
    }

    /** A video the player can play: also its rotation for the retriever and its media for the
     * media player. */
    public File clip(String relativePath, int durationMillis) throws IOException {
        File file = video(relativePath, durationMillis);
        // Rotation "0" keeps the width and height as reported.
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        // The media player can prepare this path only with media info; the 0 is its preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
        return file;
    }

    /** Indexes the files through the media scanner stand-in. */
    public void scan(File... files) {
        Device.scan(app, java.util.Arrays.asList(files));
    }

    /** Grants the storage permission, starts the library and waits for it to load. */
    public MainActivity startLibrary() {
        // Granted before setup, so onCreate loads the queue instead of asking for permission.
        Device.grantStoragePermissions();
        // setup runs create, start, post-create, resume and visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Runs the main thread and the background tasks until nothing is left to do. */
    public void settle() {
        Device.settle(TIMEOUT);
    }

    /** Starts the player that the activity asked for, with VideoService bound as on a device. */
    public VideoPlayerFragment startPlayer(Activity from) {
        // The service is built directly, and binding to it returns the binder a plain intent gets,
        // LocalBinder.
        service = Robolectric.buildService(VideoService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VideoService.class),
                service.onBind(new Intent(app, VideoService.class)));
        // Uses the intent the library started, so the player gets its extras as it would on a
        // device.
        playerController = Robolectric.buildActivity(PlayerActivity.class,
                shadowOf(from).getNextStartedActivity()).setup();
        settle();
        return (VideoPlayerFragment) playerController.get().getSupportFragmentManager()
                .findFragmentByTag("FRAGMENT_PLAYER");
    }

    /** The device prepares the video view's media and reports it prepared. */
    public MediaPlayer prepare(VideoPlayerFragment player) throws IOException {
        MediaPlayer mediaPlayer = new MediaPlayer();
        // The video view's path, so the media info registered by clip applies.
        mediaPlayer.setDataSource(shadowOf(player.videoView).getVideoPath());
        mediaPlayer.prepare();
        // The prepared listener is called directly with this prepared player.
        shadowOf(player.videoView).getOnPreparedListener().onPrepared(mediaPlayer);
        settle();
        // The connection is bound now; binding it again brings no second onServiceConnected.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, VideoService.class));
        return mediaPlayer;
    }

    public List<String> rows(MainActivity activity) {
        RecyclerView list = Device.findRecyclerView(activity.getWindow().getDecorView());
        // Lays the list out first; without layout there are no rows to read.
        Device.layout(list);
        return Device.rows(list);
    }
}
