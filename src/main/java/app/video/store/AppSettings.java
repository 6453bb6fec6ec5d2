/*
 * Holds the app's shared playback and browsing state as LiveData, saves user choices to the
 * default SharedPreferences, and runs AsyncTasks that load videos, the queue and folder listings.
 * LoadQueueTask loads every video and merges playback history from the Room video table. It then
 * rebuilds the saved queue and index, and starts LoadFolderTask for the current directory. Setters
 * update LiveData and persist through one shared editor. The queue and hidden-folder lists are
 * written as JSON by background tasks that restart on each change.
 */
package app.video.store;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.LongSparseArray;

import androidx.lifecycle.MutableLiveData;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import com.lorleto.motionplayer.App;
import com.lorleto.motionplayer.R;
import com.lorleto.motionplayer.VideoDatabase;
import com.lorleto.motionplayer.activities.MainActivity;

import app.model.FolderInfo;
import app.model.ListItem;
import app.model.StorageVolume;
import app.model.VideoItem;
import app.util.VideoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;

public class AppSettings {

    /**
     * instance
     */
    public static AppSettings instance;

    /**
     * preferences
     */
    public static SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.instance);
    /**
     * One editor is reused for every write; each put is followed by apply, so the caller does not
     * wait for the disk write.
     */
    public SharedPreferences.Editor editor = preferences.edit();

    /**
     * store
     */
    public String directory = "/";
    /**
     * Set to true by LoadQueueTask in onPreExecute, before loading starts.
     */
    public boolean loadingQueue;
    /**
     * Set once LoadFolderTask has published a listing into folders.
     */
    public boolean folderLoaded;
    /**
     * Set once LoadQueueTask has published the videos, the queue and the index.
     */
    public boolean queueLoaded;
    /**
     * Every video found by LoadQueueTask, with stored history merged in; LoadFolderTask copies it
     * to count and list videos.
     */
    public MutableLiveData<List<VideoItem>> allVideos = new MutableLiveData<>();
    public MutableLiveData<List<VideoItem>> queueLive = new MutableLiveData<>();
    /**
     * Holds -1 when setQueueIndex finds no usable item.
     */
    public MutableLiveData<Integer> queueIndexLive = new MutableLiveData<>();
    public MutableLiveData<List<String>> hiddenFolders = new MutableLiveData<>();
    public MutableLiveData<List<ListItem>> folders = new MutableLiveData<>();

    /**
     * Starts unset (null), which is why setTitle compares with Objects.equals.
     */
    public MutableLiveData<String> titleLive = new MutableLiveData<>();
    /**
     * The path shown for browsing, kept apart from directory, which only setDirectory persists.
     */
    public MutableLiveData<String> directoryLive = new MutableLiveData<>();
    public MutableLiveData<String> repeatModeLive = new MutableLiveData<>();
    public MutableLiveData<Boolean> loadingQueueLive = new MutableLiveData<>();
    public MutableLiveData<Boolean> loadingFoldersLive = new MutableLiveData<>();
    public MutableLiveData<VideoItem> currentVideoLive = new MutableLiveData<>();
    public MutableLiveData<String> resumeMode = new MutableLiveData<>();
    public MutableLiveData<String> finishMode = new MutableLiveData<>();
    public MutableLiveData<Integer> queueSize = new MutableLiveData<>();

    /**
     * Loads the saved state; the queue and all videos stay empty until LoadQueueTask delivers.
     * instance is set first: loading VideoUtils from here runs its store = getInstance(), which
     * must get this object rather than build a second one.
     */
    public AppSettings() {
        instance = this;

        this.hiddenFolders.setValue(VideoUtils.getHiddenFolders());
        // Missing keys fall back to the given defaults, so the mode LiveData that the setters
        // compare against start with values.
        this.directory = preferences.getString("SHARED_PREFERENCE_DIRECTORY", "/");
        this.directoryLive.setValue(this.directory);
        this.repeatModeLive.setValue(preferences.getString("SHARED_PREFERENCE_REPEAT_MODE", "REPEAT_MODE_OFF"));
        this.resumeMode.setValue(preferences.getString("SHARED_PREFERENCE_RESUME_MODE", "RESUME_MODE_ASK"));
        this.finishMode.setValue(preferences.getString("SHARED_PREFERENCE_FINISH_MODE", "FINISH_MODE_CONTINUE"));
        // Observers and LoadFolderTask get a list rather than null from the start.
        this.queueLive.setValue(new ArrayList<>());
        this.allVideos.setValue(new ArrayList<>());
    }

    /**
     * setDirectory
     *
     * @param directory
     */
    public void setDirectory(String directory) {
        // An unchanged directory is not written again; this changes only the plain field and the
        // preference, not directoryLive.
        if (this.directory.equals(directory)) {
            return;
        }
        this.directory = directory;
        this.editor.putString("SHARED_PREFERENCE_DIRECTORY", this.directory).apply();
    }

    /**
     * setDirectoryPath
     *
     * @param path
     */
    public void setDirectoryPath(String path) {
        // An equal path does not notify observers a second time.
        if (this.directoryLive.getValue().equals(path)) {
            return;
        }
        this.directoryLive.setValue(path);
    }

    /**
     * setLoadingFolders
     *
     * @param value
     */
    public void setLoadingFolders(Boolean value) {
        this.loadingFoldersLive.setValue(value);
    }

    /**
     * setHiddenFolders
     *
     * @param value
     */
    public void setHiddenFolders(List<String> value) {
        this.hiddenFolders.setValue(value);

        // Cancelling the pending save keeps its onPostExecute from writing older JSON. The new
        // task reads hiddenFolders when it runs, so the last list set is the one stored.
        if (this.hiddenFoldersTask != null) {
            this.hiddenFoldersTask.cancel(true);
        }
        this.hiddenFoldersTask = new SaveHiddenFoldersTask();
        this.hiddenFoldersTask.execute();
    }

    /**
     * setQueue
     *
     * @param queue
     */
    public void setQueue(List<VideoItem> queue) {
        // The queue must be non-null, since its size is read next.
        this.queueLive.setValue(queue);
        this.queueSize.setValue(queue.size());

        // Same restart pattern as setHiddenFolders, so a pending save of an older queue does not
        // finish after this one.
        if (this.queueTask != null) {
            this.queueTask.cancel(true);
        }
        this.queueTask = new SaveQueueTask();
        this.queueTask.execute();
    }

    /**
     * setQueueIndex
     *
     * @param index
     */
    public void setQueueIndex(int index) {
        VideoItem videoItem = null;
        // Falls back in two steps: if index is rejected but 0 passes, the first item becomes
        // current; if neither passes, index becomes -1 and the current video is null.
        if (VideoUtils.isValidQueueIndex(index)) {
            // Reads from queueLive, so the queue has to be set before the index, as LoadQueueTask
            // does.
            videoItem = this.queueLive.getValue().get(index);

        } else if (VideoUtils.isValidQueueIndex(0)) {
            index = 0;
            videoItem = this.queueLive.getValue().get(index);

        } else {
            index = -1;
        }

        this.queueIndexLive.setValue(index);
        // The adjusted value is what gets saved, so a rejected index is stored as 0 or -1.
        this.editor.putInt("SHARED_PREFERENCE_QUEUE_INDEX", this.queueIndexLive.getValue()).apply();
        // Observers of the current video read the index, so it is set first.
        this.currentVideoLive.setValue(videoItem);
    }

    /**
     * setRepeatMode
     *
     * @param value
     */
    public void setRepeatMode(String value) {
        // Equal values are neither published again nor saved again.
        if (this.repeatModeLive.getValue().equals(value)) {
            return;
        }
        this.repeatModeLive.setValue(value);
        this.editor.putString("SHARED_PREFERENCE_REPEAT_MODE", this.repeatModeLive.getValue()).apply();
    }

    /**
     * setResumeMode
     *
     * @param value
     */
    public void setResumeMode(String value) {
        if (this.resumeMode.getValue().equals(value)) {
            return;
        }
        this.resumeMode.setValue(value);
        this.editor.putString("SHARED_PREFERENCE_RESUME_MODE", this.resumeMode.getValue()).apply();
    }

    /**
     * setFinishMode
     *
     * @param value
     */
    public void setFinishMode(String value) {
        if (this.finishMode.getValue().equals(value)) {
            return;
        }
        this.finishMode.setValue(value);
        this.editor.putString("SHARED_PREFERENCE_FINISH_MODE", this.finishMode.getValue()).apply();
    }

    /**
     * setTitle
     *
     * @param title
     */
    public void setTitle(String title) {
        // A repeated title is not published again.
        if (Objects.equals(this.titleLive.getValue(), title)) {
            return;
        }
        this.titleLive.setValue(title);
    }

    /**
     * setLoadingQueue
     *
     * @param isLoading
     */
    public void setLoadingQueue(Boolean isLoading) {
        // Only the LiveData changes here; LoadQueueTask sets the plain loadingQueue field itself.
        this.loadingQueueLive.setValue(isLoading);
    }

    /**
     * getInstance
     *
     * @return instance
     */
    public static AppSettings getInstance() {
        // The constructor assigns instance itself, so a new object is built here only when none
        // exists yet.
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    /**
     * getters
     */
    public MutableLiveData<String> getDirectoryLive() {
        return directoryLive;
    }

    public MutableLiveData<List<ListItem>> getFolders() {
        return this.folders;
    }

    public MutableLiveData<List<String>> getHiddenFolders() {
        return this.hiddenFolders;
    }

    public MutableLiveData<List<VideoItem>> getQueue() {
        return this.queueLive;
    }

    public MutableLiveData<Integer> getQueueIndex() {
        return this.queueIndexLive;
    }

    public MutableLiveData<String> getRepeatMode() {
        return this.repeatModeLive;
    }

    public MutableLiveData<String> getTitle() {
        return this.titleLive;
    }

    public MutableLiveData<List<VideoItem>> getAllVideos() {
        return this.allVideos;
    }

    /**
     * Async Tasks
     */

    public AppSettings.SaveHiddenFoldersTask hiddenFoldersTask;
    /**
     * Converts the hidden-folder list to JSON off the main thread, then stores it under
     * SHARED_PREFERENCE_HIDDEN_FOLDERS from onPostExecute on the main thread.
     */
    public static class SaveHiddenFoldersTask extends AsyncTask<Void, Void, Void> {

        public String hiddenFoldersJson;

        @Override
        public Void doInBackground(Void... voids) {
            AppSettings model = getInstance();
            // Reads the LiveData value when the task runs, not when it was created, so it sees the
            // list from the latest setHiddenFolders call.
            this.hiddenFoldersJson = VideoUtils.hiddenFoldersToJson(model.hiddenFolders.getValue());
            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            super.onPostExecute(v);
            AppSettings model = getInstance();
            model.editor.putString("SHARED_PREFERENCE_HIDDEN_FOLDERS", this.hiddenFoldersJson).apply();
        }
    }

    public AppSettings.SaveQueueTask queueTask;
    public static class SaveQueueTask extends AsyncTask<Void, Void, Void> {

        public String queueJson;

        @Override
        public Void doInBackground(Void... voids) {
            AppSettings model = getInstance();
            // LoadQueueTask later parses this string with JSONArray and Long.parseLong.
            this.queueJson = VideoUtils.videoIdsToJson(model.queueLive.getValue());
            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            super.onPostExecute(v);
            AppSettings model = getInstance();
            model.editor.putString("SHARED_PREFERENCE_QUEUE", this.queueJson).apply();
        }
    }

    /**
     * LoadFolderTask
     */
    public static class LoadFolderTask extends AsyncTask<Void, Void, Void> {
        /**
         * May be replaced by "/" in onPreExecute when the requested folder cannot be read.
         */
        public String path;
        public AppSettings controller;
        public List<ListItem> folderResults = new ArrayList<>();
        /**
         * A copy of allVideos taken on the main thread, so the background pass does not iterate
         * the shared list.
         */
        public List<VideoItem> videosSnapshot;

        public LoadFolderTask(AppSettings controller, String path) {
            this.controller = controller;
            this.path = path;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            this.controller.setLoadingFolders(true);

            // A missing or unreadable path falls back to the root view "/", which lists storage
            // volumes instead of a directory.
            File file = new File(path);
            if (file.exists() && file.canRead()) {
                this.controller.setDirectory(path);
            } else {
                path = "/";
                this.controller.setDirectory(path);
            }

            List<VideoItem> snapshot = this.controller.getAllVideos().getValue();
            if (snapshot == null) {
                this.videosSnapshot = new ArrayList<>();
            } else {
                this.videosSnapshot = new ArrayList<>(snapshot);
            }
        }

        @Override
        public Void doInBackground(Void... voids) {

            // "/" shows one folder per storage volume; any other path shows its readable
            // subfolders, followed by the videos directly inside it.
            if (this.path.equals("/")) {

                List<StorageVolume> volumes = VideoUtils.getStorageVolumes(App.instance);
                for (StorageVolume volume : volumes) {

                    File file = new File(volume.path);
                    FolderInfo folderInfo = new FolderInfo();
                    folderInfo.name = file.getName();
                    folderInfo.path = file.getAbsolutePath();

                    ListItem listItem = new ListItem();
                    listItem.type = R.id.type_folder;
                    listItem.folder = folderInfo;

                    // Counts videos anywhere under the volume. The trailing "/" keeps siblings
                    // with longer names out: for volume /storage/a, /storage/a/x.mp4 counts but
                    // /storage/ab/x.mp4 does not.
                    for (VideoItem video : this.videosSnapshot) {
                        if (video.path.startsWith(file.getAbsolutePath() + "/")) {
                            folderInfo.count++;
                        }
                    }

                    // A volume is listed even when its count is 0.
                    this.folderResults.add(listItem);
                }

            } else {
                ArrayList<ListItem> list = new ArrayList<>();
                File directory = new File(path);
                if (directory.exists() && directory.canRead()) {
                    ArrayList<File> value = new ArrayList<>();
                    File[] filesArray = directory.listFiles();
                    if (filesArray != null) {
                        value.addAll(Arrays.asList(filesArray));
                    }

                    for (File file : value) {
                        if (file != null && file.exists() && file.isDirectory() && file.canRead()) {
                            FolderInfo folderInfo = new FolderInfo();
                            folderInfo.name = file.getName();
                            folderInfo.path = file.getAbsolutePath();

                            ListItem listItem = new ListItem();
                            listItem.type = R.id.type_folder;
                            listItem.folder = folderInfo;

                            // A subfolder is listed only once it holds a video at any depth, and
                            // the contains check adds the item once rather than once per video.
                            // Example: /m/clips with /m/clips/a.mp4 and /m/clips/x/b.mp4 gives
                            // count 2 and one entry.
                            for (VideoItem video : videosSnapshot) {
                                if (video.path.startsWith(file.getAbsolutePath() + "/")) {
                                    folderInfo.count++;
                                    if (!list.contains(listItem)) {
                                        list.add(listItem);
                                    }
                                }
                            }
                        }
                    }

                    // This second pass adds only videos whose parent is exactly this directory, so
                    // folders come first. Videos in deeper folders appear only through their
                    // subfolder's count.
                    for (VideoItem video : videosSnapshot) {
                        File file = new File(video.path);
                        File parent = file.getParentFile();
                        if (parent != null && parent.exists() && parent.getAbsolutePath().equals(directory.getAbsolutePath())) {
                            ListItem file_item = new ListItem();
                            file_item.type = R.id.type_video;
                            file_item.video = video;
                            list.add(file_item);
                        }
                    }
                }
                // If the directory cannot be read, list stays empty and an empty listing is
                // published.
                folderResults.addAll(list);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            super.onPostExecute(v);
            // onPostExecute runs on the main thread, so setValue is allowed here.
            this.controller.setLoadingFolders(false);
            this.controller.folderLoaded = true;
            this.controller.getFolders().setValue(this.folderResults);
        }
    }

    /**
     * LoadQueueTask
     */
    public static class LoadQueueTask extends AsyncTask<Void, Void, List<VideoItem>> {
        public AppSettings controller;
        public List<VideoItem> queueItems = new ArrayList<>();
        /**
         * The saved index, shifted down for each saved entry before it that no longer matches a
         * loaded video.
         */
        public int queueIndex;

        public LoadQueueTask(AppSettings controller) {
            this.controller = controller;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Both flags are raised on the main thread before doInBackground starts.
            this.controller.loadingQueue = true;
            this.controller.setLoadingQueue(true);
        }

        @Override
        public List<VideoItem> doInBackground(Void... voids) {

            // The same VideoItem objects go into videosById and then into the queue, so history
            // merged below shows up in both.
            ArrayList<VideoItem> videos = new ArrayList<>(VideoUtils.loadVideos(null));

            LongSparseArray<VideoItem> videosById = new LongSparseArray<>();
            for (VideoItem videoItem : videos) {
                videosById.put(videoItem.id, videoItem);
            }

            int length = videos.size();
            long[] videoIds = new long[length];
            for (int i = 0, len = videos.size(); i < len; i++) {
                videoIds[i] = videos.get(i).id;
            }

            LongSparseArray<VideoItem> historyMap = new LongSparseArray<>();
            VideoDaoImpl videoDao = VideoDatabase.getInstance().getVideoDao();

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("SELECT ");
            stringBuilder.append("*");
            stringBuilder.append(" FROM ");
            stringBuilder.append("video");
            stringBuilder.append(" WHERE id IN (");
            // One placeholder per id: for 3 videos the SQL ends "WHERE id IN (?,?,?)". The loop
            // below binds the ids to arguments 1, 2 and 3, because SQLite argument indexes start
            // at 1.
            for (int i = 0; i < length; i++) {
                stringBuilder.append("?");
                if (i < length - 1) {
                    stringBuilder.append(",");
                }
            }
            stringBuilder.append(")");
            String _sql = stringBuilder.toString();

            // The query object comes from Room's statement pool and goes back to it with release
            // in the finally block.
            final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, length);
            int _argIndex = 1;
            for (int i = 0; i < length; i++) {
                _statement.bindLong(_argIndex, videoIds[i]);
                _argIndex++;
            }

            videoDao.database.assertNotSuspendingTransaction();
            Cursor cursor = DBUtil.query(videoDao.database, _statement, false, null);

            // The finally block closes the cursor and releases the statement even if
            // getColumnIndexOrThrow throws for a missing column.
            try {

                int cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                int cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(cursor, "playback_position");
                int cursorIndexOfSubtitlePath = CursorUtil.getColumnIndexOrThrow(cursor, "subtitle_path");
                int cursorIndexOfSubtitle = CursorUtil.getColumnIndexOrThrow(cursor, "subtitle");
                int cursorIndexOfFinished = CursorUtil.getColumnIndexOrThrow(cursor, "finished");
                ArrayList<VideoItem> result = new ArrayList<>(cursor.getCount());

                while (cursor.moveToNext()) {

                    VideoItem videoItem = new VideoItem();
                    videoItem.id = cursor.getLong(cursorIndexOfId);
                    videoItem.position = cursor.getInt(cursorIndexOfPosition);
                    videoItem.subtitlePath = cursor.getString(cursorIndexOfSubtitlePath);
                    videoItem.subtitleOn = cursor.getInt(cursorIndexOfSubtitle);
                    // The column holds an integer, and any non-zero value is read as finished.
                    videoItem.finished = cursor.getInt(cursorIndexOfFinished) != 0;
                    result.add(videoItem);
                }

                for (VideoItem videoItem : result) {
                    historyMap.put(videoItem.id, videoItem);
                }

            } finally {
                cursor.close();
                _statement.release();
            }

            // Copies history onto the loaded videos; a video with no row keeps the values that
            // loadVideos gave it.
            for (VideoItem videoItem : videos) {
                VideoItem localVideo = historyMap.get(videoItem.id);
                if (localVideo != null) {
                    videoItem.position = localVideo.position;
                    videoItem.subtitlePath = localVideo.subtitlePath;
                    videoItem.subtitleOn = localVideo.subtitleOn;
                    videoItem.finished = localVideo.finished;
                }
            }

            // Any exception ends parsing and keeps the ids read so far, possibly none.
            ArrayList<Long> savedQueue = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(
                        VideoUtils.preferences.getString("SHARED_PREFERENCE_QUEUE", ""));
                for (int i = 0; i < array.length(); i++) {
                    savedQueue.add(Long.parseLong(array.getString(i)));
                }
            } catch (Exception ignored) {
            }

            int savedIndex = preferences.getInt("SHARED_PREFERENCE_QUEUE_INDEX", -1);
            int removedBeforeIndex = 0;

            // Example: saved queue [10, 20, 30, 40] with index 2 (id 30). If id 20 was not loaded,
            // removedBeforeIndex is 1 and the index becomes 1, still id 30 in [10, 30, 40]. If id
            // 30 itself is gone it is not counted, so index 2 points at id 40.
            for (int i = 0, len = savedQueue.size(); i < len; i++) {
                Long savedId = savedQueue.get(i);
                VideoItem video = videosById.get(savedId);
                if (video != null) {
                    queueItems.add(video);
                    continue;
                }

                // Saved video is no longer among the loaded videos
                if (i < savedIndex) {
                    removedBeforeIndex++;
                }
            }

            // The result can be -1 or past the end of the rebuilt queue; onPostExecute passes it
            // through setQueueIndex rather than using it directly.
            this.queueIndex = savedIndex - removedBeforeIndex;

            return videos;
        }

        @Override
        public void onPostExecute(List<VideoItem> allVideos) {
            super.onPostExecute(allVideos);

            // The order matters. The queue must be in queueLive before setQueueIndex reads it.
            // allVideos must be set before loadFolder, whose task copies it in onPreExecute.
            this.controller.setLoadingQueue(false);
            this.controller.getAllVideos().setValue(allVideos);
            // Set directly rather than through setQueue, so loading does not start a
            // SaveQueueTask.
            this.controller.getQueue().setValue(queueItems);
            this.controller.setQueueIndex(queueIndex);
            this.controller.queueLoaded = true;

            this.controller.loadFolder(this.controller.directory);

            // MainActivity.instance may be null, in which case the callback is skipped.
            MainActivity activity = MainActivity.instance;
            if (activity != null) {
                activity.onVideosLoaded();
            }
        }
    }

    /**
     * Methods
     */
    public void loadFolder(String path) {
        // Each call starts a new task; earlier tasks are not cancelled.
        AppSettings.LoadFolderTask task = new AppSettings.LoadFolderTask(AppSettings.instance, path);
        task.execute();
    }

    public void loadQueue() {
        AppSettings.LoadQueueTask task = new AppSettings.LoadQueueTask(AppSettings.instance);
        task.execute();
    }
}
