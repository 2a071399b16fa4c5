/*
 * Lists an artist's albums, fetched through fetchArtistAlbums, in a grid whose column count
 * follows orientation and screen size. The view starts with a progress bar and ends in one of
 * three states: the grid, an "unavailable" notice for an empty result, or a connection error whose
 * retry button fetches again through the same callback. The adapter lives as long as the fragment
 * instance, so a recreated view reuses albums already loaded instead of fetching them again.
 * Scrolling moves the activity's toolbar and parallaxes the colored background, and configuration
 * changes recompute the span count and padding in place.
 */
package lannotra.music;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.Collection;

/**
 * Tab that lists the albums returned by fetchArtistAlbums for the "artist" argument, in a grid
 * over a colored background.
 */
public class ArtistAlbumsFragment extends Fragment {

    private CircularProgressBar progressBar;
    private LinearLayout connectionErrorContainer;
    private Button connectionErrorButton;
    private LinearLayout unavailableContainer;

    private RecyclerView recyclerView;
    private AlbumAdapter adapter;
    private GridLayoutManager layoutManager;
    /**
     * Replaced on every onCreateView; onLoaded compares itself to this field to tell the live
     * callback from older ones.
     */
    private LastFmClient.ResultCallback callback;

    /**
     * Comes from the "artist" argument and stays null when there are no arguments.
     */
    private String artistName;

    /**
     * These are looked up on every onCreateView and used by the scroll listener and by
     * onConfigurationChanged.
     */
    View coloredBackgroundView;
    View toolbarContainer;
    View toolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        if (bundle != null) {
            artistName = bundle.getString("artist");
        }

        View view = inflater.inflate(R.layout.tab_item_fragment, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);

        progressBar = (CircularProgressBar) view.findViewById(R.id.progress_bar);
        connectionErrorContainer = (LinearLayout) view.findViewById(R.id.connection_error_container);
        connectionErrorButton = (Button) view.findViewById(R.id.connection_error_button);
        unavailableContainer = (LinearLayout) view.findViewById(R.id.unavailable_container);

        // An empty collection means "unavailable" and null means a connection error. The progress
        // bar is hidden either way.
        callback = new LastFmClient.ResultCallback() {
            @Override
            public void onLoaded(Object result, int errorCode) {
                // Only the current view's callback is handled; one left from a destroyed view is
                // dropped.
                if (this != callback) {
                    return;
                }
                if (result != null) {
                    // fetchArtistAlbums must deliver a Collection, since the result is cast here
                    // with no type check.
                    if (((Collection) result).size() > 0) {
                        adapter.addAlbums((Collection) result);
                        adapter.notifyDataSetChanged();

                        recyclerView.setVisibility(View.VISIBLE);
                        connectionErrorContainer.setVisibility(View.INVISIBLE);
                    } else {
                        // The grid stays hidden in this case, so only the notice shows.
                        unavailableContainer.setVisibility(View.VISIBLE);
                    }
                } else {
                    connectionErrorContainer.setVisibility(View.VISIBLE);
                }
                // Reached on every branch, so no outcome leaves the spinner running.
                progressBar.setVisibility(View.GONE);
            }
        };

        connectionErrorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the view to the loading state before retrying.
                connectionErrorContainer.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                // This reuses the current callback, so the identity check in onLoaded still passes
                // for the retried result.
                LastFmClient.fetchArtistAlbums(artistName, callback);
            }
        });

        // Created only once per fragment instance, so albums already loaded survive onCreateView
        // running again.
        if (adapter == null) {
            adapter = new AlbumAdapter(getActivity()) {
                // Reaching the last item triggers nothing here.
                @Override
                protected void onLastItemBound() {

                }
            };
        }

        // A new layout manager is created for each view; the span count comes from the current
        // configuration.
        layoutManager = new GridLayoutManager(getActivity(), columnCount(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        // setHasFixedSize tells the RecyclerView that adapter changes do not resize the list
        // itself, so it can skip that measuring.
        recyclerView.setHasFixedSize(true);

        coloredBackgroundView = view.findViewById(R.id.colored_background_view);
        toolbarContainer = getActivity().findViewById(R.id.toolbar_container);
        toolbar = getActivity().findViewById(R.id.toolbar);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Each scroll step moves the toolbar by the same dy and then shifts the background
                // relative to the list.
                ScrollAnimationUtils.syncToolbarScroll(toolbarContainer, toolbar, dy);
                ScrollAnimationUtils.parallaxBackground(recyclerView, coloredBackgroundView);
            }
        });

        // Top padding keeps the first grid row clear of the toolbar and the tab bar.
        LayoutUtils.applyPadding(getActivity(), recyclerView);

        // Only load when the retained adapter has no data yet
        if (adapter.getItemCount() == 0) {
            LastFmClient.fetchArtistAlbums(artistName, callback);
        } else {
            // Restores the state a successful load would leave, without fetching again.
            recyclerView.setVisibility(View.VISIBLE);
            connectionErrorContainer.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels pending Picasso requests under the "album_adapter" tag when the view hierarchy
        // goes away.
        Picasso.with(getActivity()).cancelTag("album_adapter");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Unlike AlbumFragment, the scroll position is kept here; only the span count and padding
        // change.
        ScrollAnimationUtils.resetTranslation(toolbarContainer);
        // Halts any fling first, so the scroll listener does not move the toolbar again right
        // after it has been reset.
        recyclerView.stopScroll();
        // For example, rotating a phone to landscape changes the span count from 2 to 3 without
        // reloading the albums.
        layoutManager.setSpanCount(columnCount(getActivity()));
        layoutManager.requestLayout();
        LayoutUtils.applyPadding(getActivity(), recyclerView);
    }

    /**
     * Phone portrait gives 2, phone landscape 3, tablet portrait 3 and tablet landscape 4.
     */
    private int columnCount(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        int count = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;

        return LayoutUtils.isTablet(configuration) ? count + 1 : count;
    }
}
