// Stands in for starting the app on a device: pushes a folder of videos onto the device's
// storage, lets the media scanner index it, opens MainActivity and prints what the library
// screen shows, then opens the first folder and prints again, down to the first videos.
// Run: mvn -B -q test -Dtest=StartApp -Dfolder=/abs/path -Dsurefire.failIfNoSpecifiedTests=false
package app.stubs;

import android.app.Application;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lorleto.motionplayer.activities.MainActivity;

import app.video.store.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static final long TIMEOUT_MILLIS = 60000;

    @Test
    public void start() throws Exception {
        String folder = System.getProperty("folder");
        if (folder == null || folder.isEmpty() || !new File(folder).isDirectory()) {
            System.out.println("StartApp: give a folder of videos to push onto the device: "
                    + "-Dfolder=/abs/path (got " + (folder == null ? "nothing" : "'" + folder + "', not a directory") + ")");
            return;
        }

        Application application = RuntimeEnvironment.getApplication();
        List<File> files = Device.push(new File(folder));
        Device.scan(application, files);
        System.out.println("StartApp: pushed " + files.size() + " files to "
                + Device.externalStorage().getAbsolutePath() + " and scanned them");
        Device.grantStoragePermissions();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(activity, waitForLibrary(activity, null));

        // Opens the first folder row, and again while a screen shows folders but no videos.
        while (true) {
            RecyclerView list = Device.findRecyclerView(activity.getWindow().getDecorView());
            View folderRow = null;
            boolean videos = false;
            int count = list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
            for (int i = 0; i < count; i++) {
                View row = Device.row(list, i);
                if (!Device.isFolderRow(row)) videos = true;
                else if (folderRow == null) folderRow = row;
            }
            if (videos) return;
            if (folderRow == null) {
                System.out.println("StartApp: no folder row to open");
                return;
            }
            System.out.println("StartApp: opening " + Device.describe(folderRow));
            Object before = AppSettings.getInstance().folders.getValue();
            folderRow.performClick();
            print(activity, waitForLibrary(activity, before));
        }
    }

    /** Waits until the library list holds a list other than the one given and is laid out. */
    public static boolean waitForLibrary(MainActivity activity, Object before) {
        boolean loaded = Device.waitUntil(() -> {
            Object value = AppSettings.getInstance().folders.getValue();
            return value != null && value != before;
        }, TIMEOUT_MILLIS);
        boolean settled = Device.settle(TIMEOUT_MILLIS) && Device.waitUntil(() -> {
            RecyclerView list = Device.findRecyclerView(activity.getWindow().getDecorView());
            return list != null && !list.isLayoutRequested() && !list.hasPendingAdapterUpdates();
        }, TIMEOUT_MILLIS);
        return loaded && settled;
    }

    public static void print(MainActivity activity, boolean loaded) {
        if (!loaded) System.out.println("StartApp: the library did not finish loading; showing what is there");
        RecyclerView list = Device.findRecyclerView(activity.getWindow().getDecorView());
        if (list == null) {
            System.out.println("StartApp: no list is shown");
            return;
        }
        List<String> rows = Device.rows(list);
        System.out.println("StartApp: library shows " + rows.size() + " rows");
        for (String row : rows) System.out.println(row);
    }
}
