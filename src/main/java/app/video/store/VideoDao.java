/*
 * Writes playback rows for videos: insert, update, and moving a row to another id.
 */
package app.video.store;

import app.model.VideoItem;

public interface VideoDao {

    void insert(VideoItem... videos);

    void update(VideoItem... videos);

    void changeId(long oldId, long newId);
}
