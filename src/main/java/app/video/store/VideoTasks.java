/*
 * Runs VideoDao writes on AsyncTask background threads, since Room rejects queries on the main
 * thread unless told otherwise. The constructor takes the shared VideoDatabase and its DAO. Each
 * task keeps what it needs from its constructor and makes its one write in doInBackground,
 * returning nothing. Tasks started with execute run one after another.
 */
package app.video.store;

import android.os.AsyncTask;

import com.lorleto.motionplayer.VideoDatabase;

import app.model.VideoItem;

public class VideoTasks {

    public static VideoTasks instance;

    public VideoDao videoDao;
    public VideoDatabase database;

    public VideoTasks() {
        database = VideoDatabase.getInstance();
        videoDao = database.getVideoDao();
    }

    public static class InsertVideoTask extends AsyncTask<VideoItem, Void, Void> {
        public VideoDao videoDao;

        public InsertVideoTask(VideoDao videoDao) {
            this.videoDao = videoDao;
        }

        @Override
        public Void doInBackground(VideoItem... videos) {
            videoDao.insert(videos);
            return null;
        }
    }

    public static class UpdateVideoTask extends AsyncTask<VideoItem, Void, Void> {
        public VideoDao videoDao;

        public UpdateVideoTask(VideoDao videoDao) {
            this.videoDao = videoDao;
        }

        @Override
        public Void doInBackground(VideoItem... videos) {
            videoDao.update(videos);
            return null;
        }
    }

    public static class ChangeVideoIdTask extends AsyncTask<Void, Void, Void> {
        public VideoDatabase database;
        public long oldId;
        public long newId;

        public ChangeVideoIdTask(VideoDatabase database, long oldId, long newId) {
            this.database = database;
            this.oldId = oldId;
            this.newId = newId;
        }

        @Override
        public Void doInBackground(Void... voids) {
            // Gets the DAO when the task runs, not when it is built.
            database.getVideoDao().changeId(oldId, newId);
            return null;
        }
    }
}
