package app.model;

public class VideoItem {

    // video id
    public long id;

    // info
    public String title = "";
    /**
     * Empty defaults keep the equals calls in isSameVideo from failing on unset items.
     */
    public String path = "";

    // extra info
    public String mimeType;
    public int duration;

    public long size;
    public String folder = "";

    public long dateTaken;
    public boolean selected, hidden;

    public int position, playCount;

}
