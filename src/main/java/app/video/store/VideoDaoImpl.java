/*
 * Room implementation of VideoDao's three writes on the video table, with a public handle on the
 * database given to its constructor.
 */
package app.video.store;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.RoomDatabase;
import androidx.room.Update;

import app.model.VideoItem;

/**
 * Room generates the subclass; the database is kept for the raw queries of LoadQueueTask and
 * VideoStateTask.
 */
@Dao
public abstract class VideoDaoImpl implements VideoDao {

    public final RoomDatabase database;

    public VideoDaoImpl(RoomDatabase database) {
        this.database = database;
    }

    /**
     * Room's IGNORE strategy skips a row that conflicts with a stored one, so inserting an already
     * known video keeps its saved state.
     */
    @Override
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    public abstract void insert(VideoItem... videos);

    @Override
    @Update
    public abstract void update(VideoItem... videos);

    /**
     * E.g. oldId 12 and newId 40 turn row 12 into row 40; an unknown oldId changes nothing.
     */
    @Override
    @Query("UPDATE video SET id = :newId WHERE id = :oldId")
    public abstract void changeId(long oldId, long newId);
}
