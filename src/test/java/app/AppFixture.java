package app;

import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.player.dialogs.RenameDialogFragment;
import app.stubs.Device;
import app.util.VideoUtils;
import app.video.store.AppSettings;
import app.video.store.VideoTasks;

import com.lorleto.motionplayer.VideoDatabase;
import com.lorleto.motionplayer.activities.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/**
 * Shared set-up for the app's tests: a fresh app state per test (the app keeps its state in
 * statics, which outlive one Robolectric application), videos on the device's storage indexed by
 * the media scanner stand-in, and the library screen started and settled.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppFixture {

    public static final long TIMEOUT = 20000;

    public Application app;

    @Before
    public void resetAppState() throws ReflectiveOperationException {
        app = RuntimeEnvironment.getApplication();
        AppSettings.instance = null;
        AppSettings.preferences = PreferenceManager.getDefaultSharedPreferences(app);
        VideoUtils.preferences = AppSettings.preferences;
        VideoUtils.store = AppSettings.getInstance();
        VideoDatabase.instance = null;
        VideoTasks.instance = null;
        MainActivity.instance = null;
        RenameDialogFragment.selectedItem = null;
        // FileProvider keeps the roots it read, and the storage folder differs from test to test.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Writes a video file under the device's storage with the given duration. */
    public File video(String relativePath, int durationMillis) throws IOException {
        File file = new File(Device.externalStorage(), relativePath);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMillis));
        return file;
    }

    /** Indexes the files through the media scanner stand-in. */
    public void scan(File... files) {
        Device.scan(app, java.util.Arrays.asList(files));
    }

    /** Grants the storage permission, starts the library and waits for it to load. */
    public MainActivity startLibrary() {
        Device.grantStoragePermissions();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Runs the main thread and the background tasks until nothing is left to do. */
    public void settle() {
        Device.settle(TIMEOUT);
    }

    public List<String> rows(MainActivity activity) {
        RecyclerView list = Device.findRecyclerView(activity.getWindow().getDecorView());
        Device.layout(list);
        return Device.rows(list);
    }
}
