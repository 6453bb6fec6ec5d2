/*
 * Holds a folder or a video plus a type id; showRenameDialog reads whichever field matches the
 * type.
 */
package app.model;

public class ListItem {
    public FolderInfo folder;
    public VideoItem video;
    public int type;

    public ListItem() {
    }

    public ListItem(FolderInfo folder, VideoItem video, int type) {
        this.folder = folder;
        this.video = video;
        this.type = type;
    }
}
