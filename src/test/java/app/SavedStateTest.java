package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import app.model.VideoItem;
import app.player.dialogs.VideoPlayerFragment;
import app.util.VideoUtils;
import app.video.store.AppSettings;

import com.lorleto.motionplayer.VideoService;
import com.lorleto.motionplayer.activities.MainActivity;
import com.lorleto.motionplayer.activities.PlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.stream.Collectors;

public class SavedStateTest extends AppFixture {

    @Test
    public void positionQueueAndRepeatModeComeBackAfterRestart() throws Exception {
        scan(video("Movies/a.mp4", 65000), video("Movies/b.mp4", 40000));
        MainActivity main = startLibrary();
        List<VideoItem> videos = AppSettings.getInstance().allVideos.getValue();
        VideoUtils.playList(main, videos, 1);
        List<Long> queueIds = ids(videos);
        VideoItem playing = videos.get(1);

        // The device's part: the file's metadata and decoder, and the player's service binding.
        ShadowMediaMetadataRetriever.addMetadata(playing.path,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playing.path),
                new ShadowMediaPlayer.MediaInfo(playing.duration, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VideoService.class),
                Robolectric.setupService(VideoService.class).onBind(new Intent()));

        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        settle();
        VideoPlayerFragment fragment = (VideoPlayerFragment) player.get()
                .getSupportFragmentManager().findFragmentByTag("FRAGMENT_PLAYER");
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(playing.path);
        mediaPlayer.prepare();
        shadowOf(fragment.videoView).getOnPreparedListener().onPrepared(mediaPlayer);
        fragment.skipNext10Button.performClick();
        fragment.repeatButton.performClick();
        settle();
        fragment.playPauseButton.performClick();
        settle();
        player.pause().stop().destroy();
        settle();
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

    static List<Long> ids(List<VideoItem> videos) {
        return videos.stream().map(video -> video.id).collect(Collectors.toList());
    }
}
