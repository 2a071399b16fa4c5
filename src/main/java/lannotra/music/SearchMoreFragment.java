/*
 * Shows the full list of one kind of search result from SearchResults, chosen by the "launch_mode"
 * argument: 1 for artists, 2 for albums, 3 for tracks. Any other value gives an artist adapter
 * with nothing added and no title set. The fragment sets the action bar title and up arrow, picks
 * a grid span from orientation and mode, and uses an anonymous adapter subclass whose end-of-list
 * callback is left empty. onConfigurationChanged recomputes the span from the stored launchMode.
 */
package lannotra.music;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SearchMoreFragment extends Fragment {

    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private int launchMode;

    /**
     * Initialize fragment layout and content from Bundle passed in.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle bundle;
        // With no arguments, or no "launch_mode" key, launchMode is 0, which falls to the default
        // case.
        if ((bundle = getArguments()) != null) {
            launchMode = bundle.getInt("launch_mode");
        }

        // Hide the actionbar thing
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setLogo(null);

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.search_more_fragment, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);

        // Initial span: mode 3 gets 1 column in portrait and 2 in landscape, and other modes get 2
        // and 3. The tablet extra column is added only in onConfigurationChanged.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            // Landscape layout for tracks uses fewer columns
            if (launchMode == 3) {
                layoutManager = new GridLayoutManager(getActivity(), 2);

            } else {
                layoutManager = new GridLayoutManager(getActivity(), 3);
            }
        }

        else {

            // Tracks are shown in a single column in portrait
            if (launchMode == 3) {
                layoutManager = new GridLayoutManager(getActivity(), 1);

            } else {
                layoutManager = new GridLayoutManager(getActivity(), 2);
            }
        }

        recyclerView.setLayoutManager(layoutManager);

        RecyclerView.Adapter adapter;

        switch (launchMode) {
            case 1:

                // Create Artist List version of Recyclerview Adapter
                adapter = new ArtistAdapter(getActivity()) {

                    @Override
                    protected void onListEnd() {
                    }
                };

                // Add the Artists to the Adapter
                ((ArtistAdapter) adapter).addArtists(SearchResults.getArtists());

                // Adjust the Fragment Title to reflect the fact that they're all Artists
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.search_activity_artists);

                break;

            case 2:
                adapter = new AlbumAdapter(getActivity()) {

                    @Override
                    protected void onLastItemBound() {
                    }
                };

                ((AlbumAdapter) adapter).addAlbums(SearchResults.getAlbums());

                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.search_activity_albums);
                break;

            case 3:
                adapter = new SongListAdapter(getActivity()) {

                    @Override
                    protected void onReachedEnd() {
                    }
                };
                ((SongListAdapter) adapter).addTracks(SearchResults.getTracks());

                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.search_activity_songs);

                break;

            default:
                // No results are added and no title is set, so the list stays empty.
                adapter = new ArtistAdapter(getActivity()) {

                    @Override
                    protected void onListEnd() {
                    }
                };
                break;
        }

        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        LayoutUtils.applyPadding(getActivity(), recyclerView);

        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        recyclerView.stopScroll();

        // Recomputes the same table as onCreateView, but tablets in landscape get one extra
        // column. For example, albums on a landscape tablet get 4 columns and tracks get 3, while
        // portrait never adds one.
        int columnCount = 2;

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            // Landscape layout for tracks uses fewer columns
            if (launchMode == 3) {
                columnCount = 2;

            } else {
                columnCount = 3;
            }

            if (LayoutUtils.isTablet(newConfig)) {
                columnCount++;
            }
        }

        else {

            // Tracks are shown in a single column in portrait
            if (launchMode == 3) {
                columnCount = 1;
            }

            else {
                columnCount = 2;
            }
        }

        // requestLayout is needed for the grid to be laid out again with the new span.
        layoutManager.setSpanCount(columnCount);
        layoutManager.requestLayout();

        LayoutUtils.applyPadding(getActivity(), recyclerView);
    }
}
