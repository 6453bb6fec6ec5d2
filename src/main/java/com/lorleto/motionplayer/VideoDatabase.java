/*
 * Lazily builds one Room database named video_database with App.instance as its context, so
 * App.onCreate must have run first.
 */
package com.lorleto.motionplayer;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.model.VideoItem;
import app.video.store.VideoDaoImpl;

/**
 * Stored playback state per video id, in the table video.
 */
@Database(entities = {VideoItem.class}, version = 1, exportSchema = false)
public abstract class VideoDatabase extends RoomDatabase {

    public static VideoDatabase instance;

    public static synchronized VideoDatabase getInstance() {
        // Because the method is synchronized, concurrent first calls build a single instance;
        // setting instance back to null makes the next call build a new one.
        if (instance == null) {
            instance = Room.databaseBuilder(App.instance, VideoDatabase.class, "video_database").build();
        }
        return instance;
    }

    public abstract VideoDaoImpl getVideoDao();
}
