/*
 * Room entity for table "video" that persists only the id, subtitle path, finished flag, playback
 * position and subtitle setting. Fields marked @Ignore hold MediaStore data that loadVideos fills
 * in part, and title, path and folder default to empty strings.
 */
package app.model;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

@Entity(tableName = "video")
public class VideoItem {

    // video id
    @PrimaryKey
    public long id;

    // info
    @Ignore
    public String title = "";
    @Ignore
    public String path = "";

    // extra info
    @ColumnInfo(name = "subtitle_path")
    public String subtitlePath;
    @Ignore
    public int duration;

    @Ignore
    public long size;
    @Ignore
    public String folder = "";

    @Ignore
    public long dateTaken;
    @Ignore
    public boolean rotated;
    @ColumnInfo(name = "finished")
    public boolean finished;

    @ColumnInfo(name = "playback_position")
    public int position;
    @ColumnInfo(name = "subtitle")
    public int subtitleOn;

}
