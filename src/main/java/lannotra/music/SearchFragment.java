/*
 * Shows search results for a query in three sections, artists, albums and songs, each loaded by
 * its own LastFmClient request whose callback appends usable entries to a list and then calls the
 * matching show method. Each show method inflates up to four cells into a GridLayout and gives
 * each cell its list index as view id, so the shared click listeners can look the item up. Longer
 * lists are handed to SearchResults and get a More button that opens SearchMoreFragment. The
 * callbacks and show methods together switch the spinner, connection-error and nothing-found
 * panels, and three GridLayoutAdjuster listeners resize cells on each layout pass until
 * onDestroyView removes them.
 */
package lannotra.music;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.umass.lastfm.Album;
import de.umass.lastfm.Artist;
import de.umass.lastfm.ImageSize;
import de.umass.lastfm.Track;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.Collection;

public class SearchFragment extends Fragment {

    /**
     * Query from the fragment arguments; it titles the action bar and drives the first search.
     */
    private String query;
    /**
     * Copy of the query kept for the Retry button.
     */
    private String searchTerm;
    private View toolbarContainer;

    private LinearLayout artistsContainer;
    private LinearLayout albumsContainer;
    private LinearLayout songsContainer;

    private Button artistsMoreButton;
    private Button albumsMoreButton;
    private Button songsMoreButton;

    private GridLayout artistsGrid;
    private GridLayout albumsGrid;
    private GridLayout songsGrid;

    private OnClickListener artistClickListener;
    private OnClickListener albumClickListener;
    private OnClickListener trackClickListener;
    private OnLongClickListener trackLongClickListener;
    private PopupMenu.OnMenuItemClickListener trackMenuListener;

    private LayoutInflater inflater;
    private LastFmClient.ResultCallback artistCallback;
    private LastFmClient.ResultCallback albumCallback;
    private LastFmClient.ResultCallback trackCallback;

    /**
     * Loaded results with '[unknown]' entries removed; a cell's view id is its index here, so
     * these lists must not be reordered while their cells are shown.
     */
    private ArrayList<Artist> artists;
    private ArrayList<Album> albums;
    private ArrayList<Track> tracks;

    /**
     * Set only by the show methods, so a section whose request failed keeps its flag false and the
     * nothing-found panel appears only after all three sections have loaded with no entries.
     */
    private boolean artistsEmpty;
    private boolean albumsEmpty;
    private boolean tracksEmpty;

    private CircularProgressBar progressBar;
    private ColorDrawable placeholderDrawable;

    private GridLayoutAdjuster artistsAdjuster;
    private GridLayoutAdjuster albumsAdjuster;
    private GridLayoutAdjuster songsAdjuster;

    private LinearLayout errorContainer;
    private Button errorButton;
    private LinearLayout nothingFoundContainer;
    private Button closeButton;
    /**
     * Index of the song row whose menu button was tapped last; it is set before the popup is shown
     * and read by trackMenuListener when an item is chosen.
     */
    private int selectedTrackIndex;

    /**
     * Both strings start empty so the title and search() get a non-null value when the fragment
     * has no arguments.
     */
    public SearchFragment() {
        query = "";
        searchTerm = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            query = args.getString("query");
        }
        searchTerm = query;

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(query);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setLogo(null);

        this.inflater = inflater;
        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.search_fragment, container, false);

        toolbarContainer = getActivity().findViewById(R.id.toolbar_container);
        // The shared toolbar may be hidden or mid-animation from another screen, so its animation
        // is cleared and it slides back to translation 0; the activity's tab strip is hidden while
        // these results are shown.
        toolbarContainer.clearAnimation();
        toolbarContainer.animate().translationY(0).start();
        getActivity().findViewById(R.id.sliding_tabs).setVisibility(View.GONE);

        artistsContainer = (LinearLayout) view.findViewById(R.id.artists_container);
        albumsContainer = (LinearLayout) view.findViewById(R.id.albums_container);
        songsContainer = (LinearLayout) view.findViewById(R.id.songs_container);

        artistsMoreButton = (Button) view.findViewById(R.id.artists_more_button);
        albumsMoreButton = (Button) view.findViewById(R.id.albums_more_button);
        songsMoreButton = (Button) view.findViewById(R.id.songs_more_button);

        artistsGrid = (GridLayout) view.findViewById(R.id.artists_grid);
        albumsGrid = (GridLayout) view.findViewById(R.id.albums_grid);
        songsGrid = (GridLayout)view.findViewById(R.id.songs_grid);

        progressBar = (CircularProgressBar) view.findViewById(R.id.progress_bar);
        errorContainer = (LinearLayout) view.findViewById(R.id.connection_error_container);
        errorButton = (Button) view.findViewById(R.id.connection_error_button);

        // Opens the artist page for the tapped cell and adds the transaction to the back stack so
        // Back returns to these results; for the third cell, id 2, the artist is artists.get(2).
        artistClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("artist", artists.get(v.getId()).getName());

                Fragment fragment = new ArtistFragment();
                fragment.setArguments(bundle);

                ((AppCompatActivity)getActivity()).getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit();
            }
        };

        // Passes the artist, album name and extra-large cover URL so the album screen has its
        // header data without another lookup.
        albumClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("artist", albums.get(v.getId()).getArtist());
                bundle.putString("album", albums.get(v.getId()).getName());
                bundle.putString("album_cover_url", albums.get(v.getId()).getImageURL(ImageSize.EXTRALARGE));

                Fragment fragment = new AlbumFragment();
                fragment.setArguments(bundle);

                ((AppCompatActivity)getActivity()).getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit();
            }
        };

        trackClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).getPlayerManager().playOnly(tracks.get(v.getId()));
            }
        };

        // Long press queues the row's track; returning true consumes the press so the tap listener
        // does not also play it.
        trackLongClickListener = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((MainActivity)getActivity()).getPlayerManager().addToQueue(tracks.get(v.getId()));
                return true;
            }
        };

        // Handles the song overflow menu for the row recorded in selectedTrackIndex; unknown item
        // ids return false so the menu leaves them unhandled.
        trackMenuListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.song_menu_add_to_queue:
                        ((MainActivity)getActivity()).getPlayerManager().addToQueue(tracks.get(selectedTrackIndex));
                        return true;
                    case R.id.song_menu_play_next:
                        ((MainActivity)getActivity()).getPlayerManager().addNext(tracks.get(selectedTrackIndex));
                        return true;
                    case R.id.song_menu_add_to_playlist:
                        // The dialog is an inner class of MainActivity, so it is created through
                        // the activity instance.
                        MainActivity.AddToPlaylistDialog addTrackDialog = ((MainActivity)getActivity()).new AddToPlaylistDialog(tracks.get(selectedTrackIndex));
                        addTrackDialog.show(((MainActivity)getActivity()).getSupportFragmentManager(), null);
                        return true;
                    case R.id.song_menu_go_to_artist:
                        Bundle bundle = new Bundle();
                        bundle.putString("artist", tracks.get(selectedTrackIndex).getArtist());

                        Fragment fragment = new ArtistFragment();
                        fragment.setArguments(bundle);

                        ((AppCompatActivity)getActivity()).getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit();
                        return true;
                    case R.id.song_menu_similar:
                        // fragment and bundle are the variables declared in the go-to-artist case,
                        // since all cases share the switch's scope; here they are reassigned.
                        fragment = new SimilarSongsFragment();

                        bundle = new Bundle();
                        bundle.putString("artist", tracks.get(selectedTrackIndex).getArtist());
                        bundle.putString("track", tracks.get(selectedTrackIndex).getName());
                        fragment.setArguments(bundle);

                        ((AppCompatActivity)getActivity()).getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit();
                        return true;
                    default:
                        return false;
                }
            }
        };

        errorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Retry reissues the first load's three requests with the same callback objects, so their
                // identity checks still accept the results.
                errorContainer.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                search(searchTerm);
            }
        });

        // Shown when every section loaded empty; its close button pops this screen off the back
        // stack.
        nothingFoundContainer = (LinearLayout) view.findViewById(R.id.nothing_found_container);
        closeButton = (Button) view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppCompatActivity)getActivity()).getSupportFragmentManager().popBackStack();
            }
        });

        // Landscape gives four artist and album columns and two song columns, portrait two and
        // one; four artists then fill one landscape row or a two-by-two portrait grid.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            artistsGrid.setColumnCount(4);
            albumsGrid.setColumnCount(4);
            songsGrid.setColumnCount(2);
        }
        else {
            artistsGrid.setColumnCount(2);
            albumsGrid.setColumnCount(2);
            songsGrid.setColumnCount(1);
        }

        // The adjusters run on every layout pass until onDestroyView. Artist and album cells get
        // 8 px margins and are kept square; song rows get no margin and keep their own height.
        artistsAdjuster = new GridLayoutAdjuster(artistsGrid, 8, true);
        albumsAdjuster = new GridLayoutAdjuster(albumsGrid, 8, true);
        songsAdjuster = new GridLayoutAdjuster(songsGrid, 0, false);
        artistsGrid.getViewTreeObserver().addOnGlobalLayoutListener(artistsAdjuster);
        albumsGrid.getViewTreeObserver().addOnGlobalLayoutListener(albumsAdjuster);
        songsGrid.getViewTreeObserver().addOnGlobalLayoutListener(songsAdjuster);

        // New lists on each view creation, so a rebuilt view starts empty and fills only from the
        // requests made by the search below.
        artists = new ArrayList<>();
        albums = new ArrayList<>();
        tracks = new ArrayList<>();

        // One color drawable is shared as the loading and error image for every cover in the three
        // grids.
        placeholderDrawable = new ColorDrawable(Color.parseColor("#E0E0E0"));

        artistCallback = new LastFmClient.ResultCallback() {
            @Override
            public void onLoaded(Object result, int errorCode) {
                // Only handle results meant for the currently active callback
                if (this == artistCallback) {
                    // A null result marks a failed request; a non-null one is filtered and
                    // rendered.
                    if (result != null) {
                        for (Artist a : (Collection<Artist>)result) {
                            // Entries named '[unknown]' are skipped so they never get a cell or an
                            // index.
                            if (!a.getName().equals("[unknown]")) {
                                artists.add(a);
                            }
                        }

                        showArtists();
                    }
                    else {
                        // A failed request reveals the error panel; a failed album or track request
                        // does so only while no section has shown anything yet.
                        progressBar.setVisibility(View.GONE);
                        errorContainer.setVisibility(View.VISIBLE);
                    }

                    // Checked after every result, so the nothing-found panel replaces the spinner
                    // as soon as the last of the three sections has loaded empty.
                    if (artistsEmpty && albumsEmpty && tracksEmpty) {
                        progressBar.setVisibility(View.GONE);
                        nothingFoundContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        albumCallback = new LastFmClient.ResultCallback() {
            @Override
            public void onLoaded(Object result, int errorCode) {
                if (this == albumCallback) {
                    if (result != null) {
                        for (Album a : (Collection<Album>)result) {
                            if (!a.getName().equals("[unknown]")) {
                                albums.add(a);
                            }
                        }

                        showAlbums();
                    }
                    else if (progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                        errorContainer.setVisibility(View.VISIBLE);
                    }

                    if (artistsEmpty && albumsEmpty && tracksEmpty) {
                        progressBar.setVisibility(View.GONE);
                        nothingFoundContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        trackCallback = new LastFmClient.ResultCallback() {
            @Override
            public void onLoaded(Object result, int errorCode) {
                if (this == trackCallback) {
                    if (result != null) {
                        for (Track t : (Collection<Track>)result) {
                            if (!t.getName().equals("[unknown]")) {
                                tracks.add(t);
                            }
                        }

                        showTracks();
                    }
                    else if (progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                        errorContainer.setVisibility(View.VISIBLE);
                    }

                    if (artistsEmpty && albumsEmpty && tracksEmpty) {
                        progressBar.setVisibility(View.GONE);
                        nothingFoundContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        // Starts all three requests; each callback updates only its own section, so sections can
        // appear one at a time.
        search(query);

        return view;
    }

    /** Requests the three sections for the query, the first load's and Retry's requests alike. */
    private void search(String query) {
        // A leading '#' searches by tag instead of by name
        if (query.startsWith("#")) {
            // substring(1) drops the '#', so '#jazz' asks for the tag 'jazz'.
            LastFmClient.fetchTagArtists(query.substring(1), artistCallback);
            LastFmClient.fetchTagAlbums(query.substring(1), albumCallback);
            LastFmClient.fetchTagSongs(query.substring(1), trackCallback);
        }
        else {
            // Any other query, including an empty one, goes unchanged to the three name searches.
            LastFmClient.searchArtists(query, artistCallback);
            LastFmClient.searchAlbums(query, albumCallback);
            LastFmClient.searchSongs(query, trackCallback);
        }
    }

    /**
     * Appends cells for up to four artists and sets up the More button and the section's
     * visibility; it never clears the grid, so a caller that redraws must remove the old cells
     * first.
     */
    public void showArtists() {
        // Capped at four; with seven artists, cells with ids 0 to 3 are added and the More button
        // is shown.
        int itemCount = artists.size() <= 4 ? artists.size() : 4;

        for (int i = 0; i < itemCount; ++i) {
            View artistView = inflater.inflate(R.layout.artist_list_item, artistsGrid, false);
            // The id is the list index that artistClickListener reads back.
            artistView.setId(i);
            ((TextView)artistView.findViewById(R.id.artist_title)).setText(artists.get(i).getName());
            ImageView coverArtView = (ImageView)artistView.findViewById(R.id.artist_cover_art);

            // Picasso loads the extra-large image asynchronously, showing the placeholder while
            // loading and if the load fails.
            Picasso.with(getActivity()).load(artists.get(i).getImageURL(ImageSize.EXTRALARGE))
                    .placeholder(placeholderDrawable).error(placeholderDrawable).into(coverArtView);
            artistView.setOnClickListener(artistClickListener);

            artistsGrid.addView(artistView);
        }

        if (artists.size() <= 4) {
            artistsMoreButton.setVisibility(View.GONE);
        }
        else {
            // The whole list, not just the four shown, goes to SearchResults before the More
            // button can open SearchMoreFragment with launch mode 1 for artists.
            SearchResults.setArtists(artists);

            artistsMoreButton.setVisibility(View.VISIBLE);
            // A new listener replaces any earlier one each time the section is redrawn.
            artistsMoreButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("launch_mode", 1);

                    Fragment fragment = new SearchMoreFragment();
                    fragment.setArguments(bundle);

                    ((AppCompatActivity)getActivity()).getSupportFragmentManager().beginTransaction().
                            replace(R.id.frame_container, fragment).addToBackStack(null).commit();
                }
            });
        }

        // The first non-empty section hides the spinner and an error panel left by an earlier
        // failure; an empty one hides its whole section.
        if (artists.size() == 0) {
            artistsContainer.setVisibility(View.GONE);
            artistsEmpty = true;
        }
        else {
            progressBar.setVisibility(View.GONE);
            errorContainer.setVisibility(View.GONE);
            artistsContainer.setVisibility(View.VISIBLE);
            artistsEmpty = false;
        }
    }

    /**
     * Same steps as showArtists for albums, reusing the artist cell layout with the album name in
     * its title view; More opens launch mode 2.
     */
    private void showAlbums() {
        int itemCount = albums.size() <= 4 ? albums.size() : 4;

        for (int i = 0; i < itemCount; ++i) {
            View albumView = inflater.inflate(R.layout.artist_list_item, albumsGrid, false);
            albumView.setId(i);
            ((TextView)albumView.findViewById(R.id.artist_title)).setText(albums.get(i).getName());
            ImageView coverArtView = (ImageView)albumView.findViewById(R.id.artist_cover_art);

            Picasso.with(getActivity()).load(albums.get(i).getImageURL(ImageSize.EXTRALARGE))
                    .placeholder(placeholderDrawable).error(placeholderDrawable).into(coverArtView);
            albumView.setOnClickListener(albumClickListener);

            albumsGrid.addView(albumView);
        }

        if (albums.size() <= 4) {
            albumsMoreButton.setVisibility(View.GONE);
        }
        else {
            SearchResults.setAlbums(albums);

            albumsMoreButton.setVisibility(View.VISIBLE);
            albumsMoreButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("launch_mode", 2);

                    Fragment fragment = new SearchMoreFragment();
                    fragment.setArguments(bundle);

                    ((AppCompatActivity)getActivity()).getSupportFragmentManager().beginTransaction().
                            replace(R.id.frame_container, fragment).addToBackStack(null).commit();
                }
            });
        }
        // As for artists, a non-empty album list clears the spinner and any error panel.
        if (albums.size() == 0) {
            albumsContainer.setVisibility(View.GONE);
            albumsEmpty = true;
        }
        else {
            progressBar.setVisibility(View.GONE);
            errorContainer.setVisibility(View.GONE);
            albumsContainer.setVisibility(View.VISIBLE);
            albumsEmpty = false;
        }
    }

    /**
     * Adds song rows for up to four tracks with artist, title, cover and a menu button; More opens
     * launch mode 3.
     */
    private void showTracks() {
        int itemCount = tracks.size() <= 4 ? tracks.size() : 4;

        for (int i = 0; i < itemCount; ++i) {
            View songView = inflater.inflate(R.layout.song_list_item, songsGrid, false);
            songView.setId(i);

            TextView artistTitle = (TextView)songView.findViewById(R.id.artist_title);
            TextView trackTitle = (TextView)songView.findViewById(R.id.track_title);

            artistTitle.setText(tracks.get(i).getArtist());
            trackTitle.setText(tracks.get(i).getName());

            ImageView coverArtView = (ImageView)songView.findViewById(R.id.cover_art);
            // Song rows load the smaller LARGE image rather than EXTRALARGE.
            Picasso.with(getActivity()).load(tracks.get(i).getImageURL(ImageSize.LARGE))
                    .placeholder(placeholderDrawable).error(placeholderDrawable).into(coverArtView);

            ((ImageView)songView.findViewById(R.id.song_menu)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The parent row's id is the track's index
                    selectedTrackIndex = ((View)v.getParent()).getId();

                    // The popup is anchored to the tapped icon and dispatches choices to the
                    // shared trackMenuListener.
                    PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                    popupMenu.setOnMenuItemClickListener(trackMenuListener);
                    popupMenu.inflate(R.menu.song_menu);
                    popupMenu.show();
                }
            });
            songView.setOnClickListener(trackClickListener);
            songView.setOnLongClickListener(trackLongClickListener);
            songsGrid.addView(songView);
        }

        if (tracks.size() <= 4) {
            songsMoreButton.setVisibility(View.GONE);
        }
        else {
            // Stored only when there are more than four tracks; otherwise SearchResults keeps
            // whatever track list it held before.
            SearchResults.setTracks(tracks);

            songsMoreButton.setVisibility(View.VISIBLE);
            songsMoreButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("launch_mode", 3);

                    Fragment fragment = new SearchMoreFragment();
                    fragment.setArguments(bundle);

                    ((AppCompatActivity)getActivity()).getSupportFragmentManager().beginTransaction().
                            replace(R.id.frame_container, fragment).addToBackStack(null).commit();
                }
            });
        }
        if (tracks.size() == 0) {
            songsContainer.setVisibility(View.GONE);
            tracksEmpty = true;
        }
        else {
            progressBar.setVisibility(View.GONE);
            errorContainer.setVisibility(View.GONE);
            songsContainer.setVisibility(View.VISIBLE);
            tracksEmpty = false;
        }
    }

    /**
     * The adjusters sit on the window's tree observer, which outlives this view, so they are
     * removed here; results that arrive after the view is gone are dropped.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        artistsGrid.getViewTreeObserver().removeGlobalOnLayoutListener(artistsAdjuster);
        albumsGrid.getViewTreeObserver().removeGlobalOnLayoutListener(albumsAdjuster);
        songsGrid.getViewTreeObserver().removeGlobalOnLayoutListener(songsAdjuster);
        artistCallback = albumCallback = trackCallback = null;
    }

    /**
     * Adjusts the grids in place for the new orientation: landscape only raises the column counts,
     * portrait removes and rebuilds every cell.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Existing cells stay and are resized by the adjusters on the next layout pass.
            artistsGrid.setColumnCount(4);
            albumsGrid.setColumnCount(4);
            songsGrid.setColumnCount(2);
        }
        else {
            // The show methods append, so the grids are emptied first to avoid doubled cells.
            artistsGrid.removeAllViews();
            albumsGrid.removeAllViews();
            songsGrid.removeAllViews();

            artistsGrid.setColumnCount(2);
            albumsGrid.setColumnCount(2);
            songsGrid.setColumnCount(1);

            // Rebuilding reruns the visibility logic too; a section whose request has not returned
            // yet has an empty list, so it is hidden and marked empty here.
            showArtists();
            showAlbums();
            showTracks();
        }
    }

    /**
     * Sizes each child of the grid to an equal share of its width, minus the margins.
     */
    class GridLayoutAdjuster implements ViewTreeObserver.OnGlobalLayoutListener {

        private GridLayout grid;
        /**
         * Margin in pixels applied to every side of each cell.
         */
        final int spacing;
        /**
         * When true the cell height is set equal to its width; otherwise the height from the
         * cell's layout is kept.
         */
        final boolean squareCells;

        GridLayoutAdjuster(GridLayout layout, int spacing, boolean squareCells) {
            grid = layout;
            this.spacing = spacing;
            this.squareCells = squareCells;
        }

        @Override
        public void onGlobalLayout() {
            // Each column's share of the grid width before margins: a 1080-pixel grid with 2
            // columns and spacing 8 gives 540, so a cell is 524 wide (and 524 tall when square)
            // with 8 on each side, filling 540 per column.
            int width = grid.getWidth() / grid.getColumnCount();

            // Only the current children are visited; cells added later are sized on the layout
            // pass that follows their addition.
            for (int i = 0; i < grid.getChildCount(); i++) {
                View child = grid.getChildAt(i);
                GridLayout.LayoutParams params = (GridLayout.LayoutParams)child.getLayoutParams();
                // Setting unchanged params requests another layout, which calls this again forever.
                if (params.width == width - 2 * spacing && params.topMargin == spacing) {
                    continue;
                }
                params.width = width - 2 * spacing;

                if (squareCells) {
                    params.height = width - 2 * spacing;
                }

                params.setMargins(spacing, spacing, spacing, spacing);
                child.setLayoutParams(params);
            }
        }
    }
}
