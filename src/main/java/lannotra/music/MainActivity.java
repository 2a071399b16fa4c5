/*
 * Hosts the app's main screen: it puts the tabs fragment in a container, sets up the shared music
 * player, and keeps the user's playlists in memory, loading them from private preferences as JSON
 * and saving them back. Ads from two networks are attached to the root layout only when the
 * network check callback reports false, and the fallback banner shows only while the Facebook
 * banner is failing with certain error codes. Back presses go first to the player, then to the
 * fragment back stack, and at the root to a two-press exit that may show an interstitial whose
 * close finishes the activity. Three inner dialog fragments read and change the activity's
 * playlist list and call savePlaylists to persist each change.
 */
package lannotra.music;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdDisplayListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.banner.Banner;

import de.umass.lastfm.Track;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreateOptionsMenu; the submit listener uses it to collapse the search view before
     * switching fragments.
     */
    private MenuItem searchMenuItem;

    private SharedPreferences preferences;
    /**
     * Loaded once in onCreate; dialogs and callers of getPlaylists change this same list, and
     * changes reach storage only when savePlaylists runs.
     */
    private ArrayList<Playlist> playlists;
    private Gson gson;
    /**
     * Milliseconds of the last back press at the root; it starts at zero, so the first press at
     * the root never counts as the second press of a pair.
     */
    private long lastBackPressTime;
    private LinearLayout rootLayout;
    private com.facebook.ads.AdView facebookBannerAd;
    private Banner banner;
    private com.facebook.ads.InterstitialAd facebookInterstitialAd;
    private StartAppAd startAppAd;

    private MusicPlayer playerManager;

    /**
     * Gson needs the full generic type to rebuild ArrayList<Playlist>; the same type is used for
     * both reading and writing so the JSON round-trips.
     */
    private Type playlistListType = new TypeToken<ArrayList<Playlist>>() {
    }.getType();

    /**
     * Posted with a 30 second delay by the interstitial error listener and removed in onDestroy so
     * it does not run after the ad is destroyed.
     */
    private Runnable loadInterstitialRunnable = new Runnable() {
        @Override
        public void run() {
            facebookInterstitialAd.loadAd();
        }
    };

    private Runnable loadBannerRunnable = new Runnable() {
        @Override
        public void run() {
            facebookBannerAd.loadAd();
        }
    };

    /**
     * Built during construction on the main thread, so both retry runnables run on the UI thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false);
        setContentView(R.layout.activity_main);
        try {
            // Any Throwable from this load is swallowed so startup always continues.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // Loading AsyncTask on the main thread is best effort only
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Not added to the back stack, so while the tabs fragment shows the back stack count is
        // zero and onBackPressed takes the exit path.
        transaction.replace(R.id.frame_container, new MainTabsFragment()).commit();

        playerManager = MusicPlayer.getInstance();
        // The player is set up with this activity, then given the current configuration the same
        // way later changes arrive through onConfigurationChanged.
        playerManager.init(this);
        playerManager.onConfigurationChanged(getResources().getConfiguration());
        checkYouTubeService();
        LastFmClient.initCache(getApplicationContext());
        YouTubeSearch.init(getApplicationContext());
        AppRater.maybeShowRatePrompt(this);
        UpgradeChecker.checkForUpdate(this);

        // Both the preferences file and the key inside it are named "playlists"; preferences and
        // gson must exist before loadPlaylists, which reads both.
        preferences = getSharedPreferences("playlists", MODE_PRIVATE);
        gson = new Gson();
        loadPlaylists();

        facebookInterstitialAd = new com.facebook.ads.InterstitialAd(this, "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID");
        facebookInterstitialAd.setAdListener(new com.facebook.ads.InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
                // Closing the interstitial ends the activity, because the interstitial is only
                // shown on the confirming second back press.
                finish();
            }

            @Override
            public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {
                // Only error codes 1000 and 1001 schedule a reload 30000 ms later; any other error
                // leaves the interstitial unloaded, so the back press falls through to the
                // StartApp ad or a plain exit.
                if (error.getErrorCode() == 1001 || error.getErrorCode() == 1000) {
                    handler.postDelayed(loadInterstitialRunnable, 30000);
                }
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {
            }

        });

        startAppAd = new StartAppAd(this);

        rootLayout = (LinearLayout) findViewById(R.id.root_view);

        // Tablets get the 90 dp banner height, other devices the 50 dp height.
        if (LayoutUtils.isTablet(getResources().getConfiguration())) {
            facebookBannerAd = new com.facebook.ads.AdView(this, "YOUR_FACEBOOK_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_90);
        } else {
            facebookBannerAd = new com.facebook.ads.AdView(this, "YOUR_FACEBOOK_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        }
        facebookBannerAd.loadAd();
        facebookBannerAd.setAdListener(new AdListener() {
            @Override
            public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {
                // On the same two error codes the banner is retried after 30 seconds and the
                // StartApp banner is shown meanwhile; onAdLoaded hides the StartApp banner again
                // once a Facebook banner arrives.
                if (error.getErrorCode() == 1001 || error.getErrorCode() == 1000) {
                    handler.postDelayed(loadBannerRunnable, 30000);
                    banner.showBanner();
                }
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                banner.hideBanner();
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {
            }
        });

        // Create the Banner instance
        banner = new Banner(this);
        // Starts hidden, so it appears only after the Facebook banner reports one of the two retry
        // error codes.
        banner.hideBanner();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        banner.setLayoutParams(layoutParams);

        // Ads are attached and loaded only when the result is false; the Facebook banner is added
        // first, so it sits above the fallback banner in the root layout. When the result is true
        // nothing is attached or loaded here.
        GoogleNetworkCheck.checkGoogleNetwork(MainActivity.this, new GoogleNetworkCheck.GoogleCheckCallback() {

            @Override
            public void onResult(Boolean googleResult) {
                if (!googleResult) {
                    rootLayout.addView(facebookBannerAd);
                    rootLayout.addView(banner);
                    facebookInterstitialAd.loadAd();
                    startAppAd.loadAd();
                }
            }

        });

    }

    private void loadPlaylists() {
        // A missing key yields the empty default, which gives a fresh empty list instead of
        // parsing.
        String json = preferences.getString("playlists", "");
        if (json.isEmpty()) {
            playlists = new ArrayList<Playlist>();
        } else {
            playlists = gson.fromJson(json, playlistListType);
        }

        // Drops playlists whose track list came back null from the JSON; the i-- keeps the index
        // on the element that shifted into the removed slot. Example: [A(null tracks), B] removes
        // A at i=0, i becomes -1, the loop raises it to 0 and then checks B.
        for (int i = 0; i < playlists.size(); i++) {
            if (playlists.get(i).getTracks() == null) {
                playlists.remove(i);
                i--;
            }
        }
    }

    public void savePlaylists() {
        Editor editor = preferences.edit();
        // The whole list is rewritten on every save; commit writes synchronously, so the caller
        // waits until the data is stored.
        editor.putString("playlists", gson.toJson(playlists, playlistListType));
        editor.commit();
    }

    public ArrayList<Playlist> getPlaylists() {
        // Returns the live list, not a copy; callers that change it must call savePlaylists to
        // keep the change.
        return playlists;
    }

    public MusicPlayer getPlayerManager() {
        return playerManager;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.actionbar_menu, menu);
        searchMenuItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();

        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                Bundle bundle = new Bundle();
                // The query travels to SearchFragment under the "query" argument key.
                bundle.putString("query", query);
                Fragment searchFragment = new SearchFragment();
                searchFragment.setArguments(bundle);
                searchMenuItem.collapseActionView();
                // Added to the back stack so back or the home button returns to the screen shown
                // before the search.
                getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, searchFragment).addToBackStack(null).commit();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves text changes to SearchView's own handling; a search runs
                // only on submit.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.rate:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=lannotra.music"));
                startActivity(intent);
                return true;
            case R.id.share:
                AppShare.shareApp(this);
                return true;
            case android.R.id.home:
                // Home pops one fragment when any are stacked; at the root it does nothing but
                // still reports the item as handled.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // 1. Close the video player or the player sheet if one is open
        // 2. If back stack is empty, require a second press within two
        // seconds to exit, showing an ad when one is ready
        // 3. Else pop fragment from activity stack
        if (playerManager.isFullscreen()) {
            playerManager.exitFullscreen();
        } else if (playerManager.isExpanded()) {
            playerManager.collapse();
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            // Example: a press at t=10000 shows the toast and stores 10000; a press at 11500
            // passes because 12000 > 11500; a press at 12500 instead fails, shows the toast again
            // and restarts the window.
            if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                // The Facebook interstitial is preferred over the StartApp ad; in both ad paths
                // the activity finishes from the ad listener when the ad closes, not here.
                if (facebookInterstitialAd.isAdLoaded()) {
                    facebookInterstitialAd.show();
                } else if (startAppAd.isReady()) {
                    startAppAd.showAd(new AdDisplayListener() {

                        @Override
                        public void adHidden(Ad ad) {
                            finish();
                        }

                        @Override
                        public void adDisplayed(Ad ad) {
                        }

                        @Override
                        public void adClicked(Ad ad) {
                        }

                        @Override
                        public void adNotDisplayed(Ad ad) {
                            finish();
                        }

                    });
                } else {
                    // With no ad ready the activity exits at once; the return skips the timestamp
                    // update below.
                    super.onBackPressed();
                    return;
                }
            } else {
                Toast.makeText(getBaseContext(), "Please click back again to exit", Toast.LENGTH_SHORT).show();
            }

            // Reached after both the toast and the ad paths, so every root-level press restarts
            // the two-second window.
            lastBackPressTime = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }
    }

    private void checkYouTubeService() {
        YouTubeInitializationResult errorReason = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(this);
        // Only these three results show the dialog; any other unavailable result is ignored and
        // startup continues.
        if (errorReason == YouTubeInitializationResult.SERVICE_MISSING
                || errorReason == YouTubeInitializationResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorReason == YouTubeInitializationResult.CLIENT_LIBRARY_UPDATE_REQUIRED) {
            new YouTubeMissingDialog().show(getSupportFragmentManager(), null);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards every change so the player can adapt to orientation and screen size.
        playerManager.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // Instance state is not saved
    }

    @Override
    protected void onDestroy() {
        // Pending retries are removed before the ads are destroyed so a delayed reload never
        // reaches a destroyed ad object.
        handler.removeCallbacks(loadInterstitialRunnable);
        handler.removeCallbacks(loadBannerRunnable);
        facebookBannerAd.destroy();
        if (facebookInterstitialAd != null) {
            facebookInterstitialAd.destroy();
        }
        // Releases the shared singleton player; onResume calls resume on it each time the activity
        // returns to the foreground.
        playerManager.release();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        playerManager.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Shown by checkYouTubeService; the install button opens the YouTube app's store page and the
     * later button just dismisses the dialog.
     */
    public class YouTubeMissingDialog extends DialogFragment {

        public AppCompatDialog buildYouTubeMissingDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.youtube_missing_title).setMessage(R.string.youtube_missing)
                    .setPositiveButton(R.string.install_youtube, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=com.google.android.youtube"));
                            startActivity(intent);
                        }
                    }).setNegativeButton(R.string.install_youtube_later, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            return builder.create();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return buildYouTubeMissingDialog(savedInstanceState);
        }

    }

    /**
     * Creates a named playlist and, when built with a track, puts that track in it;
     * AddToPlaylistDialog opens it when its extra last choice is picked.
     */
    public class NewPlaylistDialog extends DialogFragment {

        Track track;
        EditText playlistNameInput;

        NewPlaylistDialog(Track track) {
            // For a null argument the field keeps its default null, so no track is added on OK.
            if (track != null) {
                this.track = track;
            }
        }

        public AppCompatDialog buildNewPlaylistDialog(Bundle savedInstanceState) {
            playlistNameInput = new EditText(getActivity());
            playlistNameInput.setInputType(InputType.TYPE_CLASS_TEXT);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.playlist_add_new).setMessage(R.string.playlist_enter_name)
                    .setPositiveButton(R.string.playlist_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // An empty name adds no playlist; the list is still saved and the grid
                            // refreshed.
                            if (!playlistNameInput.getText().toString().isEmpty()) {
                                playlists.add(new Playlist(playlistNameInput.getText().toString()));
                                if (track != null) {
                                    // The new playlist was just appended, so it sits at index size
                                    // - 1.
                                    playlists.get(playlists.size() - 1).addTrack(track);
                                }
                            }
                            savePlaylists();
                            // The playlist grid, when it shows, lists getPlaylists() and is refreshed here.
                            RecyclerView playlistGrid = (RecyclerView) findViewById(R.id.recyclerview);
                            if (playlistGrid != null) {
                                playlistGrid.getAdapter().notifyDataSetChanged();
                            }
                        }
                    }).setNegativeButton(R.string.playlist_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            // The text field is the dialog's content view, read back when OK is pressed.
            builder.setView(playlistNameInput);
            return builder.create();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return buildNewPlaylistDialog(savedInstanceState);
        }

    }

    public class AddToPlaylistDialog extends DialogFragment {

        private Track track;
        /**
         * Starts at 0 to match the item checked by default in setSingleChoiceItems, so OK without
         * a tap uses the first entry.
         */
        private int selectedIndex;

        AddToPlaylistDialog(Track track) {
            this.track = track;
        }

        public AppCompatDialog buildAddToPlaylistDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.playlist_add_to).setPositiveButton(R.string.playlist_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // An index equal to the list size means the extra "new playlist" entry.
                    // Example with two playlists: indices 0 and 1 add the track and save, index 2
                    // opens NewPlaylistDialog with this track. With no playlists the default 0
                    // equals size 0, so OK goes straight to the new-playlist dialog.
                    if (selectedIndex == playlists.size()) {
                        new NewPlaylistDialog(track).show(getSupportFragmentManager(), null);
                    } else {
                        // Adds to the chosen playlist and saves at once, since this dialog
                        // refreshes no view.
                        playlists.get(selectedIndex).addTrack(track);
                        savePlaylists();
                    }
                }
            }).setNegativeButton(R.string.playlist_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            // One slot longer than the list so the last entry can hold the "add new playlist"
            // label.
            CharSequence[] playlistsNames = new CharSequence[playlists.size() + 1];
            for (int i = 0; i < playlists.size(); i++) {
                playlistsNames[i] = playlists.get(i).getName();
            }
            playlistsNames[playlists.size()] = getString(R.string.playlist_add_new);

            builder.setSingleChoiceItems(playlistsNames, 0, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selectedIndex = which;
                }
            });
            return builder.create();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return buildAddToPlaylistDialog(savedInstanceState);
        }

    }

}
