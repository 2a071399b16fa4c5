// Stand-in for the YouTube Android Player API, written for this project from the app's own
// calls. There is no YouTube service here: no video is fetched or played.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A fragment showing a black box where the video would be. Inflated from a layout, its view gets
 * the layout params of the fragment tag. Each initialize() hands out a new {@link StandInPlayer}
 * later on the main thread and releases the one handed out before.
 */
@SuppressWarnings("deprecation")
public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

    private static StandInPlayer newestPlayer;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private StandInPlayer player;

    public YouTubePlayerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.BLACK);
        return view;
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (player != null && !player.isReleased()) {
                    player.release();
                }
                player = new StandInPlayer();
                newestPlayer = player;
                // Always succeeds with wasRestored false and ignores the developer key; the real
                // fragment can report failure or a restored player.
                listener.onInitializationSuccess(YouTubePlayerFragment.this, player, false);
            }
        });
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (player != null && !player.isReleased()) {
            player.release();
        }
        super.onDestroy();
    }

    /**
     * For tests only: the player handed out last by any fragment in this process, or null. It
     * outlives the test that made it, so check it belongs to the fragment under test.
     */
    public static StandInPlayer currentPlayerForTests() {
        return newestPlayer;
    }
}
