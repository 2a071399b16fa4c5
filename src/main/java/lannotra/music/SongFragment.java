/*
 * Shows an artist's songs in a grid, using the artist name from the "artist" argument, and fetches
 * them through LastFmClient into an adapter that outlives each view. onCreateView builds the view
 * and a fresh callback, then either starts a fetch or shows what the adapter already holds. The
 * callback adds a non-empty result, shows the unavailable panel for an empty one and the
 * connection-error panel for null, and hides the progress bar in every case. The retry button
 * reuses that callback. createAdapter, addResults, fetch and columnCount are protected hooks, so a
 * subclass can swap the adapter, the request and the column rule but keep this flow.
 */
package lannotra.music;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collection;

/**
 * Artist tab listing the artist's top tracks, built like its sibling tabs. SimilarArtistsFragment lists
 * similar artists the same way.
 */
public class SongFragment extends Fragment {

    private RecyclerView recyclerView;
    /**
     * Kept across onCreateView calls while the fragment instance lives, so rows loaded for an
     * earlier view are reused and not fetched again.
     */
    private RecyclerView.Adapter adapter;
    private GridLayoutManager layoutManager;
    /**
     * Always the callback of the newest view; onLoaded compares itself against this field to
     * ignore answers for older views.
     */
    private LastFmClient.ResultCallback callback;
    /**
     * Stays null when no arguments were given; fetch passes it on as it is.
     */
    protected String artistName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            artistName = bundle.getString("artist");
        }

        View view = inflater.inflate(R.layout.similar_songs_fragment, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        final View progressBar = view.findViewById(R.id.progress_bar);
        final View connectionErrorContainer = view.findViewById(R.id.connection_error_container);
        final View unavailableContainer = view.findViewById(R.id.unavailable_container);

        // Built anew for each view so it captures that view's progress bar and panels.
        callback = new LastFmClient.ResultCallback() {
            @Override
            public void onLoaded(Object result, int errorCode) {
                // Only the current view's callback is handled; one left from a destroyed view is
                // dropped.
                if (this != callback) {
                    return;
                }
                if (result != null) {
                    // A non-null result is cast to Collection, so the service must answer with one
                    // or the cast throws.
                    if (((Collection) result).size() > 0) {
                        addResults(adapter, (Collection) result);
                        adapter.notifyDataSetChanged();

                        recyclerView.setVisibility(View.VISIBLE);
                        connectionErrorContainer.setVisibility(View.INVISIBLE);
                    } else {
                        // The grid's visibility is left as the layout set it; only the unavailable
                        // panel is turned on.
                        unavailableContainer.setVisibility(View.VISIBLE);
                    }
                } else {
                    connectionErrorContainer.setVisibility(View.VISIBLE);
                }
                // Reached in all three branches, so the spinner never outlives an answer.
                progressBar.setVisibility(View.GONE);
            }
        };

        view.findViewById(R.id.connection_error_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the panel and shows the spinner again before the new request, so a second
                // failure shows the panel afresh through the same callback.
                connectionErrorContainer.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                fetch(callback);
            }
        });

        // Only the first view creates the adapter; later views attach the existing one with its
        // rows.
        if (adapter == null) {
            adapter = createAdapter();
        }

        layoutManager = new GridLayoutManager(getActivity(), columnCount(getResources().getConfiguration()));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        LayoutUtils.applyPadding(getActivity(), recyclerView);

        // An empty adapter means nothing has loaded yet, so a fetch starts; with rows from an
        // earlier view the grid shows at once and no request is made.
        if (adapter.getItemCount() == 0) {
            fetch(callback);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            connectionErrorContainer.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        recyclerView.stopScroll();
        // The span count comes from the new configuration: turning to landscape changes 1 column
        // into 2. Padding is then reapplied for the new size.
        layoutManager.setSpanCount(columnCount(newConfig));
        layoutManager.requestLayout();
        LayoutUtils.applyPadding(getActivity(), recyclerView);
    }

    protected RecyclerView.Adapter createAdapter() {
        return new SongListAdapter(getActivity()) {
            // Reaching the end of the list requests nothing more; the single fetch is all the tab
            // loads.
            @Override
            protected void onReachedEnd() {
            }
        };
    }

    /**
     * Relies on the adapter being the SongListAdapter from createAdapter; a subclass that
     * overrides one must override both.
     */
    protected void addResults(RecyclerView.Adapter adapter, Collection results) {
        ((SongListAdapter) adapter).addTracks(results);
    }

    protected void fetch(LastFmClient.ResultCallback callback) {
        // The answer arrives through callback.onLoaded; the retry button calls this again with the
        // same callback.
        LastFmClient.fetchArtistSongs(artistName, callback);
    }

    /**
     * Two columns in landscape, one in portrait, as in SimilarSongsFragment.
     */
    protected int columnCount(Configuration configuration) {
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
    }
}
