/*
 * Runs on the main thread after the media scanner has indexed a renamed path, and applies the
 * rename to the app's in-memory state. It reads the renamed item from
 * RenameDialogFragment.selectedItem. For a folder, it updates the folder and rewrites the path of
 * every video under it. For a video, it updates the id, title and path, and starts
 * VideoTasks.ChangeVideoIdTask with the old and new ids. Afterwards it re-posts the folders and
 * the queue so their observers refresh.
 */
package app.player.dialogs;

import com.lorleto.motionplayer.R;

import androidx.lifecycle.MutableLiveData;

import app.video.store.AppSettings;
import app.video.store.VideoTasks;
import app.model.FolderInfo;
import app.model.VideoItem;
import app.util.VideoUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RefreshRunnable implements Runnable {
    public final ScanCompletedListener scanListener;

    public RefreshRunnable(ScanCompletedListener scanListener) {
        this.scanListener = scanListener;
    }

    @Override
    public void run() {
        // Looks up the new media-store id by the new path; only the video branch uses it.
        long id = VideoUtils.getVideoIdByPath(scanListener.newPath);

        // selectedItem is static, so it must still hold the renamed item when this runs after the
        // asynchronous scan.
        int type = RenameDialogFragment.selectedItem.type;
        if (type == R.id.type_folder) {
            FolderInfo folder = RenameDialogFragment.selectedItem.folder;
            folder.name = scanListener.newName;
            folder.path = scanListener.newPath;

            // A copy of the list is edited and posted, so observers receive a new list object. The
            // VideoItems inside are the same objects, changed in place.
            ArrayList<VideoItem> tmpVideos = new ArrayList<>(AppSettings.getInstance().allVideos.getValue());
            for (VideoItem v : tmpVideos) {
                // Every video under the old folder (not a sibling: "/a/bc" of "/a/b") gets that
                // prefix replaced; quoting treats both paths literally, not as regex patterns.
                if (v.path.startsWith(scanListener.oldPath + "/")) {
                    // For example, with old path "/a/b" and new path "/a/c", "/a/b/x.mp4" becomes
                    // "/a/c/x.mp4". replaceFirst hits the leading match, because startsWith has
                    // already confirmed the prefix.
                    v.path = v.path.replaceFirst(Pattern.quote(scanListener.oldPath),
                            Matcher.quoteReplacement(scanListener.newPath));
                }
            }
            scanListener.clickListener.showListener.fragment.settings.allVideos.setValue(tmpVideos);

        } else if (type == R.id.type_video) {
            VideoItem video = RenameDialogFragment.selectedItem.video;
            long oldId = video.id;
            video.id = id;
            video.title = scanListener.newName;
            video.path = scanListener.newPath;
            MutableLiveData videos = scanListener.clickListener.showListener.fragment.settings.allVideos;
            // Setting the same list again notifies observers, even though only fields inside one
            // item changed.
            videos.setValue(videos.getValue());

            VideoTasks videoTasks = scanListener.clickListener.showListener.fragment.videoStore;
            new VideoTasks.ChangeVideoIdTask(videoTasks.database, oldId, id).execute();
        }
        MutableLiveData folderChanges = scanListener.clickListener.showListener.fragment.settings.folders;
        // The folder list is re-posted unchanged so folder observers redraw. The current queue is
        // then passed back to setQueue so it is stored again with the edited items.
        folderChanges.setValue(folderChanges.getValue());
        scanListener.clickListener.showListener.fragment.settings.setQueue(scanListener.clickListener.showListener.fragment.settings.queueLive.getValue());
    }
}
