/*
 * Plays a YouTube video for each Last.fm Track inside a sliding-up panel, with a queue list and
 * playback controls under the video, through one shared instance. init must run first and must be
 * given an Activity, because it casts the context to look up views; it wires the buttons, the
 * YouTube fragment, the ads and the slide listener that the queue and control methods then rely
 * on. Queue edits keep queue, currentIndex and the PlayerQueueAdapter in step. playTrack turns a
 * track into a search whose video ids fill videoIds, and the first id is loaded. Player callbacks
 * then drive the seek bar, advance through the queue when a video ends, and fall back to the next
 * candidate id on playback errors.
 */
package lannotra.music;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.google.api.services.youtube.model.SearchResult;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.startapp.android.publish.StartAppAd;

import de.umass.lastfm.Track;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.List;

public class MusicPlayer {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static MusicPlayer instance = null;

    /**
     * Whether playback should be running: it is set by the start and playing callbacks and the
     * play button, and cleared by pause, close and video end. resume reads it to decide whether to
     * restart the player.
     */
    private boolean playing;

    private LinearLayout playerContainer;


    /**
     * Last fullscreen state reported by the fullscreen listener, or cleared by exitFullscreen.
     */
    private boolean fullscreen;

    private YouTubePlayerFragment playerFragment;
    private ImageButton playButton;
    private ImageButton closeButton;
    private ImageButton changeButton;
    private ImageButton forwardButton;
    private ImageButton backwardButton;
    private SeekBar seekBar;
    private SmoothProgressBar loadingProgress;

    private FrameLayout youtubeContainer;
    private SlidingUpPanelLayout slidingPanel;
    private RecyclerView queueView;
    private View youtubeView;
    /**
     * Tracks in play order; currentIndex points at the one chosen to play.
     */
    private ArrayList<Track> queue;
    /**
     * Null until fragment initialization succeeds. After the close button releases it, calls on it
     * throw IllegalStateException, and several call sites catch that and re-initialize.
     */
    private YouTubePlayer youTubePlayer;
    private RecyclerView.LayoutManager queueLayoutManager;
    private PlayerQueueAdapter queueAdapter;
    private Context context;
    /**
     * Built in init; it reposts itself every 500 ms to move the seek bar. onPlaying starts it and
     * onPaused removes it.
     */
    private Runnable progressUpdater;
    private StartAppAd startAppAd;
    private InterstitialAd interstitialAd;
    private InterstitialAdListener interstitialListener;
    /**
     * Posted 30 seconds after some interstitial load errors; release removes it if it is still
     * pending.
     */
    private Runnable reloadAdRunnable = new Runnable() {
        @Override
        public void run() {
            interstitialAd.loadAd();
        }
    };
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the singleton, so
     * getInstance must first be called on a thread that has one, normally the main thread.
     */
    private Handler handler = new Handler();
    private SlidingUpPanelLayout.PanelSlideListener panelSlideListener;
    /**
     * Collapsed width of the video view, read once from its layout params in init.
     */
    private int originalWidth;
    private int originalRightMargin;
    /**
     * Width of the video when the panel is expanded: the shorter screen side, so it fits in both
     * orientations.
     */
    private int expandedWidth;
    /**
     * Video height divided by width, taken from the initial layout params; for 480 x 270 it is
     * 0.5625, and every resize multiplies a width by it.
     */
    private double aspectRatio;
    private int currentIndex;
    /**
     * Loaded videos since an ad was last shown; it is reset only when an ad actually appears.
     */
    private int adCounter;
    /**
     * Candidate video ids for the current track, in search-result order. Index 0 is the one
     * loaded, and the change button and playback errors drop the head to try the next one.
     */
    private ArrayList<String>videoIds;
    private YouTubePlayer.PlayerStateChangeListener stateChangeListener = new YouTubePlayer.PlayerStateChangeListener() {
        @Override
        public void onAdStarted() {
        }

        @Override
        public void onError(YouTubePlayer.ErrorReason errorCode) {
            // The progress bar is hidden for any error. Only the two listed reasons move on to the
            // next candidate, and only while more than one id remains. Example: ids [a, b, c] with
            // a not playable become [b, c], and b is loaded. With a single id left, nothing more
            // is tried.
            loadingProgress.setVisibility(View.GONE);
            System.out.println(errorCode);
            if (errorCode == YouTubePlayer.ErrorReason.NOT_PLAYABLE || errorCode == YouTubePlayer.ErrorReason.USER_DECLINED_RESTRICTED_CONTENT) {
                if(videoIds.size() > 1) {
                    videoIds.remove(0);
                    youTubePlayer.loadVideo(videoIds.get(0));
                }
            }
        }

        @Override
        public void onLoaded(String videoId) {
            seekBar.setProgress(0);
            // The seek bar counts whole seconds: a duration of 215400 ms gives a max of 215, with
            // the remainder dropped by integer division.
            seekBar.setMax(youTubePlayer.getDurationMillis() / 1000);
            // an interstitial is shown at most once every five loaded videos
            adCounter++;
            if (adCounter >= 5) {
                if(!GoogleNetworkCheck.isGoogleNetwork())
                {
                    // The interstitial is preferred and the StartAppAd is the fallback. If neither
                    // is ready, the counter stays at 5 or more, so the next load checks again.
                    if (interstitialAd.isAdLoaded()) {
                        adCounter = 0;
                        interstitialAd.show();
                    } else if (startAppAd.isReady()) {
                        adCounter = 0;
                        startAppAd.showAd();
                        // Starts loading the next StartAppAd right after showing one, so a later
                        // fallback can be ready.
                        startAppAd.loadAd();
                    }
                }
            }
        }

        @Override
        public void onLoading() {

        }

        @Override
        public void onVideoEnded() {
            playButton.setBackgroundResource(R.drawable.play_button);
            playing = false;
            // Advances only when a next track exists. Example: with 3 queued tracks and
            // currentIndex 2, 3 > 3 is false, so the panel is hidden instead.
            if (queue.size() > currentIndex + 1) {
                currentIndex++;
                playTrack(queue.get(currentIndex));
                // The adapter is rebuilt from the whole queue so that its list and playing marker
                // match currentIndex.
                queueAdapter.clear();
                queueAdapter.addTracks(queue);
                queueAdapter.setPlayingIndex(currentIndex);
                queueAdapter.notifyDataSetChanged();
            } else {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            }
        }

        @Override
        public void onVideoStarted() {

            playButton.setBackgroundResource(R.drawable.pause_button);
            playing = true;

            try {
                if (youTubePlayer != null) {
                    // Matches the player style to the panel: chromeless when collapsed, full
                    // controls when expanded, unchanged otherwise. A released player throws
                    // IllegalStateException, and that is ignored.
                    if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                        youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
                    } else if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                        youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
                    }
                }
            } catch (IllegalStateException ex) {}
        }
    };
    private YouTubePlayer.PlaybackEventListener playbackEventListener = new YouTubePlayer.PlaybackEventListener() {
        @Override
        public void onBuffering(boolean buffering) {
            // Shown on every buffering callback; onPlaying and onError hide it again.
            loadingProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPaused() {
            // Stops the seek bar from being advanced while paused.
            seekBar.removeCallbacks(progressUpdater);
        }

        @Override
        public void onPlaying() {
            // Starts the self-reposting progress loop on the seek bar's message queue.
            seekBar.post(progressUpdater);
            loadingProgress.setVisibility(View.GONE);
            playButton.setBackgroundResource(R.drawable.pause_button);
            playing = true;
        }

        @Override
        public void onSeekTo(int i) {
        }

        @Override
        public void onStopped() {
        }
    };

    private YouTubePlayer.OnFullscreenListener fullscreenListener = new YouTubePlayer.OnFullscreenListener() {
        @Override
        public void onFullscreen(boolean isFullscreen) {
            fullscreen = isFullscreen;
        }
    };

    /**
     * Private so that instances come only from getInstance.
     */
    private MusicPlayer() {

    }

    public static MusicPlayer getInstance() {
        if (instance == null) {
            instance = new MusicPlayer();
        }
        return instance;
    }

    /**
     * Acts only if playback was wanted and a player exists. The play call runs later from the
     * video view's message queue. If the player was released, play throws, and initPlayer then
     * creates a new one that loads videoIds[0] again.
     */
    public void resume() {
        if (playing && youTubePlayer != null) {
            youtubeView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        youTubePlayer.play();
                    } catch (IllegalStateException ex)
                    {
                        initPlayer();
                    }
                }
            });
        }
    }

    /**
     * Cancels a pending ad reload and destroys the interstitial; the YouTube player itself is left
     * alone.
     */
    public void release() {
        handler.removeCallbacks(reloadAdRunnable);

        if (interstitialAd != null) {
        interstitialAd.destroy();
        }
    }

    /**
     * Re-initializes the fragment after its player was released, attaches the same three
     * listeners, and reloads the first candidate id if one exists. Unlike the initializer in init,
     * it does not set the fullscreen control flags.
     */
    private void initPlayer() {

        playerFragment.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {

            }

            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
                youTubePlayer = player;
                player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
                player.setPlayerStateChangeListener(stateChangeListener);
                player.setPlaybackEventListener(playbackEventListener);
                player.setOnFullscreenListener(fullscreenListener);
                if (videoIds.size() > 0) {
                    youTubePlayer.loadVideo(videoIds.get(0));
                }

            }
        });
    }

    /**
     * Does nothing until a player exists. Otherwise it shows the loading bar, brings a hidden
     * panel up to collapsed, and searches asynchronously. If the search returns null, videoIds and
     * the current video are left as they were. If it returns no usable ids, videoIds ends up empty
     * and nothing new is loaded.
     */
    private void playTrack(final Track track) {
        if (youTubePlayer != null) {
            loadingProgress.setVisibility(View.VISIBLE);
            if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
            // The query is the artist, a space and the track name, for example "Artist Title".
            YouTubeSearch.searchVideos(track.getArtist() + " " + track.getName(), new YouTubeSearch.SearchCallback() {
                @Override
                public void onResults(List<SearchResult> results) {
                    if (results != null) {
                        videoIds.clear();
                        for (int i = 0; i < results.size(); i++) {
                            if (results.get(i) != null) {
                                // An entry is kept only when its id's kind is "youtube#video"
                                // and it has a video id. Null entries are skipped, and result
                                // order is preserved.
                                if (results.get(i).getId().getKind().equals("youtube#video")) {
                                    if (results.get(i).getId().getVideoId() != null) {
                                        videoIds.add(results.get(i).getId().getVideoId());
                                    }
                                }
                            }
                        }
                        if (videoIds.size() > 0) {
                            try {
                                // A released player throws here, so it is re-initialized, and that
                                // loads videoIds[0] on success.
                                youTubePlayer.loadVideo(videoIds.get(0));
                            } catch (IllegalStateException ex) {
                                initPlayer();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Selecting the current track does nothing. Otherwise the track is played and marked. The
     * track is looked up by indexOf, so it is expected to be in the queue already.
     */
    public void selectTrack(Track track) {
        if (queue.indexOf(track) != currentIndex) {
            playTrack(track);
            currentIndex = queue.indexOf(track);
            queueAdapter.setPlayingIndex(currentIndex);
            queueAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the whole queue with this one track and plays it.
     */
    public void playOnly(Track track) {
        playTrack(track);
        queue.clear();
        queue.add(track);
        currentIndex = 0;
        queueAdapter.clear();
        queueAdapter.addTracks(queue);
        queueAdapter.setPlayingIndex(currentIndex);
        queueAdapter.notifyDataSetChanged();
    }

    /**
     * Moves or inserts the track right after the current one. Example: queue [A, B, C, D] with
     * current 2 (C), addNext(A): A is removed giving [B, C, D], and current drops to 1. A is then
     * inserted at 2 giving [B, C, A, D]. Only when the panel is hidden does current move to 2 and
     * A play. Calling it with the current track does nothing.
     */
    public void addNext(Track track) {
        if (queue.indexOf(track) != currentIndex) {
            if (queue.indexOf(track) != -1) {
                int trackIndex = queue.indexOf(track);
                queue.remove(track);
                if (trackIndex < currentIndex) {
                    currentIndex--;
                }
            }
            if (queue.size() == 0) {
                queue.add(track);
                currentIndex = 0;
                playTrack(track);
            } else {
                queue.add(currentIndex + 1, track);
                if (isHidden()) {
                    currentIndex++;
                    playTrack(track);
                }
            }
            queueAdapter.clear();
            queueAdapter.addTracks(queue);
            queueAdapter.setPlayingIndex(currentIndex);
            queueAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Tracks already in the queue are ignored. A first track plays at index 0. When the panel is
     * hidden, currentIndex is set to queue.size() before the add, which is the new track's index
     * afterwards. Example: [A, B] hidden plus C gives index 2. Otherwise the track is only
     * appended.
     */
    public void addToQueue(Track track) {
        if (queue.indexOf(track) == -1) {
            if (queue.size() == 0) {
                currentIndex = 0;
                playTrack(track);
            } else if (isHidden()) {
                currentIndex = queue.size();
                playTrack(track);
            }
            queue.add(track);
            queueAdapter.clear();
            queueAdapter.addTracks(queue);
            queueAdapter.setPlayingIndex(currentIndex);
            queueAdapter.notifyDataSetChanged();
        }
    }

    /**
     * An empty list changes nothing. Otherwise the elements are copied into queue, so later
     * changes to the caller's list do not affect it, and the first track plays.
     */
    public void setQueue(ArrayList<Track> tracks) {
        if (tracks.size() != 0) {
            playTrack(tracks.get(0));
            queue.clear();
            queue.addAll(tracks);
            currentIndex = 0;
            queueAdapter.clear();
            queueAdapter.addTracks(queue);
            queueAdapter.setPlayingIndex(currentIndex);
            queueAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps at least one track and never removes the current one. Removing an earlier track shifts
     * currentIndex down so the same track stays marked. Example: [A, B, C] with current 2,
     * removing A gives [B, C] with current 1.
     */
    public void removeFromQueue(Track track) {
        if (queue.size() > 1) {
            if (queue.indexOf(track) != currentIndex) {
                int trackIndex = queue.indexOf(track);
                queue.remove(track);
                if (trackIndex < currentIndex) {
                    currentIndex--;
                }
                queueAdapter.clear();
                queueAdapter.addTracks(queue);
                queueAdapter.setPlayingIndex(currentIndex);
                queueAdapter.notifyDataSetChanged();
            }
        }
    }

    public void init(final Context context) {
        this.context = context;

        interstitialAd = new InterstitialAd(context, "YOUR_PLACEMENT_ID");
        interstitialListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            // Destroys interstitialAd and replaces it with a new instance that uses this same
            // listener, so later callbacks keep coming to this code.
            @Override
            public void onInterstitialDismissed(Ad ad) {
                interstitialAd.destroy();
                interstitialAd = new InterstitialAd(MusicPlayer.this.context, "YOUR_PLACEMENT_ID");
                interstitialAd.setAdListener(interstitialListener);
                // Loads the replacement at once so that it can be ready by the next ad check in
                // onLoaded.
                interstitialAd.loadAd();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Only error codes 1000 and 1001 schedule a retry, 30000 ms later; other errors
                // stop loading until the next dismissal creates a new ad.
                if (adError.getErrorCode() == 1001 || adError.getErrorCode() == 1000) {
                    handler.postDelayed(reloadAdRunnable, 30000);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }
        };
        interstitialAd.setAdListener(interstitialListener);
        interstitialAd.loadAd();
        startAppAd = new StartAppAd(context);
        startAppAd.loadAd();
        // Created before any listener that reads them can fire.
        queue = new ArrayList<>();
        videoIds = new ArrayList<>();

        slidingPanel = (SlidingUpPanelLayout) ((Activity) context).findViewById(R.id.sliding_layout);
        // Dragging the video fragment slides the panel.
        slidingPanel.setDragView(R.id.youtube_fragment);
        // Stays hidden until playTrack first collapses it into view.
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        playerContainer = (LinearLayout) ((Activity) context).findViewById(R.id.player_container);
        queueView = (RecyclerView) ((Activity) context).findViewById(R.id.songs_queue);
        loadingProgress = (SmoothProgressBar) ((Activity) context).findViewById(R.id.video_loading_progress);
        youtubeContainer = (FrameLayout) ((Activity) context).findViewById(R.id.youtube_view_container);
        playerFragment = (YouTubePlayerFragment) ((Activity) context).getFragmentManager().findFragmentById(R.id.youtube_fragment);
        // This first initializer loads no video, since videoIds is still empty at this point.
        playerFragment.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult initializationResult) {

            }

            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
                youTubePlayer = player;
                player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
                player.setPlayerStateChangeListener(stateChangeListener);
                player.setPlaybackEventListener(playbackEventListener);
                player.setOnFullscreenListener(fullscreenListener);
                player.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_SYSTEM_UI);
            }
        });
        playButton = (ImageButton) ((Activity) context).findViewById(R.id.play_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (youTubePlayer != null) {
                        // Toggles on the player's own isPlaying rather than on the playing flag,
                        // then updates the icon and the flag to match.
                        if (youTubePlayer.isPlaying()) {
                            youTubePlayer.pause();
                            playButton.setBackgroundResource(R.drawable.play_button);
                            playing = false;
                        } else {
                            youTubePlayer.play();
                            playButton.setBackgroundResource(R.drawable.pause_button);
                            playing = true;
                        }
                    }
                } catch (IllegalStateException ex) {}
            }
        });
        closeButton = (ImageButton) ((Activity) context).findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playing = false;
                // A player released by an earlier close throws; the panel is hidden all the same.
                try {
                    // After this release, later loadVideo and play calls throw, which is what
                    // sends playTrack and resume into initPlayer.
                    youTubePlayer.pause();
                    youTubePlayer.release();
                } catch (IllegalStateException ex) {}
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            }
        });
        changeButton = (ImageButton) ((Activity) context).findViewById(R.id.change_button);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tries the next search result for the same track. The last candidate is never
                // dropped.
                if (videoIds.size() > 1) {
                    videoIds.remove(0);
                    try {
                        youTubePlayer.loadVideo(videoIds.get(0));
                    } catch (IllegalStateException ex) {}
                }
            }
        });
        forwardButton = (ImageButton) ((Activity) context).findViewById(R.id.forward_button);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bounds check: with 4 tracks and currentIndex 3, forward does nothing.
                if (queue.size() > currentIndex + 1) {
                    currentIndex++;
                    playTrack(queue.get(currentIndex));
                    queueAdapter.clear();
                    queueAdapter.addTracks(queue);
                    queueAdapter.setPlayingIndex(currentIndex);
                    queueAdapter.notifyDataSetChanged();
                }
            }
        });
        backwardButton = (ImageButton) ((Activity) context).findViewById(R.id.backward_button);
        backwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back stops at the first track.
                if (currentIndex > 0) {
                    currentIndex--;
                    playTrack(queue.get(currentIndex));
                    queueAdapter.clear();
                    queueAdapter.addTracks(queue);
                    queueAdapter.setPlayingIndex(currentIndex);
                    queueAdapter.notifyDataSetChanged();
                }
            }
        });
        seekBar = (SeekBar) ((Activity) context).findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. The progressUpdater's own setProgress arrives with
                        // fromUser false, so it does not seek back into the player. Progress in
                        // seconds is converted to milliseconds, so 42 becomes 42000.
                        if (fromUser && youTubePlayer != null) {
                            try {
                                youTubePlayer.seekToMillis(progress * 1000);
                            } catch (IllegalStateException ex) {}
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                }
        );
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                // The loop ends without reposting when there is no player or when the player
                // throws, and onPlaying must start it again.
                if (youTubePlayer != null) {
                    try {
                        seekBar.setProgress(youTubePlayer.getCurrentTimeMillis() / 1000);
                        seekBar.postDelayed(this, 500);
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };
        youtubeView = playerFragment.getView();
        // The queue and controls start fully transparent; onPanelSlide fades them in with the
        // slide offset.
        queueView.setAlpha(0f);
        playerContainer.setAlpha(0f);
        queueLayoutManager = new LinearLayoutManager(context);
        queueAdapter = new PlayerQueueAdapter(context);
        queueView.setLayoutManager(queueLayoutManager);
        queueView.setAdapter(queueAdapter);

        // Screen size in pixels, used only to choose expandedWidth.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // These values are read once here. Later orientation changes do not recompute them.
        originalRightMargin = ((RelativeLayout.LayoutParams) youtubeContainer.getLayoutParams()).rightMargin;
        originalWidth = youtubeView.getLayoutParams().width;
        expandedWidth = Math.min(size.x, size.y);
        aspectRatio = (double) youtubeView.getLayoutParams().height / youtubeView.getLayoutParams().width;
        // grows the video container from its collapsed width to the screen's shorter side while the panel slides up
        panelSlideListener = new SlidingUpPanelLayout.PanelSlideListener() {
            // Both params objects are captured once and then changed in place by every callback
            // below.
            FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) youtubeView.getLayoutParams();
            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) youtubeContainer.getLayoutParams();

            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Puts the inner video view back to its collapsed size when onPanelExpanded had
                // enlarged it, so only the container scales while dragging.
                if (frameParams.width != originalWidth) {
                    frameParams.width = originalWidth;
                    frameParams.height = (int) (originalWidth * aspectRatio);
                    youtubeView.setLayoutParams(frameParams);
                }
                // Linear interpolation between the collapsed and expanded sizes. Example:
                // originalWidth 400, expandedWidth 1080 and offset 0.5 give width 740, height 740
                // × 0.5625 = 416, and a right margin of 16 shrinks to 8.
                relativeParams.rightMargin = (int) ((originalRightMargin) * (1.0f - slideOffset));
                relativeParams.width = (int) (originalWidth + ((expandedWidth - originalWidth) * slideOffset));
                relativeParams.height = (int) (relativeParams.width * aspectRatio);
                youtubeContainer.setLayoutParams(relativeParams);
                queueView.setAlpha(slideOffset);
                playerContainer.setAlpha(slideOffset);
                // The queue hidden by onPanelCollapsed becomes visible again as soon as sliding starts.
                if (queueView.getVisibility() == View.GONE) {
                    queueView.setVisibility(View.VISIBLE);
                }
                try {
                    if (youTubePlayer != null) {
                        // Controls are hidden while the panel is moving.
                        youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
                    }
                } catch (IllegalStateException ex) {}
            }

            @Override
            public void onPanelCollapsed(View panel) {
                // In the collapsed state the video view is made clickable; in the expanded state
                // it is set unclickable.
                playerFragment.getView().setClickable(true);
                frameParams.width = originalWidth;
                frameParams.height = (int) (originalWidth * aspectRatio);
                youtubeView.setLayoutParams(frameParams);
                // The queue is removed from layout, not only made transparent, while collapsed.
                queueView.setVisibility(View.GONE);
                try {
                    if (youTubePlayer != null) {
                        youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
                    }
                } catch (IllegalStateException ex) {}
            }

            @Override
            public void onPanelExpanded(View panel) {
                playerFragment.getView().setClickable(false);
                // The inner view takes the full expanded width, with its height kept at the aspect
                // ratio.
                frameParams.width = expandedWidth;
                frameParams.height = (int) (expandedWidth * aspectRatio);
                youtubeView.setLayoutParams(frameParams);
                try {
                    if (youTubePlayer != null)
                        youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
                } catch (IllegalStateException ex) {}
            }

            @Override
            public void onPanelAnchored(View panel) {
            }

            @Override
            public void onPanelHidden(View panel) {
            }
        };
        slidingPanel.setPanelSlideListener(panelSlideListener);
    }

    public boolean isExpanded() {
        return slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED;
    }

    public boolean isHidden() {
        return slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN;
    }

    public void collapse() {
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void exitFullscreen() {
        // Assumes a player exists; the flag is cleared without waiting for the fullscreen
        // callback.
        youTubePlayer.setFullscreen(false);
        fullscreen = false;
    }

    /**
     * New layout params replace the old ones on each rotation. In landscape the queue sits left of
     * the video, and the controls fill from below the video to the bottom. In portrait the
     * controls sit below the video, and the queue sits below the controls. Zero widths let the
     * alignment rules set the width.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            RelativeLayout.LayoutParams playerParams = new RelativeLayout.LayoutParams(0, 0);
            playerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            playerParams.addRule(RelativeLayout.ALIGN_LEFT, youtubeContainer.getId());
            playerParams.addRule(RelativeLayout.BELOW, youtubeContainer.getId());
            playerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            playerContainer.setLayoutParams(playerParams);
            RelativeLayout.LayoutParams queueParams = new RelativeLayout.LayoutParams(0, RelativeLayout.LayoutParams.MATCH_PARENT);
            queueParams.addRule(RelativeLayout.LEFT_OF, youtubeContainer.getId());
            queueParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            queueView.setLayoutParams(queueParams);
            // Matches onPanelCollapsed, which hides the queue, when rotating into landscape while
            // collapsed.
            if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                queueView.setVisibility(View.GONE);
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            RelativeLayout.LayoutParams playerParams = new RelativeLayout.LayoutParams(0, RelativeLayout.LayoutParams.WRAP_CONTENT);
            playerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            playerParams.addRule(RelativeLayout.ALIGN_LEFT, youtubeContainer.getId());
            playerParams.addRule(RelativeLayout.BELOW, youtubeContainer.getId());
            playerContainer.setLayoutParams(playerParams);
            RelativeLayout.LayoutParams queueParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            queueParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            queueParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            queueParams.addRule(RelativeLayout.ALIGN_LEFT, youtubeContainer.getId());
            queueParams.addRule(RelativeLayout.BELOW, playerContainer.getId());
            queueView.setLayoutParams(queueParams);
            // In portrait the queue is always made visible, whatever the panel state; its alpha
            // still follows the last slide offset.
            queueView.setVisibility(View.VISIBLE);
        }
    }
}
