// Stand-in for the YouTube Android Player API, written for this project from the app's own
// calls. There is no YouTube service here: no video is fetched or played.
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;

/**
 * The player handed out by {@link YouTubePlayerFragment}. It plays nothing: it records what it is
 * told and calls its listeners as a player would, always later on the main thread, never from
 * inside a call. Position only moves when seeked or when a test finishes the video. After
 * release() every player call throws IllegalStateException and no listener is called again.
 *
 * The public methods below the player ones are hooks for tests only.
 */
public final class StandInPlayer implements YouTubePlayer {

    /** The length reported for every loaded video. */
    public static final int VIDEO_DURATION_MILLIS = 215000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlayerStateChangeListener stateListener;
    private PlaybackEventListener playbackListener;
    private OnFullscreenListener fullscreenListener;
    /**
     * Only recorded for tests; unlike the real player, no style changes which controls show.
     */
    private PlayerStyle playerStyle = PlayerStyle.DEFAULT;
    /**
     * Stored and never read: unlike the real player, FULLSCREEN_FLAG_CONTROL_SYSTEM_UI changes no
     * system UI here.
     */
    private int fullscreenControlFlags;
    private String videoId;
    private int positionMillis;
    private boolean playing;
    private boolean fullscreen;
    private boolean released;
    /** Bumped by each load (and by an error) so steps of an older load are dropped. */
    private int loadCount;

    StandInPlayer() {
    }

    /**
     * Later: onLoading(), then onLoaded(videoId), then onVideoStarted() and onPlaying(), each
     * step in its own main-thread message. The video starts playing from 0.
     */
    @Override
    public void loadVideo(final String videoId) {
        checkNotReleased();
        this.videoId = videoId;
        positionMillis = 0;
        playing = true;
        final int load = ++loadCount;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (load == loadCount && stateListener != null) {
                    stateListener.onLoading();
                }
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (load == loadCount && stateListener != null) {
                    stateListener.onLoaded(videoId);
                }
            }
        });
        // Never reports onAdStarted, onBuffering or onStopped, which the real player can send to
        // its listeners.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (load != loadCount) {
                    return;
                }
                if (stateListener != null) {
                    stateListener.onVideoStarted();
                }
                if (playing && playbackListener != null) {
                    playbackListener.onPlaying();
                }
            }
        });
    }

    @Override
    public void play() {
        checkNotReleased();
        if (videoId == null || playing) {
            return;
        }
        if (positionMillis >= VIDEO_DURATION_MILLIS) {
            positionMillis = 0;
        }
        playing = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (playbackListener != null) {
                    playbackListener.onPlaying();
                }
            }
        });
    }

    @Override
    public void pause() {
        checkNotReleased();
        if (!playing) {
            return;
        }
        playing = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (playbackListener != null) {
                    playbackListener.onPaused();
                }
            }
        });
    }

    @Override
    public boolean isPlaying() {
        checkNotReleased();
        return playing;
    }

    @Override
    public int getCurrentTimeMillis() {
        checkNotReleased();
        return positionMillis;
    }

    @Override
    public int getDurationMillis() {
        checkNotReleased();
        // Gives the fixed length as soon as loadVideo returns, even before onLoaded; the real
        // player learns the length from the loaded video.
        return videoId == null ? 0 : VIDEO_DURATION_MILLIS;
    }

    @Override
    public void seekToMillis(int millis) {
        checkNotReleased();
        if (videoId == null) {
            return;
        }
        final int position = Math.max(0, Math.min(millis, VIDEO_DURATION_MILLIS));
        positionMillis = position;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (playbackListener != null) {
                    playbackListener.onSeekTo(position);
                }
            }
        });
    }

    @Override
    public void setFullscreen(final boolean fullscreen) {
        checkNotReleased();
        this.fullscreen = fullscreen;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (fullscreenListener != null) {
                    fullscreenListener.onFullscreen(fullscreen);
                }
            }
        });
    }

    @Override
    public void release() {
        checkNotReleased();
        released = true;
        playing = false;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void setFullscreenControlFlags(int flags) {
        checkNotReleased();
        fullscreenControlFlags = flags;
    }

    @Override
    public void setPlayerStyle(PlayerStyle style) {
        checkNotReleased();
        playerStyle = style;
    }

    @Override
    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        checkNotReleased();
        stateListener = listener;
    }

    @Override
    public void setPlaybackEventListener(PlaybackEventListener listener) {
        checkNotReleased();
        playbackListener = listener;
    }

    @Override
    public void setOnFullscreenListener(OnFullscreenListener listener) {
        checkNotReleased();
        fullscreenListener = listener;
    }

    private void checkNotReleased() {
        if (released) {
            throw new IllegalStateException("This YouTubePlayer has been released");
        }
    }

    // ---- Hooks for tests only; the app never calls these. ----

    /**
     * For tests only: the loaded video plays to its end. Playing stops at the last position and,
     * later, onVideoEnded() is called. Throws IllegalStateException once released.
     */
    public void finishVideo() {
        checkNotReleased();
        playing = false;
        positionMillis = getDurationMillis();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (stateListener != null) {
                    stateListener.onVideoEnded();
                }
            }
        });
    }

    /**
     * For tests only: the player fails. Playing stops, steps of a pending load are dropped and,
     * later, onError(reason) is called. Throws IllegalStateException once released.
     */
    public void fail(final ErrorReason reason) {
        checkNotReleased();
        playing = false;
        loadCount++;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (stateListener != null) {
                    stateListener.onError(reason);
                }
            }
        });
    }

    /** For tests only: the id last given to loadVideo, or null. Works after release too. */
    public String getLoadedVideoId() {
        return videoId;
    }

    /** For tests only: the value last given to setFullscreen. Works after release too. */
    public boolean isFullscreen() {
        return fullscreen;
    }

    /** For tests only: the style last set (DEFAULT at first). Works after release too. */
    public PlayerStyle getPlayerStyle() {
        return playerStyle;
    }

    /** For tests only: whether release() has been called. */
    public boolean isReleased() {
        return released;
    }
}
