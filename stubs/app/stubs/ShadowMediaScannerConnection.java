// Stands in for the device's media scanner: Robolectric's own shadow records the paths and never
// calls back, so this one indexes each path into the media store (MediaStoreProvider) and then
// calls back on a background thread, as the scanner service does on a device. A folder's path is
// scanned as the files under it.
package app.stubs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScannerConnection {

    /** Extensions the device's scanner files as video (others get no row in the video table). */
    public static final Set<String> VIDEO_EXTENSIONS = new HashSet<>(Arrays.asList(
            "mp4", "m4v", "3gp", "3gpp", "3g2", "3gpp2", "mkv", "webm", "ts", "m2ts", "mts",
            "avi", "mov", "wmv", "asf", "flv", "mpg", "mpeg"));

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        final ContentResolver resolver = context.getContentResolver();
        final String[] toScan = paths.clone();
        Thread scanner = new Thread(() -> {
            for (String path : toScan) {
                Uri uri = scan(resolver, path);
                if (callback != null) callback.onScanCompleted(path, uri);
            }
        }, "MediaScanner");
        scanner.start();
    }

    /** Indexes one path and returns its row's uri, or null when the path has no video row. */
    public static Uri scan(ContentResolver resolver, String path) {
        Uri table = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        File file = new File(path);
        String data = file.getAbsolutePath();
        if (file.isDirectory()) {
            // Drops the rows under the folder whose files are gone, then indexes what is under it.
            for (String under : pathsUnder(resolver, data)) scan(resolver, under);
            File[] children = file.listFiles();
            if (children != null) for (File child : children) scan(resolver, child.getPath());
            return null;
        }
        long id = findId(resolver, data);

        if (!file.isFile()) {
            if (id != -1)
                resolver.delete(table, MediaStore.Video.Media.DATA + "=?", new String[] {data});
            return null;
        }
        // A file that already has a row keeps it as it is, with its size, dates and duration not
        // read again, unlike the device's scanner, which updates the row of a changed file.
        if (id != -1) return ContentUris.withAppendedId(table, id);
        if (!isVideo(file)) return null;

        String name = file.getName();
        int dot = name.lastIndexOf('.');
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, dot > 0 ? name.substring(0, dot) : name);
        values.put(MediaStore.Video.Media.DATA, data);
        values.put(MediaStore.Video.Media.SIZE, file.length());
        values.put(MediaStore.Video.Media.DATE_MODIFIED, file.lastModified() / 1000);
        values.put(MediaStore.Video.Media.DATE_TAKEN, file.lastModified());
        values.put(MediaStore.Video.Media.DURATION, readDuration(data));
        return resolver.insert(table, values);
    }

    public static boolean isVideo(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot >= 0 && VIDEO_EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    /** The duration as the device's scanner reads it; under Robolectric a test sets it with
     * ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_DURATION, millis). */
    public static long readDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            // An unreadable file still gets its row, without a duration.
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** The paths of the rows under the folder, in its subfolders too. */
    public static List<String> pathsUnder(ContentResolver resolver, String folder) {
        List<String> paths = new ArrayList<>();
        Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Video.Media.DATA}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext())
                if (cursor.getString(0).startsWith(folder + "/")) paths.add(cursor.getString(0));
            cursor.close();
        }
        return paths;
    }

    public static long findId(ContentResolver resolver, String data) {
        long id = -1;
        Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Video.Media._ID},
                MediaStore.Video.Media.DATA + "=?", new String[] {data}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) id = cursor.getLong(0);
            cursor.close();
        }
        return id;
    }
}
