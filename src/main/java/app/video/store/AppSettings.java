package app.video.store;

import a.a.a.a.g.m;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.LongSparseArray;

import b.o.p;
import b.t.j;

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
     * One shared editor; each setter applies its change at once.
     */
    public SharedPreferences.Editor editor = preferences.edit();

    /**
     * store
     */
    public String directory = "/";
    public boolean loadingQueue;
    public boolean folderLoaded;
    public boolean queueLoaded;
    public p<List<VideoItem>> allVideos = new p<>();
    public p<List<VideoItem>> queueLive = new p<>();
    public p<Integer> queueIndexLive = new p<>();
    public p<List<String>> hiddenFolders = new p<>();
    public p<List<ListItem>> folders = new p<>();

    public p<String> titleLive = new p<>();
    public p<String> directoryLive = new p<>();
    public p<String> repeatModeLive = new p<>();
    public p<Boolean> loadingQueueLive = new p<>();
    public p<Boolean> loadingFoldersLive = new p<>();
    public p<VideoItem> currentVideoLive = new p<>();

    /**
     * setDirectory
     *
     * @param directory
     */
    public void setDirectory(String directory) {
        // Skips the preference write when the directory is unchanged.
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
        if (this.directoryLive.d().equals(path)) {
            return;
        }
        this.directoryLive.i(path);
    }

    /**
     * setLoadingFolders
     *
     * @param value
     */
    public void setLoadingFolders(Boolean value) {
        this.loadingFoldersLive.i(value);
    }

    /**
     * setHiddenFolders
     *
     * @param value
     */
    public void setHiddenFolders(List<String> value) {
        this.hiddenFolders.i(value);

        // Cancels any pending save so only the latest list is written; a cancelled AsyncTask skips
        // onPostExecute. The task serializes the value current when it runs.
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
        this.queueLive.i(queue);

        // Same latest-wins cancel as for hidden folders.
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
        // An invalid index falls back to 0 when 0 is valid, otherwise to -1 with no current video.
        // The adjusted index is what gets saved.
        VideoItem videoItem = null;
        if (VideoUtils.isValidQueueIndex(index)) {
            videoItem = (VideoItem) this.queueLive.d().get(index);
            this.currentVideoLive.i(videoItem);

        } else if (VideoUtils.isValidQueueIndex(0)) {
            index = 0;
            videoItem = this.queueLive.d().get(index);
            this.currentVideoLive.i(videoItem);

        } else {
            index = -1;
            this.currentVideoLive.i(videoItem);
        }

        this.queueIndexLive.i(index);
        this.editor.putInt("SHARED_PREFERENCE_QUEUE_INDEX", this.queueIndexLive.d()).apply();
    }

    /**
     * setRepeatMode
     *
     * @param value
     */
    public void setRepeatMode(String value) {
        if (this.repeatModeLive.d().equals(value)) {
            return;
        }
        this.repeatModeLive.i(value);
        this.editor.putString("SHARED_PREFERENCE_REPEAT_MODE", this.repeatModeLive.d()).apply();
    }

    /**
     * setTitle
     *
     * @param title
     */
    public void setTitle(String title) {
        if (this.repeatModeLive.d().equals(title)) {
            return;
        }
        this.titleLive.i(title);
    }

    /**
     * setLoadingQueue
     *
     * @param isLoading
     */
    public void setLoadingQueue(Boolean isLoading) {
        this.loadingQueueLive.i(isLoading);
    }

    /**
     * getInstance
     *
     * @return instance
     */
    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    /**
     * getters
     */
    public p<String> getDirectoryLive() {
        return directoryLive;
    }

    public p<List<ListItem>> getFolders() {
        return this.folders;
    }

    public p<List<String>> getHiddenFolders() {
        return this.hiddenFolders;
    }

    public p<List<VideoItem>> getQueue() {
        return this.queueLive;
    }

    public p<Integer> getQueueIndex() {
        return this.queueIndexLive;
    }

    public p<String> getRepeatMode() {
        return this.repeatModeLive;
    }

    public p<String> getTitle() {
        return this.titleLive;
    }

    public p<List<VideoItem>> getAllVideos() {
        return this.allVideos;
    }

    /**
     * Async Tasks
     */

    public AppSettings.SaveHiddenFoldersTask hiddenFoldersTask;
    /**
     * Serializes on a background thread and writes in onPostExecute on the main thread.
     */
    public static class SaveHiddenFoldersTask extends AsyncTask<Void, Void, Void> {

        public String hiddenFoldersJson;

        @Override
        public Void doInBackground(Void... voids) {
            AppSettings model = getInstance();
            this.hiddenFoldersJson = VideoUtils.hiddenFoldersToJson(model.hiddenFolders.d());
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
            this.queueJson = VideoUtils.toIdJsonArray(model.queueLive.d());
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
        public String path;
        public AppSettings controller;
        public List<ListItem> folderResults = new ArrayList<>();
        public List<VideoItem> queueSnapshot;

        public LoadFolderTask(AppSettings controller, String path) {
            this.controller = controller;
            this.path = path;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            this.controller.setLoadingFolders(true);

            // A missing or unreadable path falls back to "/", which is saved as the directory and
            // makes doInBackground list storage volumes.
            File file = new File(path);
            if (file.exists() && file.canRead()) {
                this.controller.setDirectory(path);
            } else {
                path = "/";
                this.controller.setDirectory(path);
            }

            // Copies allVideos on the main thread so the background pass works on a fixed list;
            // null counts as no videos.
            List<VideoItem> snapshot = this.controller.getAllVideos().d();
            if (snapshot == null) {
                this.queueSnapshot = new ArrayList<>();
            } else {
                this.queueSnapshot = new ArrayList<>(snapshot);
            }
        }

        @Override
        public Void doInBackground(Void... voids) {

            // At the root, every storage volume is listed with the number of videos under it,
            // including volumes with none.
            if (this.path.equals("/")) {

                ArrayList<StorageVolume> volumes = VideoUtils.getStorageVolumes(App.instance);
                for (StorageVolume volume : volumes) {

                    File file = new File(volume.path);
                    FolderInfo folderInfo = new FolderInfo();
                    folderInfo.name = file.getName();
                    folderInfo.path = file.getAbsolutePath();

                    ListItem listItem = new ListItem();
                    listItem.type = R.id.type_folder;
                    listItem.folder = folderInfo;

                    for (VideoItem video : this.queueSnapshot) {
                        // The trailing "/" keeps "/sdcard2/a.mp4" from counting toward "/sdcard".
                        if (video.path.startsWith(file.getAbsolutePath() + "/")) {
                            folderInfo.count++;
                        }
                    }

                    this.folderResults.add(listItem);
                }

            } else {
                List<ListItem> foldersList = folderResults;
                String directoryPath = path;
                List<VideoItem> unfilteredFiles = queueSnapshot;

                ArrayList<ListItem> list = new ArrayList<>();
                File directory = new File(directoryPath);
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

                            // A subfolder is listed only if some video lies somewhere beneath it;
                            // the contains check stops one entry being added per matching video.
                            for (VideoItem video : unfilteredFiles) {
                                if (video.path.startsWith(file.getAbsolutePath() + "/")) {
                                    folderInfo.count++;
                                    if (!list.contains(listItem)) {
                                        list.add(listItem);
                                    }
                                }
                            }
                        }
                    }

                    // Videos whose parent is this directory follow the folders, in allVideos
                    // order.
                    for (VideoItem video : unfilteredFiles) {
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
                // An unreadable directory yields an empty list.
                foldersList.addAll(list);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            super.onPostExecute(v);
            this.controller.setLoadingFolders(false);
            this.controller.folderLoaded = true;
            this.controller.getFolders().i(this.folderResults);
        }
    }

    /**
     * LoadQueueTask
     */
    public static class LoadQueueTask extends AsyncTask<Void, Void, List<VideoItem>> {
        public AppSettings controller;
        public List<VideoItem> queueItems = new ArrayList<>();
        public int queueIndex;

        public LoadQueueTask(AppSettings controller) {
            this.controller = controller;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            this.controller.loadingQueue = true;
            this.controller.setLoadingQueue(true);
        }

        @Override
        public List<VideoItem> doInBackground(Void... voids) {

            ArrayList<VideoItem> queue = new ArrayList<>(VideoUtils.loadVideos(null));

            // Maps id to the loaded item, so saved queue ids resolve to the same objects as the
            // all-videos list and ids no longer present are dropped.
            LongSparseArray<VideoItem> snapshot = new LongSparseArray<>();
            for (VideoItem videoItem : queue) {
                snapshot.put(videoItem.id, videoItem);
            }

            int length = queue.size();
            long[] queueIds = new long[length];
            for (int i = 0, len = queue.size(); i < len; i++) {
                queueIds[i] = queue.get(i).id;
            }

            LongSparseArray<VideoItem> historyMap = new LongSparseArray<>();
            VideoDaoImpl videoDatabase = (VideoDaoImpl) VideoDatabase.getInstance().getVideoDao();

            // One placeholder per id, e.g. three ids give "id IN (?,?,?)"; ids are bound from
            // index 1 in the same order.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("SELECT ");
            stringBuilder.append("*");
            stringBuilder.append(" FROM ");
            stringBuilder.append("video");
            stringBuilder.append(" WHERE id IN (");
            for (int i = 0; i < length; i++) {
                stringBuilder.append("?");
                if (i < length - 1) {
                    stringBuilder.append(",");
                }
            }
            stringBuilder.append(")");
            String _sql = stringBuilder.toString();

            final j _statement = j.c(_sql, 0 + length);
            int _argIndex = 1;
            for (int i = 0; i < length; i++) {
                _statement.d(_argIndex, queueIds[i]);
                _argIndex++;
            }

            videoDatabase.database.b();
            Cursor cursor = b.t.n.b_2.a(videoDatabase.database, _statement, false, null);

            try {

                int cursorIndexOfId = m.G1(cursor, "id");
                int cursorIndexOfPosition = m.G1(cursor, "playback_position");
                int cursorIndexOfSubtitlePath = m.G1(cursor, "subtitle_path");
                int cursorIndexOfSubtitle = m.G1(cursor, "subtitle");
                int cursorIndexOfFinished = m.G1(cursor, "finished");
                ArrayList<VideoItem> result = new ArrayList<>(cursor.getCount());

                while (cursor.moveToNext()) {

                    VideoItem videoItem = new VideoItem();
                    videoItem.id = cursor.getLong(cursorIndexOfId);
                    videoItem.position = cursor.getInt(cursorIndexOfPosition);
                    videoItem.mimeType = cursor.getString(cursorIndexOfSubtitlePath);
                    videoItem.playCount = cursor.getInt(cursorIndexOfSubtitle);
                    videoItem.hidden = cursor.getInt(cursorIndexOfFinished) != 0;
                    result.add(videoItem);
                }

                for (VideoItem videoItem : result) {
                    historyMap.put(videoItem.id, videoItem);
                }

            } finally {
                // Releases the cursor and statement even if a column lookup or a row read throws.
                cursor.close();
                _statement.e();
            }

            // Copies stored playback state onto the freshly loaded items by id; a video with no
            // stored row keeps its loaded values.
            for (VideoItem videoItem : queue) {
                VideoItem localVideo = historyMap.get(videoItem.id);
                if (localVideo != null) {
                    videoItem.position = localVideo.position;
                    videoItem.mimeType = localVideo.mimeType;
                    videoItem.playCount = localVideo.playCount;
                    videoItem.hidden = localVideo.hidden;
                }
            }

            // If the saved queue is missing or fails to parse, the exception is swallowed, and
            // only the ids parsed before the failure are kept.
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
            int rebasedIndex = 0;
            int removedBeforeIndex = 0;

            // Rebases the saved index past missing videos. With saved ids [5,7,9] at index 2 and 7
            // gone, the queue is [5,9], one removal comes before the index, and the index becomes
            // 1, still on 9. Removals at or after the index do not shift it, and a saved -1 stays
            // -1.
            for (int i = 0, len = savedQueue.size(); i < len; i++) {
                Long savedId = savedQueue.get(i);
                VideoItem video = snapshot.get(savedId);
                if (video != null) {
                    queueItems.add(video);
                    continue;
                }

                // Saved video is no longer among the loaded videos
                if (i < savedIndex) {
                    removedBeforeIndex++;
                }
            }

            // Rebase
            rebasedIndex = savedIndex - removedBeforeIndex;
            this.queueIndex = rebasedIndex;

            // The full list becomes allVideos in onPostExecute; the rebuilt queue and index travel
            // through fields.
            return queue;
        }

        @Override
        public void onPostExecute(List<VideoItem> allVideos) {
            super.onPostExecute(allVideos);

            this.controller.setLoadingQueue(false);
            // Order matters: the queue must be set before setQueueIndex reads it, and allVideos
            // before loadFolder, whose task copies allVideos in onPreExecute.
            this.controller.getAllVideos().i(allVideos);
            this.controller.getQueue().i(queueItems);
            this.controller.setQueueIndex(queueIndex);
            this.controller.queueLoaded = true;

            this.controller.loadFolder(this.controller.directory);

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
        AppSettings.LoadFolderTask task = new AppSettings.LoadFolderTask(AppSettings.instance, path);
        task.execute();
    }

    public void loadQueue() {
        AppSettings.LoadQueueTask task = new AppSettings.LoadQueueTask(AppSettings.instance);
        task.execute();
    }
}
