/*
 * Shows a grid of albums for one Last.fm tag, fetched through LastFmClient and drawn by an
 * AlbumAdapter. onCreateView rebuilds the views and creates a fresh callback each time, but keeps
 * the adapter across view recreation. As a result, a list that already has albums is shown at once
 * without fetching again. The callback moves the screen between loading, error, empty and loaded
 * states, and the retry button repeats the fetch with the current callback. Scrolling drives the
 * activity toolbar and a parallax background, and configuration changes recompute the column
 * count.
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

public class TagAlbumsFragment extends Fragment {

    /**
     * Defaults to the empty string and is replaced by the tag argument when arguments exist.
     */
    private String tag = "";
    private AlbumAdapter adapter;
    private RecyclerView recyclerView;
    private CircularProgressBar progressBar;
    private LinearLayout errorContainer;
    private LinearLayout unavailableContainer;
    private Button retryButton;
    private LastFmClient.ResultCallback albumsCallback;
    View coloredBackground;
    View toolbarContainer;
    View toolbar;

    private GridLayoutManager layoutManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();
        if (args != null) {
            tag = args.getString("tag");
        }

        View view = inflater.inflate(R.layout.tab_item_fragment, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        progressBar = (CircularProgressBar) view.findViewById(R.id.progress_bar);
        errorContainer = (LinearLayout) view.findViewById(R.id.connection_error_container);
        retryButton = (Button) view.findViewById(R.id.connection_error_button);
        unavailableContainer = (LinearLayout) view.findViewById(R.id.unavailable_container);

        albumsCallback = new LastFmClient.ResultCallback() {
            @Override
            public void onLoaded(Object result, int errorCode) {
                // Only the current view's callback is handled; one left from a destroyed view is
                // dropped.
                if (this != albumsCallback) {
                    return;
                }
                // A null result means the fetch failed and shows the error panel. A non-null empty
                // collection shows the unavailable panel. Otherwise the albums are appended and
                // the grid is shown. The spinner is hidden in every case.
                if (result != null) {
                    if (((Collection) result).size() > 0) {
                        adapter.addAlbums((Collection) result);
                        adapter.notifyDataSetChanged();
                        recyclerView.setVisibility(View.VISIBLE);
                        errorContainer.setVisibility(View.INVISIBLE);
                    } else {
                        unavailableContainer.setVisibility(View.VISIBLE);
                    }
                } else {
                    errorContainer.setVisibility(View.VISIBLE);
                }
                progressBar.setVisibility(View.GONE);
            }
        };

        // Created only on the first view. The adapter outlives onDestroyView, so its albums
        // survive a return from the back stack. The last-item hook is left empty.
        if (adapter == null) {
            adapter = new AlbumAdapter(getActivity()) {
                @Override
                protected void onLastItemBound() {
                }
            };
        }

        // Retry reuses the current albumsCallback, so its result passes the identity check in
        // onLoaded.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorContainer.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                LastFmClient.fetchTagAlbums(tag, albumsCallback);
            }
        });

        layoutManager = new GridLayoutManager(getActivity(), columnCount(getActivity()));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Declares that item changes do not alter the grid's own size, which lets RecyclerView
        // skip resizing itself when items change.
        recyclerView.setHasFixedSize(true);

        coloredBackground = view.findViewById(R.id.colored_background_view);
        toolbarContainer = getActivity().findViewById(R.id.toolbar_container);
        toolbar = getActivity().findViewById(R.id.toolbar);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                ScrollAnimationUtils.syncToolbarScroll(toolbarContainer, toolbar, dy);
                ScrollAnimationUtils.parallaxBackground(recyclerView, coloredBackground);
            }
        });

        LayoutUtils.applyPadding(getActivity(), recyclerView);

        // An empty adapter means nothing has been loaded yet, so a fetch starts. Otherwise the
        // retained albums are shown and the spinner is hidden.
        if (adapter.getItemCount() == 0) {
            LastFmClient.fetchTagAlbums(tag, albumsCallback);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            errorContainer.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels pending Picasso loads tagged album_adapter, the tag AlbumAdapter puts on its
        // cover requests, so they stop targeting views of the destroyed layout.
        Picasso.with(getActivity()).cancelTag("album_adapter");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Halts any fling before the span count changes, then requests a new layout and reapplies
        // padding for the new configuration.
        recyclerView.stopScroll();
        layoutManager.setSpanCount(columnCount(getActivity()));
        layoutManager.requestLayout();
        LayoutUtils.applyPadding(getActivity(), recyclerView);
    }

    /**
     * Starts at 2 and adds one for landscape and one for a tablet: a portrait phone gets 2, a
     * landscape phone 3, and a landscape tablet 4.
     */
    private int columnCount(Context context) {
        int columns = 2;
        Configuration config = context.getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columns += 1;
        }
        if (LayoutUtils.isTablet(config)) {
            columns += 1;
        }
        return columns;
    }

}
