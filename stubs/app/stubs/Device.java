// Stands in for what a person does with a device around the app: pushes files onto its storage,
// lets the device's media scanner (ShadowMediaScannerConnection) index them, grants the storage
// permission, waits for the app's screens to settle, and reads the library list.
package app.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorleto.motionplayer.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class Device {

    private Device() {
    }

    /** The device's primary storage (Robolectric's temp folder for it). */
    public static File externalStorage() {
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        return dir;
    }

    /** Copies a folder (recursively, as itself) or a file into the device's primary storage, as
     * pushing it onto a device; returns the copied files. */
    public static List<File> push(File source) throws IOException {
        Path from = source.toPath().toAbsolutePath().normalize();
        Path to = externalStorage().toPath().resolve(from.getFileName().toString());
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(from)) {
            paths = walk.sorted().collect(Collectors.toList());
        }
        List<File> files = new ArrayList<>();
        for (Path path : paths) {
            Path target = to.resolve(from.relativize(path).toString());
            if (Files.isDirectory(path)) {
                Files.createDirectories(target);
            } else {
                Files.createDirectories(target.getParent());
                Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.COPY_ATTRIBUTES);
                files.add(target.toFile());
            }
        }
        return files;
    }

    /** Has the media scanner index the files and waits for all its callbacks; returns each
     * path's row uri (null when it has none). */
    public static Map<String, Uri> scan(Context context, List<File> files) {
        String[] paths = new String[files.size()];
        for (int i = 0; i < paths.length; i++) paths[i] = files.get(i).getAbsolutePath();
        Map<String, Uri> uris = Collections.synchronizedMap(new LinkedHashMap<>());
        if (paths.length == 0) return uris;
        CountDownLatch done = new CountDownLatch(paths.length);
        MediaScannerConnection.scanFile(context, paths, null, (path, uri) -> {
            uris.put(path, uri);
            done.countDown();
        });
        try {
            if (!done.await(60, TimeUnit.SECONDS))
                throw new AssertionError("media scanner did not call back for all of " + paths.length + " paths");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AssertionError(e);
        }
        return uris;
    }

    public static void grantStoragePermissions() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** One step of time: runs what is due on the main thread and lets background work go on. */
    public static void step() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // A frame's worth of time, so posted layouts and short delays run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Steps until the condition holds; false when it did not within the timeout. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
        }
    }

    /** AsyncTasks executed and not yet done, counted on the thread that executes them: the
     * pool's own counts miss a task handed to a worker that has not started it yet. */
    public static final AtomicInteger pendingAsyncTasks = new AtomicInteger();

    /** Has AsyncTask.execute go through the default serial executor, counting. */
    public static void countAsyncTasks() {
        pendingAsyncTasks.set(0);
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            pendingAsyncTasks.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    pendingAsyncTasks.decrementAndGet();
                }
            });
        });
    }

    /** True when no AsyncTask runs or waits. */
    public static boolean asyncTasksIdle() {
        return pendingAsyncTasks.get() == 0;
    }

    /** Steps until the AsyncTasks are done and the main thread has nothing due, twice in a row. */
    public static boolean settle(long timeoutMillis) {
        final int[] quiet = {0};
        return waitUntil(() -> {
            boolean idle = asyncTasksIdle() && shadowOf(Looper.getMainLooper()).isIdle();
            quiet[0] = idle ? quiet[0] + 1 : 0;
            return quiet[0] >= 2;
        }, timeoutMillis);
    }

    /** The first shown RecyclerView under the view, or null. */
    public static RecyclerView findRecyclerView(View view) {
        if (view instanceof RecyclerView && view.isShown()) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findRecyclerView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lays the list out again now (after a scroll), as the next frame would. */
    public static void layout(RecyclerView recyclerView) {
        recyclerView.measure(
                View.MeasureSpec.makeMeasureSpec(recyclerView.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(recyclerView.getHeight(), View.MeasureSpec.EXACTLY));
        recyclerView.layout(recyclerView.getLeft(), recyclerView.getTop(),
                recyclerView.getRight(), recyclerView.getBottom());
    }

    /** The row at an adapter position, scrolled to when it is off screen; null if none. */
    public static View row(RecyclerView recyclerView, int position) {
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            recyclerView.scrollToPosition(position);
            layout(recyclerView);
            holder = recyclerView.findViewHolderForAdapterPosition(position);
        }
        return holder == null ? null : holder.itemView;
    }

    public static boolean isFolderRow(View row) {
        return row != null && row.findViewById(R.id.view_holder_folder_text_view_title) != null;
    }

    /** One line for a row of the library list, read from its views. */
    public static String describe(View row) {
        if (row == null) return "(no view)";
        TextView folderTitle = row.findViewById(R.id.view_holder_folder_text_view_title);
        if (folderTitle != null) {
            TextView count = row.findViewById(R.id.view_holder_folder_text_view_video_count);
            return "folder | " + folderTitle.getText() + " | " + (count == null ? "" : count.getText());
        }
        TextView videoTitle = row.findViewById(R.id.view_holder_video_text_view_title);
        if (videoTitle != null) {
            TextView duration = row.findViewById(R.id.view_holder_video_text_view_duration);
            return "video | " + videoTitle.getText() + " | " + (duration == null ? "" : duration.getText());
        }
        return "row | " + row.getClass().getSimpleName();
    }

    /** Every row of the list, one line each (scrolling as needed, then back to the top). */
    public static List<String> rows(RecyclerView recyclerView) {
        List<String> lines = new ArrayList<>();
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        int count = adapter == null ? 0 : adapter.getItemCount();
        for (int i = 0; i < count; i++) lines.add(describe(row(recyclerView, i)));
        if (count > 0) {
            recyclerView.scrollToPosition(0);
            layout(recyclerView);
        }
        return lines;
    }
}
