/*
 * Checks that playback state comes back after the app restarts. The test plays the second of two
 * scanned clips, skips ahead, turns repeat on and stops the player. After the restart, the
 * restored AppSettings must hold the same queue ids, queue index 1, the exact stop position and
 * REPEAT_MODE_ON. The ids helper turns a video list into ids, so the two queues compare without
 * needing the same VideoItem objects.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import app.model.VideoItem;
import app.player.dialogs.VideoPlayerFragment;
import app.util.VideoUtils;
import app.video.store.AppSettings;

import com.lorleto.motionplayer.activities.MainActivity;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

public class SavedStateTest extends AppFixture {

    @Test
    public void positionQueueAndRepeatModeComeBackAfterRestart() throws Exception {
        scan(clip("Movies/a.mp4", 65000), clip("Movies/b.mp4", 40000));
        MainActivity main = startLibrary();
        List<VideoItem> videos = AppSettings.getInstance().allVideos.getValue();
        VideoUtils.playList(main, videos, 1);
        // The ids are taken before the restart, since the restored queue holds new objects.
        List<Long> queueIds = ids(videos);

        VideoPlayerFragment fragment = startPlayer(main);
        prepare(fragment);
        fragment.skipNext10Button.performClick();
        fragment.repeatButton.performClick();
        settle();
        fragment.playPauseButton.performClick();
        settle();
        playerController.pause().stop().destroy();
        settle();
        // The position is read from the fragment after stop, and it must be at least 10000, as the
        // skip was clicked before playback began.
        int left = fragment.currentVideo.position;
        assertTrue("played to " + left, left >= 10000);

        resetAppState();
        startLibrary();
        AppSettings restored = AppSettings.getInstance();
        assertEquals(queueIds, ids(restored.queueLive.getValue()));
        assertEquals(Integer.valueOf(1), restored.queueIndexLive.getValue());
        assertEquals(left, restored.currentVideoLive.getValue().position);
        assertEquals("REPEAT_MODE_ON", restored.repeatModeLive.getValue());
    }

    /**
     * Keeps list order, so the equality check also proves that the queue order was restored.
     */
    static List<Long> ids(List<VideoItem> videos) {
        return videos.stream().map(video -> video.id).collect(Collectors.toList());
    }
}
