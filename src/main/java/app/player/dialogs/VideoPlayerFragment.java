/*
 * Plays one video from the app's queue in a VideoView, with an overlay of controls, a lock mode,
 * 10-second seeks and held fast-forward or rewind, a resume prompt, repeat and finish modes, and
 * SRT subtitles. Settings LiveData drive it. onCreate's observers reload through loadVideo
 * whenever the current video object changes, and loadVideo either hands the path to the VideoView
 * or shows a resume dialog whose answer returns through onActivityResult. Position and flags live
 * in currentVideo and are persisted through saveVideoState on nearly every change. Media-session
 * state is published from a single-thread executor. All UI timing is Runnables on one main-thread
 * Handler, which pauseVideo, onStop and cancelPendingUiCallbacks remove.
 */
package app.player.dialogs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.math.MathUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import app.video.store.AppSettings;
import app.video.store.VideoDao;
import app.video.store.VideoDaoImpl;
import app.video.store.VideoTasks;
import app.model.SpannedRow;
import app.model.StorageVolume;
import app.model.VideoItem;
import app.util.PermissionHelper;
import app.util.VideoUtils;
import app.viewmodel.CaptionViewModel;
import app.viewmodel.VideoListViewModel;

import com.lorleto.motionplayer.App;
import com.lorleto.motionplayer.R;
import com.lorleto.motionplayer.VideoDatabase;
import com.lorleto.motionplayer.VideoService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The fragment is its own click, long-click and system-UI listener. onCreateView gives each
 * control a fixed id, and onClick and onLongClick branch on that id.
 */
public class VideoPlayerFragment extends Fragment
        implements View.OnClickListener, View.OnSystemUiVisibilityChangeListener, View.OnLongClickListener {
    // View models
    public AppSettings settings = AppSettings.getInstance();
    /**
     * Holds the caption choices. loadCaptionOptions rebuilds the list, and addCaptionFile appends
     * to it, skipping paths already present.
     */
    public CaptionViewModel captionViewModel;

    // Dialogs
    public FragmentManager fragmentManager;
    /**
     * The resume prompt shown last. It is dismissed before a new one is created, so only one is
     * shown at a time.
     */
    public ResumeDialogFragment resumeDialog;

    // Views
    public VideoView videoView;
    public View decorView;
    public View rootView;
    public Toolbar toolbar;
    public TextView currentPositionView;
    public TextView durationView;
    public SeekBar seekBar;
    public View overlayView;
    public ImageView playPauseButton;
    public ImageView skipPreviousButton;
    public ImageView skipNextButton;
    public ImageView lockButton;
    public ImageView rotationButton;
    public ImageView repeatButton;
    public ImageView captionsButton;
    public ImageView skipNext10Button;
    public ImageView skipPrevious10Button;
    public ConstraintLayout seekLayout;
    public LinearLayout controlsLayout;
    public LinearLayout navigationLayout;
    public RelativeLayout videoContainer;
    public TextView subtitleView;

    // Persistence
    public VideoDao videoDao = VideoDatabase.getInstance().getVideoDao();
    /**
     * The shared VideoTasks instance, created by the constructor if none exists yet. Its DAO is
     * what the insert and update tasks write through.
     */
    public VideoTasks repository;

    // Audio focus
    public AudioManager audioManager;
    public AudioFocusRequest audioFocusRequest;
    public AudioManager.OnAudioFocusChangeListener audioFocusListener;

    // Tasks
    public VideoStateTask videoStateTask;
    /**
     * The most recent subtitle parse. Starting a new load cancels it.
     */
    public SubtitleLoadTask subtitleTask;

    // Context
    public Context context;
    /**
     * Set to this in onCreate. onClick re-attaches it as the system-UI listener at the end of
     * every click.
     */
    public VideoPlayerFragment instance;

    // Settings
    public String resumeMode;
    /**
     * These three mode strings are copied from settings in the constructor and kept current by the
     * observers registered in onCreate.
     */
    public String finishMode;
    public String repeatMode;

    // Runnables
    public Handler handler = new Handler();
    /**
     * The Runnables below are built once in the constructor. Each is posted on handler or
     * gestureHandler and removed by identity, so the same instance must be used for posting and
     * removing.
     */
    public Runnable delayedSkipNext;
    public Runnable clearSkipPending;
    public Runnable hideUiRunnable;
    public Runnable subtitleUpdateRunnable;
    public Runnable autoHideRunnable;
    public Runnable hideControlsRunnable;
    public Runnable progressRunnable;
    public Runnable rewindRunnable;
    public Runnable fastForwardRunnable;

    // Threading
    public ExecutorService executor = Executors.newSingleThreadExecutor();

    // Media playback and session
    public static MediaPlayer mediaPlayer;
    /**
     * May be null. onStart, onStop and updatePlaybackState touch it only when it is set, and its
     * token is handed to VideoService on binding.
     */
    public MediaSessionCompat mediaSession;
    public MediaMetadataCompat.Builder mediaMetadataBuilder = new MediaMetadataCompat.Builder();
    public PlaybackStateCompat.Builder playbackStateBuilder;
    public MediaSessionCompat.Callback mediaSessionCallback;
    public MediaPlayer.OnErrorListener errorListener;
    public MediaPlayer.OnCompletionListener completionListener;
    public ServiceConnection serviceConnection;

    // Data models
    public VideoItem currentVideo;
    /**
     * Cues keyed by start time in milliseconds. SubtitleLoadTask replaces the map whole, and null
     * means nothing is loaded.
     */
    public NavigableMap<Long, SpannedRow> subtitleCues;
    /**
     * A non-null path means subtitles are on. updateSubtitleText does nothing unless both this and
     * subtitleCues are set.
     */
    public String subtitlePath;

    // Intent filters
    public IntentFilter noisyFilter = new IntentFilter("android.media.AUDIO_BECOMING_NOISY");
    /**
     * Registered in onStart and unregistered in onStop. The AUDIO_BECOMING_NOISY broadcast, such
     * as when headphones are unplugged, pauses playback.
     */
    public BroadcastReceiver noisyReceiver;

    // Playback and UI state
    public boolean resumeOnFocusGain;
    /**
     * Set true whenever a path is handed to the VideoView. It is cleared only on the loadVideo
     * branch that may show the resume prompt.
     */
    public boolean videoLoading;
    public boolean controlsVisible;
    public boolean locked;
    /**
     * Cleared in onStop. Single repeat and the end of a held seek restart playback only while this
     * is true.
     */
    public boolean isActive = true;
    /**
     * The last state published to the media session. It is written on the executor thread, and
     * updateProgress and seekTo resend it with a fresh position.
     */
    public int playbackState = PlaybackStateCompat.STATE_NONE;
    /**
     * These two flags are set by onLongClick while a held seek loop runs. The next click on the
     * same button clears them.
     */
    public boolean isFastForwarding;
    public boolean isRewinding;

    // Skip timing (for double-tap skip functionality)
    public Handler gestureHandler = new Handler();
    /**
     * True during the 600 ms window after a first media-session skip-next press. A second press in
     * that window goes back instead of forward.
     */
    public boolean skipPending = false;

    /**
     * Persists one video row. It looks up the row by id through Room's generated DAO internals,
     * and if none exists it starts an insert. It then always starts an update with the in-memory
     * values. The row it reads is used only to decide whether the insert is needed.
     */
    public static class VideoStateTask extends AsyncTask<Void, Void, Void> {
        public VideoDao videoDao;
        public VideoTasks repository;
        /**
         * This is the very object passed to saveVideoState, usually currentVideo. Fields changed
         * after construction are what the update sees when it runs.
         */
        public final VideoItem video;

        public VideoStateTask(VideoDao videoDao, VideoTasks repository, VideoItem video) {
            this.videoDao = videoDao;
            this.repository = repository;
            this.video = video;
        }

        @Override
        public Void doInBackground(Void[] voids) {
            // The cast requires the DAO to be the Room-generated implementation, because the raw
            // query needs its database field.
            VideoDaoImpl dao = (VideoDaoImpl) videoDao;
            // The query has one argument slot, which is bound to the video id at index 1.
            RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM video WHERE id = ?", 1);
            query.bindLong(1, video.id);
            dao.database.assertNotSuspendingTransaction();
            Cursor cursor = DBUtil.query(dao.database, query, false, null);
            VideoItem storedVideo;
            try {
                int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                int positionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "playback_position");
                int subtitlePathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "subtitle_path");
                int subtitleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "subtitle");
                int finishedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "finished");
                // Only the first matching row is read. When there is none, storedVideo stays null,
                // which marks the row as missing.
                if (cursor.moveToFirst()) {
                    storedVideo = new VideoItem();
                    storedVideo.id = cursor.getLong(idIndex);
                    storedVideo.position = cursor.getInt(positionIndex);
                    storedVideo.subtitlePath = cursor.getString(subtitlePathIndex);
                    storedVideo.subtitleOn = cursor.getInt(subtitleIndex);
                    storedVideo.finished = cursor.getInt(finishedIndex) != 0;
                } else {
                    storedVideo = null;
                }
            } finally {
                cursor.close();
                query.release();
            }

            if (storedVideo == null) {
                new VideoTasks.InsertVideoTask(repository.videoDao).execute(new VideoItem[]{video});
            }

            // The update runs even right after an insert, writing the same values again.
            new VideoTasks.UpdateVideoTask(repository.videoDao).execute(new VideoItem[]{video});

            return null;
        }
    }

    /**
     * Parses an SRT file off the main thread into a start-time map of styled cue text. It then
     * starts the subtitle refresh loop. The fragment is held weakly so that a pending parse does
     * not keep it reachable.
     */
    public static class SubtitleLoadTask extends AsyncTask<Void, Void, Void> {
        public WeakReference<VideoPlayerFragment> fragmentRef;
        public String subtitlePath;

        public SubtitleLoadTask(VideoPlayerFragment fragment, String subtitlePath) {
            fragmentRef = new WeakReference<>(fragment);
            this.subtitlePath = subtitlePath;
        }

        @Override
        public Void doInBackground(Void[] voids) {
            VideoPlayerFragment f = fragmentRef.get();
            // The path is published before parsing. Until the new map is assigned, the refresh
            // loop keeps showing cues from the old map, or nothing if loadCaptionOptions cleared
            // it.
            f.subtitlePath = subtitlePath;

            if (subtitlePath != null) {
                // Filled apart and handed over whole: the refresh loop reads the map on the main thread.
                NavigableMap<Long, SpannedRow> cues = new TreeMap<>();
                File file = new File(subtitlePath);

                // Parsing stops at the first malformed line or at the end of the file
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                    ArrayList<String> lines = new ArrayList<>();
                    SpannedRow currentRow = new SpannedRow();
                    // A three-state parser. State 0 expects the cue number, state 1 the "start -->
                    // end" line, and state 2 collects text until a blank line or the end of the
                    // file. For example, "1", "00:00:01,500 --> 00:00:03,000", "Hi", "" yields a
                    // cue keyed 1500 that ends at 3000 with text "Hi".
                    int processingMode = 0;
                    String line;

                    // A do-while loop, so the final pass sees the null from the end of the file.
                    // In state 2 that null flushes the pending cue. In state 0 or 1 it throws, and
                    // the catch below ends parsing while keeping every cue already stored.
                    do {
                        line = reader.readLine();

                        switch (processingMode) {
                            case 0:
                                // Cue number
                                Long.parseLong(line);
                                processingMode = 1;
                                break;
                            case 1:
                                // Timestamp
                                String[] timestamps = line.split("-->");
                                currentRow.startTime = parseSubtitleTime(timestamps[0].trim());
                                currentRow.endTime = parseSubtitleTime(timestamps[1].trim());
                                processingMode = 2;
                                break;
                            case 2:
                                // Text
                                if (line == null || line.trim().isEmpty()) {
                                    // Multi-line cue text is joined with line breaks and parsed as
                                    // HTML, so tags such as <i> inside the SRT text render as
                                    // styling.
                                    String html = TextUtils.join("<br/>", lines);
                                    currentRow.text = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                            ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html);
                                    // Because cues are keyed by start time, a later cue with the
                                    // same start replaces the earlier one.
                                    cues.put(currentRow.startTime, currentRow);
                                    lines.clear();
                                    currentRow = new SpannedRow();
                                    processingMode = 0;
                                } else {
                                    lines.add(line);
                                }
                                break;
                            default:
                                break;
                        }
                    } while (line != null);
                } catch (Exception ignored) {
                }
                f.subtitleCues = cues;
            }

            return null;
        }

        @Override
        public void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            // Starts the refresh loop, which reposts itself every 25 ms until something removes
            // subtitleUpdateRunnable.
            fragmentRef.get().handler.post(fragmentRef.get().subtitleUpdateRunnable);
        }
    }

    /**
     * Builds every callback once and takes the initial mode values from settings. The views these
     * Runnables touch exist only after onCreateView.
     */
    public VideoPlayerFragment() {
        if (VideoTasks.instance == null) {
            VideoTasks.instance = new VideoTasks();
        }

        repository = VideoTasks.instance;
        resumeMode = settings.resumeMode.getValue();
        finishMode = settings.finishMode.getValue();
        repeatMode = settings.repeatModeLive.getValue();

        // Runs when a first skip-next press was not followed by a second within 600 ms. It clears
        // the pending flag and advances the queue index by one.
        delayedSkipNext = new Runnable() {
            @Override
            public void run() {
                skipPending = false;
                settings.setQueueIndex(VideoUtils.getQueuePosition() + 1);
            }
        };

        clearSkipPending = new Runnable() {
            @Override
            public void run() {
                skipPending = false;
            }
        };

        // Posted 3 s after the navigation bar reappears. It hides the controls again, but only
        // while playing.
        hideUiRunnable = new Runnable() {
            @Override
            public void run() {
                if (VideoPlayerFragment.this.isPlaying()) {
                    hideControls();
                }
            }
        };

        // Posted by scheduleAutoHide 2 s after activity. It hides the controls only while playing,
        // so a paused video keeps them visible.
        autoHideRunnable = new Runnable() {
            @Override
            public void run() {
                if (VideoPlayerFragment.this.isPlaying()) {
                    hideControls();
                    setControlsVisible(false);
                }
            }
        };

        // Refreshes the subtitle text about 40 times a second. pauseVideo, turning subtitles off
        // and playVideo's reset are what remove it.
        subtitleUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                updateSubtitleStep(VideoPlayerFragment.this);
                handler.postDelayed(this, 25L);
            }
        };

        // Ends the short reveal that locked mode allows, hiding the controls row and lock button
        // again 1.5 s after revealControlsTemporarily.
        hideControlsRunnable = new Runnable() {
            @Override
            public void run() {
                controlsLayout.setVisibility(View.INVISIBLE);
                lockButton.setVisibility(View.INVISIBLE);
            }
        };

        // Repeats every 100 ms whether or not playback is running, but saves progress only while
        // playing. pauseVideo and a change of video remove it.
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (VideoPlayerFragment.this.isPlaying()) {
                    updateProgress();
                }
                handler.postDelayed(this, 100L);
            }
        };

        // During a held rewind this steps back 10 s every 500 ms. The follow-up click on the same
        // button stops it.
        rewindRunnable = new Runnable() {
            @Override
            public void run() {
                rewindStep(VideoPlayerFragment.this);
                handler.postDelayed(this, 500L);
            }
        };

        fastForwardRunnable = new Runnable() {
            @Override
            public void run() {
                fastForwardStep(VideoPlayerFragment.this);
                handler.postDelayed(this, 500L);
            }
        };

        // Ducking lowers the volume to 0.2, a transient loss pauses and remembers to resume, and a
        // permanent loss pauses without resuming. On regain the volume is restored, and playback
        // resumes only if a transient loss paused it.
        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        if (isPlaying()) {
                            mediaPlayer.setVolume(0.2F, 0.2F);
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        resumeOnFocusGain = true;
                        pauseVideo();
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        pausePlayback(VideoPlayerFragment.this);
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN:
                        mediaPlayer.setVolume(1.0F, 1.0F);
                        if (!isPlaying() && resumeOnFocusGain) {
                            resumeOnFocusGain = false;
                            playVideo();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        mediaSessionCallback = new MediaSessionCompat.Callback() {
            // Pauses, or skips back when a skip is still pending
            @Override
            public void onPause() {
                if (skipPending) {
                    skipPending = false;
                    gestureHandler.removeCallbacks(delayedSkipNext);
                    skipToPreviousTrack(VideoPlayerFragment.this);
                } else {
                    pauseVideo();
                }
            }

            // First press schedules a skip forward, a second press within 600 ms skips back instead
            @Override
            public void onSkipToNext() {
                // On a second or later press within the window, the 600 ms clear timer restarts.
                // So presses at 0, 400 and 800 ms give one skip back at 400 and another at 800,
                // while the forward skip never fires.
                if (skipPending) {
                    gestureHandler.removeCallbacks(delayedSkipNext);
                    gestureHandler.removeCallbacks(clearSkipPending);
                    gestureHandler.postDelayed(clearSkipPending, 600L);
                    skipToPreviousTrack(VideoPlayerFragment.this);
                } else {
                    skipPending = true;
                    gestureHandler.removeCallbacks(delayedSkipNext);
                    gestureHandler.postDelayed(delayedSkipNext, 600L);
                }
            }

            @Override
            public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            }

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                return super.onMediaButtonEvent(mediaButtonEvent);
            }

            @Override
            public void onPlay() {
                startPlayback(VideoPlayerFragment.this);
            }

            @Override
            public void onSkipToPrevious() {
                skipToPreviousTrack(VideoPlayerFragment.this);
            }
        };
        // Returning true reports the error as handled, so MediaPlayer does not go on to call the
        // completion listener.
        errorListener = new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return true;
            }
        };
        completionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Callback for when the video playback has stopped due to the video ending.
                handlePlaybackEnded(VideoPlayerFragment.this);
            }
        };
        noisyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pausePlayback(VideoPlayerFragment.this);
            }
        };
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast works only for a service running in this process, because it returns a
                // LocalBinder.
                VideoService videoService = ((VideoService.LocalBinder) service).getService();
                MediaSessionCompat.Token token = mediaSession.getSessionToken();
                // The token is set once. A service that already holds a token makes this throw
                // rather than replace the token.
                if (token == null) {
                    throw new IllegalArgumentException("Session token may not be null.");
                } else if (videoService.getSessionToken() != null) {
                    throw new IllegalStateException("The session token has already been set.");
                } else {
                    videoService.setSessionToken(token);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
    }

    // Static helpers called from the listeners and callbacks
    public static void updateSubtitleStep(VideoPlayerFragment fragment) {
        fragment.updateSubtitleText();
    }

    public static void handlePlaybackEnded(VideoPlayerFragment fragment) {
        fragment.onPlaybackComplete();
    }

    public static void rewindStep(VideoPlayerFragment fragment) {
        fragment.rewind10();
    }

    public static void fastForwardStep(VideoPlayerFragment fragment) {
        fragment.fastForward10();
    }

    /**
     * Enables each skip button only when the neighbouring queue index is valid. For example, at
     * queue index 0 the check on -1 fails, so the previous button is disabled and shown grey.
     */
    public static void updateSkipButtons(VideoPlayerFragment fragment) {
        if (VideoUtils.isValidQueueIndex(fragment.settings.queueIndexLive.getValue() - 1)) {
            fragment.skipPreviousButton.setEnabled(true);
            fragment.skipPreviousButton.setClickable(true);
            fragment.skipPreviousButton.setImageResource(R.drawable.icon_skip_previous_white);
        } else {
            fragment.skipPreviousButton.setEnabled(false);
            fragment.skipPreviousButton.setClickable(false);
            fragment.skipPreviousButton.setImageResource(R.drawable.icon_skip_previous_grey);
        }

        if (VideoUtils.isValidQueueIndex(fragment.settings.queueIndexLive.getValue() + 1)) {
            fragment.skipNextButton.setEnabled(true);
            fragment.skipNextButton.setClickable(true);
            fragment.skipNextButton.setImageResource(R.drawable.icon_skip_next_white);
        } else {
            fragment.skipNextButton.setEnabled(false);
            fragment.skipNextButton.setClickable(false);
            fragment.skipNextButton.setImageResource(R.drawable.icon_skip_next_grey);
        }
    }

    /**
     * Steps the shared queue index back by one. No range check happens here.
     */
    public static void skipToPreviousTrack(VideoPlayerFragment fragment) {
        fragment.settings.setQueueIndex(VideoUtils.getQueuePosition() - 1);
    }

    public static void pausePlayback(VideoPlayerFragment fragment) {
        fragment.pauseVideo();
    }

    public static void startPlayback(VideoPlayerFragment fragment) {
        fragment.playVideo();
    }

    /**
     * Converts an SRT time "HH:MM:SS,mmm" to milliseconds. For example, "01:02:03,456" gives
     * 3*1000 + 2*60000 + 1*3600000 + 456 = 3723456. A time missing its colons or comma throws, and
     * SubtitleLoadTask's catch absorbs that.
     */
    public static long parseSubtitleTime(String timeStr) {
        return 1000L * Long.parseLong(timeStr.split(":")[2].split(",")[0]) +
                60L * Long.parseLong(timeStr.split(":")[1]) * 1000L +
                60L * Long.parseLong(timeStr.split(":")[0]) * 60L * 1000L +
                Long.parseLong(timeStr.split(":")[2].split(",")[1]);
    }

    /**
     * Adds a caption entry named after the file, but only if the path is not listed yet and the
     * file exists. The fixed option entries sit in the same list, keyed by their option strings.
     */
    public void addCaptionFile(String captionFilePath) {
        boolean exists = false;
        for (StorageVolume caption : captionViewModel.captions) {
            if (caption.path.equals(captionFilePath)) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            File captionFile = new File(captionFilePath);
            if (captionFile.exists()) {
                captionViewModel.captions.add(new StorageVolume(captionFile.getName(), captionFile.getAbsolutePath()));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            boolean stayAtPlaybackPosition = data.getBooleanExtra("KEY_RESUME_PLAYBACK_POSITION", false);
            switch (requestCode) {
                case 2:
                    if (resultCode == Activity.RESULT_OK) {
                        videoLoading = true;
                        isActive = true;
                        if (!stayAtPlaybackPosition) {
                            currentVideo.position = 0;
                            saveVideoState(currentVideo);
                        }
                        videoView.setVideoPath(currentVideo.path);
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Reads the player's position and falls back to the saved position if that read throws. It
     * then looks for a cue that covers that time, or shows empty text. For example, with cues
     * 1000–3000 and 5000–7000, position 4000 finds the 1000 cue, which has already ended, so the
     * view is cleared.
     */
    public final void updateSubtitleText() {
        if (subtitlePath != null && subtitleCues != null) {
            Spanned spanned = null;
            long position = currentVideo.position;

            try {
                position = mediaPlayer.getCurrentPosition();
            } catch (Exception ignored) {
            }

            Map.Entry<Long, SpannedRow> floorEntry = subtitleCues.floorEntry(position);
            Map.Entry<Long, SpannedRow> ceilingEntry = subtitleCues.ceilingEntry(position);
            SpannedRow previousRow = null;
            SpannedRow nextRow = null;
            if (floorEntry != null) {
                previousRow = floorEntry.getValue();
            }

            if (ceilingEntry != null) {
                nextRow = ceilingEntry.getValue();
            }

            SpannedRow validRow = null;
            if (previousRow != null && position >= previousRow.startTime &&
                    position <= previousRow.endTime) {
                validRow = previousRow;
            } else if (nextRow != null && position >= nextRow.startTime &&
                    position <= nextRow.endTime) {
                validRow = nextRow;
            }

            if (validRow != null) {
                spanned = validRow.text;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                spanned = Html.fromHtml("", Html.FROM_HTML_MODE_LEGACY);
            } else {
                spanned = Html.fromHtml("");
            }

            // setText is called only when the text differs by equals. The loop calls this every 25
            // ms, so most calls do not change the view.
            if (!subtitleView.getText().equals(spanned)) {
                subtitleView.setText(spanned);
            }
        }
    }

    /**
     * A video restarts from zero when it has no saved position, when it was saved at or past its
     * end, or when it is marked finished.
     */
    public final boolean shouldRestart() {
        return currentVideo.position == 0 || currentVideo.position >= currentVideo.duration || currentVideo.finished;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        context = getContext();
        if (!PermissionHelper.hasStoragePermission()) {
            ((Activity) context).finish();
        } else {
            decorView = getActivity().getWindow().getDecorView();
            fragmentManager = getParentFragmentManager();
            currentVideo = settings.currentVideoLive.getValue();
            if (currentVideo == null) {
                ((Activity) context).finish();
                Toast.makeText(App.instance, context.getString(R.string.could_not_find_video), Toast.LENGTH_SHORT).show();
                return;
            }

            if (shouldRestart()) {
                currentVideo.position = 0;
                saveVideoState(currentVideo);
            }

            decorView.setOnSystemUiVisibilityChangeListener(this);
            VideoListViewModel videoListViewModel = new ViewModelProvider(this).get(VideoListViewModel.class);
            // LiveData delivers only once the fragment is started, which is after onCreateView, so
            // the toolbar exists by then. An empty list closes the screen.
            videoListViewModel.videos.observe(this, new Observer<List<VideoItem>>() {
                @Override
                public void onChanged(List<VideoItem> value) {
                    if (value.size() < 1) {
                        ((Activity) context).finish();
                    } else {
                        toolbar.setTitle(currentVideo.title);
                        updateSkipButtons(VideoPlayerFragment.this);
                    }
                }
            });
            settings.currentVideoLive.observe(this, new Observer<VideoItem>() {
                @Override
                public void onChanged(VideoItem video) {
                    if (video == null) {
                        ((Activity) context).finish();
                    } else {
                        // Compares by identity, so any new object reloads, even one for the same
                        // video. The progress loop is removed first so it does not save the old
                        // position into the new video.
                        if (currentVideo != video) {
                            currentVideo = video;
                            handler.removeCallbacks(progressRunnable);
                            loadVideo();
                        }
                        updateSkipButtons(VideoPlayerFragment.this);
                    }
                }
            });
            settings.resumeMode.observe(this, new Observer<String>() {
                @Override
                public void onChanged(String value) {
                    resumeMode = value;
                }
            });
            settings.finishMode.observe(this, new Observer<String>() {
                @Override
                public void onChanged(String value) {
                    finishMode = value;
                }
            });
            settings.repeatModeLive.observe(this, new Observer<String>() {
                @Override
                public void onChanged(String value) {
                    repeatMode = value;

                    // Only the icon changes here. onPlaybackComplete reads repeatMode when a video
                    // ends.
                    switch (repeatMode) {
                        case "REPEAT_MODE_OFF":
                            repeatButton.setImageResource(R.drawable.icon_repeat_off_white);
                            break;
                        case "REPEAT_MODE_ON":
                            repeatButton.setImageResource(R.drawable.icon_repeat_on_white);
                            break;
                        case "REPEAT_MODE_SINGLE":
                            repeatButton.setImageResource(R.drawable.icon_repeat_one_white);
                            break;
                        default:
                            break;
                    }
                }
            });

            captionViewModel = new ViewModelProvider(this).get(CaptionViewModel.class);
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // API 26 and later use this request object. Older versions pass the listener directly
            // in playVideo and abandonAudioFocus.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setOnAudioFocusChangeListener(audioFocusListener)
                        .setAudioAttributes(audioAttributes)
                        .build();
            }
        }
    }

    /**
     * Pins the saved position at the end and then follows the repeat mode. OFF advances unless the
     * video is last or the finish mode stops. SINGLE seeks to 0 and replays while active. ON
     * advances, or wraps to index 0 after the last video, unless the finish mode stops.
     */
    public final void onPlaybackComplete() {
        currentVideo.position = currentVideo.duration;
        saveVideoState(currentVideo);
        seekBar.setProgress(currentVideo.duration);

        // Logic based on repeat mode
        switch (repeatMode) {
            case "REPEAT_MODE_OFF":
                currentVideo.finished = true;
                if (!VideoUtils.isLastInQueue() && !finishMode.equals("FINISH_MODE_STOP")) {
                    settings.setQueueIndex(VideoUtils.getQueuePosition() + 1);
                } else {
                    pauseVideo();
                }
                break;
            case "REPEAT_MODE_SINGLE":
                // Single repeat clears the flag so the replay does not count as finished.
                currentVideo.finished = false;
                seekTo(0);
                if (isActive) {
                    playVideo();
                } else {
                    pauseVideo();
                }
                break;
            case "REPEAT_MODE_ON":
                currentVideo.finished = true;
                if (VideoUtils.isLastInQueue()) {
                    if (!finishMode.equals("FINISH_MODE_STOP")) {
                        settings.setQueueIndex(0);
                    } else {
                        pauseVideo();
                    }
                } else if (!finishMode.equals("FINISH_MODE_STOP")) {
                    settings.setQueueIndex(VideoUtils.getQueuePosition() + 1);
                } else {
                    pauseVideo();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreate found no video or no permission and is closing the screen: there is none to show.
        if (currentVideo == null) {
            return null;
        }
        rootView = inflater.inflate(R.layout.fragment_player, container, false);
        toolbar = rootView.findViewById(R.id.toolbar);
        currentPositionView = rootView.findViewById(R.id.fragment_player_text_view_current_position);
        durationView = rootView.findViewById(R.id.fragment_player_text_view_duration);
        seekBar = rootView.findViewById(R.id.fragment_player_seek_bar);
        playPauseButton = rootView.findViewById(R.id.fragment_player_image_view_play_pause);
        skipPreviousButton = rootView.findViewById(R.id.fragment_player_image_view_skip_previous);
        skipNextButton = rootView.findViewById(R.id.fragment_player_image_view_skip_next);
        lockButton = rootView.findViewById(R.id.fragment_player_image_view_lock);
        rotationButton = rootView.findViewById(R.id.fragment_player_image_view_rotation);
        repeatButton = rootView.findViewById(R.id.fragment_player_image_view_repeat);
        videoView = rootView.findViewById(R.id.fragment_player_video_view);
        seekLayout = rootView.findViewById(R.id.fragment_player_constraint_layout_seek);
        subtitleView = rootView.findViewById(R.id.fragment_player_text_view_subtitle);
        overlayView = rootView.findViewById(R.id.fragment_player_view_overlay);
        videoContainer = rootView.findViewById(R.id.fragment_player_video_container);
        controlsLayout = rootView.findViewById(R.id.fragment_player_linear_layout_controls);
        navigationLayout = rootView.findViewById(R.id.fragment_player_linear_layout_navigation);
        captionsButton = rootView.findViewById(R.id.fragment_player_image_view_captions);
        skipPrevious10Button = rootView.findViewById(R.id.fragment_player_image_view_skip_previous_10);
        skipNext10Button = rootView.findViewById(R.id.fragment_player_image_view_skip_next_10);

        setControlsVisible(false);
        // Reads the rotation stored in the file. A value of 90 or 270 makes updateVideoLayout size
        // the container to fill the height instead of the width.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(currentVideo.path);
        int degrees = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
        // Marks a video stored rotated a quarter turn; updateVideoLayout reads it.
        currentVideo.rotated = degrees == 90 || degrees == 270;
        updateVideoLayout();
        toolbar.setTitle(currentVideo.title);
        toolbar.setNavigationIcon(R.drawable.icon_arrow_back_white);
        toolbar.setNavigationOnClickListener(new BackClickListener(this));
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.menu_fragment_player);
        toolbar.setOnMenuItemClickListener(new MenuItemListener(this));
        durationView.setText(VideoUtils.formatDuration(currentVideo.duration));
        seekBar.setMax(currentVideo.duration);
        currentPositionView.setText(VideoUtils.formatDuration(currentVideo.position));
        seekBar.setProgress(currentVideo.position);
        seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
        // Each control keeps the id it was found by, and onClick's switch matches on these ids.
        playPauseButton.setId(R.id.fragment_player_image_view_play_pause);
        playPauseButton.setOnClickListener(this);
        lockButton.setId(R.id.fragment_player_image_view_lock);
        lockButton.setOnClickListener(this);
        rotationButton.setId(R.id.fragment_player_image_view_rotation);
        rotationButton.setOnClickListener(this);
        skipPreviousButton.setId(R.id.fragment_player_image_view_skip_previous);
        skipPreviousButton.setOnClickListener(this);
        skipNextButton.setId(R.id.fragment_player_image_view_skip_next);
        skipNextButton.setOnClickListener(this);
        captionsButton.setId(R.id.fragment_player_image_view_captions);
        captionsButton.setOnClickListener(this);
        repeatButton.setId(R.id.fragment_player_image_view_repeat);
        repeatButton.setOnClickListener(this);
        skipPrevious10Button.setId(R.id.fragment_player_image_view_skip_previous_10);
        skipPrevious10Button.setOnClickListener(this);
        skipPrevious10Button.setOnLongClickListener(this);
        skipNext10Button.setId(R.id.fragment_player_image_view_skip_next_10);
        skipNext10Button.setOnClickListener(this);
        skipNext10Button.setOnLongClickListener(this);
        // Taps on empty space reach onClick with this id. There they toggle the controls, or flash
        // them briefly in locked mode.
        rootView.setId(R.id.view);
        rootView.setOnClickListener(this);
        videoView.setOnPreparedListener(new PreparedListener(this));
        // Loading comes before hiding the controls, so the screen opens in immersive mode while
        // the video is prepared.
        loadVideo();
        hideControls();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelPendingUiCallbacks();
        if (videoStateTask != null) {
            videoStateTask.cancel(true);
        }
        try {
            mediaPlayer.reset();
            mediaPlayer.release();
        } catch (Exception ignored) {
        }
        mediaPlayer = null;
        executor.shutdown();
    }

    /**
     * Publishes the paused state, gives up audio focus, stops the hide timers and both loops, then
     * pauses the player. updateProgress runs after the pause, when isPlaying is false, so it saves
     * the position held before. The player's actual position is copied last.
     */
    public final void pauseVideo() {
        updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
        abandonAudioFocus();
        cancelPendingUiCallbacks();
        handler.removeCallbacks(progressRunnable);
        handler.removeCallbacks(subtitleUpdateRunnable);

        try {
            mediaPlayer.pause();
        } catch (Exception ignored) {
        }

        updateProgress();
        playPauseButton.setImageResource(R.drawable.icon_play_white);
        try {
            currentVideo.position = mediaPlayer.getCurrentPosition();
        } catch (Exception ignored) {
        }
    }

    /**
     * Acts only if audio focus is granted; otherwise a toast is shown and nothing changes. On
     * success it clears finished, saves, activates the session and restarts the loops, with the
     * subtitle loop only when a path is set.
     */
    public final void playVideo() {
        int focusResult;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusResult = audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            focusResult = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        boolean granted = focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;

        if (granted) {
            updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
            currentVideo.finished = false;
            saveVideoState(currentVideo);
            mediaSession.setActive(true);
            scheduleAutoHide();
            // Removing before posting keeps a single progress loop running, however many times
            // play is pressed.
            handler.removeCallbacks(progressRunnable);
            handler.post(progressRunnable);
            handler.removeCallbacks(subtitleUpdateRunnable);

            if (subtitlePath != null) {
                handler.post(subtitleUpdateRunnable);
            }

            try {
                mediaPlayer.start();
            } catch (Exception ignored) {
            }

            playPauseButton.setImageResource(R.drawable.icon_pause_white);
            isActive = true;
        } else {
            Toast.makeText(App.instance, getString(R.string.could_not_gain_audio_focus), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * RESUME_MODE_RESET always starts at 0 and saves. RESUME_MODE_RESUME keeps the stored position
     * unless shouldRestart, without saving. Any other mode restarts a finished or ended video, and
     * otherwise pauses and shows the resume prompt. For example, a video saved at 42000 of 600000
     * ms brings up the prompt instead of loading.
     */
    public final void loadVideo() {
        boolean restartPlayback = false;
        boolean resumePlayback = false;

        switch (resumeMode) {
            case "RESUME_MODE_RESET":
                restartPlayback = true;
                break;
            case "RESUME_MODE_RESUME":
                resumePlayback = true;
                break;
            default:
                break;
        }

        isActive = true;
        if (resumePlayback) {
            videoLoading = true;
            if (shouldRestart()) {
                currentVideo.position = 0;
            }

            videoView.setVideoPath(currentVideo.path);
        } else if (restartPlayback) {
            videoLoading = true;
            currentVideo.position = 0;
            saveVideoState(currentVideo);
            videoView.setVideoPath(currentVideo.path);
        } else if (shouldRestart()) {
            videoLoading = true;
            currentVideo.position = 0;
            saveVideoState(currentVideo);
            videoView.setVideoPath(currentVideo.path);
        } else {
            videoLoading = false;
            updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
            abandonAudioFocus();
            cancelPendingUiCallbacks();

            try {
                mediaPlayer.pause();
            } catch (Exception ignored) {
            }

            playPauseButton.setImageResource(R.drawable.icon_play_white);
            if (currentVideo.position > 0 && !videoLoading) {
                if (resumeDialog != null) {
                    resumeDialog.dismiss();
                }

                // The host context must be an AppCompatActivity, because the prompt is shown on
                // its support fragment manager.
                FragmentActivity hostActivity = (AppCompatActivity) context;
                Bundle args = new Bundle();
                args.putString("KEY_VIDEO_NAME", currentVideo.title);
                args.putString("KEY_VIDEO_DURATION", VideoUtils.formatDuration(currentVideo.duration));
                args.putString("KEY_VIDEO_PLAYBACK_POSITION", VideoUtils.formatDuration(currentVideo.position));
                resumeDialog = new ResumeDialogFragment();
                resumeDialog.setArguments(args);
                // Request code 2 is how onActivityResult recognises this dialog's result.
                resumeDialog.setTargetFragment(this, 2);
                resumeDialog.show(hostActivity.getSupportFragmentManager(), "FRAGMENT_PLAYBACK_DIALOG");
            } else {
                videoLoading = true;
                videoView.setVideoPath(currentVideo.path);
            }
        }
    }

    /**
     * Seeks the player and mirrors the result into currentVideo, the seek bar, the subtitle and
     * the session. finished is cleared only before the end, so seeking to the exact duration keeps
     * it. The subtitle refresh makes a seek while paused show the right cue at once.
     */
    public final void seekTo(int position) {
        mediaPlayer.seekTo(position);
        currentVideo.position = position;
        if (position < currentVideo.duration) {
            currentVideo.finished = false;
        }

        saveVideoState(currentVideo);
        seekBar.setProgress(position);
        updateSubtitleText();
        updatePlaybackState(playbackState);
    }

    /**
     * Reloads when the path changes or when subtitles were not marked on (subtitleOn 1). Passing
     * null turns subtitles off and clears the stored flag.
     */
    public void setSubtitlePath(String subtitlePath) {
        if (this.subtitlePath == null || !this.subtitlePath.equals(subtitlePath) || currentVideo.subtitleOn != 1) {
            this.subtitlePath = subtitlePath;

            // Turning subtitles off stops the loop and clears the cues and text. The stored
            // subtitlePath is kept, so the file stays listed on the next loadCaptionOptions.
            if (subtitlePath == null) {
                handler.removeCallbacks(subtitleUpdateRunnable);
                subtitleCues = null;
                subtitleView.setText("");
                currentVideo.subtitleOn = 0;
            } else {
                loadSubtitles(subtitlePath);
                currentVideo.subtitlePath = subtitlePath;
                currentVideo.subtitleOn = 1;
            }

            saveVideoState(currentVideo);
        }
    }

    /**
     * Starts the list with three fixed options whose paths are option strings, then adds the
     * video's saved subtitle, then each readable .srt file in the video's folder. Duplicates
     * collapse by path. For example, a saved /x/a.srt that sits beside /x/a.mp4 appears once.
     */
    public final void loadCaptionOptions() {
        captionViewModel.captions.clear();
        captionViewModel.captions.add(new StorageVolume(getString(R.string.select), "CAPTION_OPTION_SELECT"));
        captionViewModel.captions.add(new StorageVolume(getString(R.string.off_capital), "CAPTION_OPTION_OFF"));
        captionViewModel.captions.add(new StorageVolume(getString(R.string.clear), "CAPTION_OPTION_CLEAR"));

        // Nothing is kept from the video before: this one shows its own subtitle or none.
        subtitlePath = null;
        subtitleCues = null;
        if (currentVideo.subtitlePath != null) {
            addCaptionFile(currentVideo.subtitlePath);
            if (currentVideo.subtitleOn == 1) {
                // Only a subtitle marked on is parsed right away. A listed but off subtitle waits
                // for the user to choose it.
                loadSubtitles(currentVideo.subtitlePath);
            }
        }

        File videoFile = new File(currentVideo.path);
        if (videoFile.exists()) {
            File parentDir = videoFile.getParentFile();
            if (parentDir != null && parentDir.exists()) {
                File[] files = parentDir.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        if (file != null && file.exists() &&
                                file.canRead()) {
                            String filePath = file.getAbsolutePath();
                            if (VideoUtils.getFileExtension(filePath).equalsIgnoreCase("srt")) {
                                addCaptionFile(filePath);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clamps to the duration, and landing exactly on the end counts as completion. For example,
     * with a duration of 60000 at 55000, 65000 clamps to 60000 and onPlaybackComplete runs instead
     * of a seek.
     */
    public final void fastForward10() {
        if (mediaPlayer != null) {
            int currentPosition = mediaPlayer.getCurrentPosition();
            int newPosition = MathUtils.clamp(currentPosition + 10000, 0, currentVideo.duration);
            if (newPosition == currentVideo.duration) {
                onPlaybackComplete();
            } else {
                currentVideo.position = newPosition;
                saveVideoState(currentVideo);
                seekTo(newPosition);
            }
        }
    }

    /**
     * Clamps at 0. For example, at 4000 the target -6000 becomes 0. The position is saved here and
     * saved again by seekTo.
     */
    public final void rewind10() {
        if (mediaPlayer != null) {
            int currentPosition = mediaPlayer.getCurrentPosition();
            int newPosition = MathUtils.clamp(currentPosition - 10000, 0, currentVideo.duration);
            currentVideo.position = newPosition;
            saveVideoState(currentVideo);
            seekTo(newPosition);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            context.registerReceiver(noisyReceiver, noisyFilter);
        } catch (Exception ignored) {
        }

        if (mediaSession != null) {
            mediaSession.setActive(true);

            try {
                context.bindService(new Intent(context, VideoService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Switches between filling the width and, for rotated videos, filling the height. The
     * system-UI listener is detached during the change and re-attached afterwards.
     */
    public final void updateVideoLayout() {
        decorView.setOnSystemUiVisibilityChangeListener(null);
        ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) videoContainer.getLayoutParams();
        if (currentVideo.rotated) {
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        videoContainer.setLayoutParams(layoutParams);
        decorView.setOnSystemUiVisibilityChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }

        context.stopService(new Intent(context, VideoService.class));
        try {
            context.unbindService(serviceConnection);
        } catch (Exception ignored) {
        }
        if (currentVideo != null) {
            pauseVideo();
            unlockScreen();
        }
        try {
            context.unregisterReceiver(noisyReceiver);
        } catch (Exception ignored) {
        }

        cancelPendingUiCallbacks();
        skipPending = false;
        gestureHandler.removeCallbacks(delayedSkipNext);
        gestureHandler.removeCallbacks(clearSkipPending);
        isActive = false;
    }

    /**
     * The position is captured on the calling thread before the work moves to the executor. Speed
     * is 1 only for STATE_PLAYING. Without a builder or session, nothing is published and
     * playbackState is left unchanged.
     */
    public final void updatePlaybackState(final int state) {
        if (playbackStateBuilder != null && mediaSession != null) {
            final int position = currentVideo.position;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    playbackState = state;
                    playbackStateBuilder.setState(state, position, state == PlaybackStateCompat.STATE_PLAYING ? 1.0F : 0.0F, SystemClock.elapsedRealtime());
                    mediaSession.setPlaybackState(playbackStateBuilder.build());
                }
            });
        }
    }

    /**
     * Takes the player's position only while it is playing, and otherwise rewrites the stored one.
     * Because it saves on every call, the 100 ms loop starts a save about ten times a second
     * during playback.
     */
    public final void updateProgress() {
        int newPosition = currentVideo.position;

        try {
            if (isPlaying()) {
                newPosition = mediaPlayer.getCurrentPosition();
            }
        } catch (Exception ignored) {
        }
        currentVideo.position = newPosition;
        saveVideoState(currentVideo);
        seekBar.setProgress(newPosition);
        updatePlaybackState(playbackState);
    }

    @Override
    public void onClick(View view) {
        decorView.setOnSystemUiVisibilityChangeListener(null);
        cancelPendingUiCallbacks();
        int viewId = view.getId();
        if (viewId != R.id.view) {
            switch (viewId) {
                case R.id.fragment_player_image_view_captions:
                    CaptionsDialogFragment captionsDialog = new CaptionsDialogFragment();
                    captionsDialog.setTargetFragment(this, 0);
                    captionsDialog.show(fragmentManager, "FRAGMENT_CAPTIONS_DIALOG");
                    break;
                case R.id.fragment_player_image_view_lock:
                    if (locked) {
                        unlockScreen();
                    } else {
                        locked = true;
                        cancelPendingUiCallbacks();
                        hideControls();
                        toolbar.setVisibility(View.INVISIBLE);
                        seekLayout.setVisibility(View.INVISIBLE);
                        navigationLayout.setVisibility(View.INVISIBLE);
                        overlayView.setVisibility(View.INVISIBLE);
                        captionsButton.setVisibility(View.INVISIBLE);
                        lockButton.setImageResource(R.drawable.icon_lock_closed_white);
                        revealControlsTemporarily();
                    }
                    break;
                case R.id.fragment_player_image_view_play_pause:
                    if (isPlaying()) {
                        pauseVideo();
                    } else {
                        // Pressing play with the bar at its maximum restarts the video from 0.
                        if (seekBar.getProgress() == seekBar.getMax() && mediaPlayer != null) {
                            try {
                                seekTo(0);
                            } catch (Exception ignored) {
                            }
                        }

                        playVideo();
                    }
                    break;
                case R.id.fragment_player_image_view_repeat:
                    // Cycles OFF, then ON, then SINGLE, then back to OFF. The observer in onCreate
                    // updates repeatMode and the icon from the new setting.
                    switch (repeatMode) {
                        case "REPEAT_MODE_OFF":
                            settings.setRepeatMode("REPEAT_MODE_ON");
                            Toast.makeText(App.instance, getString(R.string.repeat_mode) + ": " + getString(R.string.on), Toast.LENGTH_SHORT).show();
                            break;
                        case "REPEAT_MODE_ON":
                            settings.setRepeatMode("REPEAT_MODE_SINGLE");
                            Toast.makeText(App.instance, getString(R.string.repeat_mode) + ": " + getString(R.string.single), Toast.LENGTH_SHORT).show();
                            break;
                        case "REPEAT_MODE_SINGLE":
                            settings.setRepeatMode("REPEAT_MODE_OFF");
                            Toast.makeText(App.instance, getString(R.string.repeat_mode) + ": " + getString(R.string.off), Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }
                    break;
                case R.id.fragment_player_image_view_rotation:
                    // Each tap requests the other orientation, still following the sensor within
                    // landscape or portrait.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else {
                        ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }
                    break;
                case R.id.fragment_player_image_view_skip_next:
                    settings.setQueueIndex(VideoUtils.getQueuePosition() + 1);
                    break;
                case R.id.fragment_player_image_view_skip_next_10:
                    // Reached on the click that follows a held press. It stops the loop and
                    // resumes playback while active; otherwise a click is a single 10 s step.
                    if (isFastForwarding) {
                        handler.removeCallbacks(fastForwardRunnable);
                        isFastForwarding = false;
                        if (isActive) {
                            playVideo();
                        }
                    } else {
                        fastForward10();
                    }
                    break;
                case R.id.fragment_player_image_view_skip_previous:
                    settings.setQueueIndex(VideoUtils.getQueuePosition() - 1);
                    break;
                case R.id.fragment_player_image_view_skip_previous_10:
                    if (isRewinding) {
                        handler.removeCallbacks(rewindRunnable);
                        isRewinding = false;
                        if (isActive) {
                            playVideo();
                        }
                    } else {
                        rewind10();
                    }
                    break;
                default:
                    break;
            }
        } else if (locked) {
            revealControlsTemporarily();
        } else if (controlsVisible) {
            hideControls();
        } else {
            showControls();
        }

        scheduleAutoHide();
        decorView.setOnSystemUiVisibilityChangeListener(instance);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateVideoLayout();
    }

    /**
     * captionsButton is not in this group. Locking and unlocking set its visibility directly.
     */
    public void setControlsVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        toolbar.setVisibility(visibility);
        seekLayout.setVisibility(visibility);
        navigationLayout.setVisibility(visibility);
        lockButton.setVisibility(visibility);
        rotationButton.setVisibility(visibility);
        repeatButton.setVisibility(visibility);
        overlayView.setVisibility(visibility);
        controlsLayout.setVisibility(visibility);
        controlsVisible = visible;
    }

    /**
     * The layout flags keep content laid out fullscreen while the system bars show. Auto-hide is
     * scheduled only while playing.
     */
    public final void showControls() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((Activity) context).getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }

        setControlsVisible(true);
        if (isPlaying()) {
            scheduleAutoHide();
        }
    }

    /**
     * Immersive mode hides both the status bar and the navigation bar.
     */
    public final void hideControls() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((Activity) context).getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        setControlsVisible(false);
    }

    /**
     * Returns false for a null player, and when isPlaying throws, which happens in player states
     * where the query is not allowed.
     */
    public boolean isPlaying() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Cancels any parse still running, so an older file's result is less likely to overwrite a
     * newer choice.
     */
    public final void loadSubtitles(String subtitlePath) {
        if (subtitleTask != null) {
            subtitleTask.cancel(true);
        }

        subtitleTask = new SubtitleLoadTask(this, subtitlePath);
        subtitleTask.execute();
    }

    /**
     * Removes the three hide timers. The progress and subtitle loops and the held-seek loops are
     * not touched.
     */
    public void cancelPendingUiCallbacks() {
        handler.removeCallbacks(hideControlsRunnable);
        handler.removeCallbacks(hideUiRunnable);
        handler.removeCallbacks(autoHideRunnable);
    }

    /**
     * In locked mode a tap shows only the controls row and the lock button, for 1.5 s.
     */
    public final void revealControlsTemporarily() {
        controlsLayout.setVisibility(View.VISIBLE);
        lockButton.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, 1500L);
    }

    public final void scheduleAutoHide() {
        handler.removeCallbacks(autoHideRunnable);
        handler.postDelayed(autoHideRunnable, 2000L);
    }

    /**
     * Clears the lock, shows all the controls again, and restores the parts that locking hid
     * separately, including the captions button.
     */
    public final void unlockScreen() {
        locked = false;
        cancelPendingUiCallbacks();
        showControls();
        toolbar.setVisibility(View.VISIBLE);
        seekLayout.setVisibility(View.VISIBLE);
        navigationLayout.setVisibility(View.VISIBLE);
        overlayView.setVisibility(View.VISIBLE);
        captionsButton.setVisibility(View.VISIBLE);
        lockButton.setImageResource(R.drawable.icon_lock_open_white);
    }

    /**
     * Cancels the previous save before starting a new one. A save still waiting to start then
     * never runs, so quick bursts of saves mostly collapse to the last one.
     */
    public final void saveVideoState(VideoItem video) {
        if (videoStateTask != null) {
            videoStateTask.cancel(true);
        }

        videoStateTask = new VideoStateTask(videoDao, repository, video);
        videoStateTask.execute();
    }

    @Override
    public boolean onLongClick(View view) {
        Runnable runnable;
        cancelPendingUiCallbacks();
        mediaPlayer.pause();
        switch (view.getId()) {
            case R.id.fragment_player_image_view_skip_next_10:
                isFastForwarding = true;
                runnable = fastForwardRunnable;
                break;
            case R.id.fragment_player_image_view_skip_previous_10:
                isRewinding = true;
                runnable = rewindRunnable;
                break;
            default:
                return false;
        }
        handler.post(runnable);

        return false;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
            handler.postDelayed(hideUiRunnable, 3000L);
        }
    }

    /**
     * Releases focus with the same request object or listener that playVideo used for its request.
     */
    public void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        } else {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }
}
