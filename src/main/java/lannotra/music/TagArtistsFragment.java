/*
 * Shows a grid of artists for one Last.fm tag, loaded through LastFmClient into an ArtistAdapter.
 * Each onCreateView binds new views and creates a new callback, while the adapter persists.
 * Artists already loaded are therefore shown again without a new request. The callback switches
 * between the loading, error, empty and loaded panels, and retry fetches again. Scrolling moves
 * the toolbar and background, and a configuration change resets the column count.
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

public class TagArtistsFragment extends Fragment {

    /**
     * Has no initializer, so it stays null when the fragment has no arguments, and that null is
     * what gets passed to fetchTagArtists.
     */
    private String tag;
    private ArtistAdapter adapter;
    private RecyclerView recyclerView;
    private CircularProgressBar progressBar;
    private LinearLayout errorContainer;
    private LinearLayout unavailableContainer;
    private Button retryButton;
    private LastFmClient.ResultCallback artistsCallback;
    View coloredBackground;
    View toolbarContainer;
    View toolbar;

    private GridLayoutManager layoutManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();
        if(args != null){
            tag = args.getString("tag");
        }

        View view = inflater.inflate(R.layout.tab_item_fragment, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        progressBar = (CircularProgressBar) view.findViewById(R.id.progress_bar);
        errorContainer = (LinearLayout) view.findViewById(R.id.connection_error_container);
        retryButton = (Button) view.findViewById(R.id.connection_error_button);
        unavailableContainer = (LinearLayout) view.findViewById(R.id.unavailable_container);

        artistsCallback = new LastFmClient.ResultCallback() {
            @Override
            public void onLoaded(Object result, int errorCode) {
                // Only the current view's callback is handled; one left from a destroyed view is
                // dropped.
                if (this != artistsCallback) {
                    return;
                }
                // Null means the request failed and shows the error panel. An empty collection
                // shows the unavailable panel. Otherwise the artists are appended before the grid
                // appears. The spinner goes away in all three cases.
                if (result != null) {
                    if (((Collection) result).size() > 0) {
                        adapter.addArtists((Collection) result);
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

        // Built once per fragment instance; the onListEnd override does nothing here.
        if (adapter == null) {
            adapter = new ArtistAdapter(getActivity()) {
                @Override
                protected void onListEnd() {
                }
            };
        }

        // Retry hides the error panel, shows the spinner and fetches again with the current
        // artistsCallback, which the identity check accepts.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorContainer.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                LastFmClient.fetchTagArtists(tag, artistsCallback);
            }
        });

        layoutManager = new GridLayoutManager(getActivity(), columnCount(getActivity()));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        coloredBackground = view.findViewById(R.id.colored_background_view);
        toolbarContainer = getActivity().findViewById(R.id.toolbar_container);
        toolbar = getActivity().findViewById(R.id.toolbar);

        // Each scroll step passes its vertical delta to the toolbar sync, then updates the
        // background parallax from the list's state.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                ScrollAnimationUtils.syncToolbarScroll(toolbarContainer, toolbar, dy);
                ScrollAnimationUtils.parallaxBackground(recyclerView, coloredBackground);
            }
        });

        LayoutUtils.applyPadding(getActivity(), recyclerView);

        // With no artists yet, a fetch starts. Otherwise the retained list is shown straight away
        // and the spinner is hidden.
        if (adapter.getItemCount() == 0) {
            LastFmClient.fetchTagArtists(tag, artistsCallback);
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
        // Drops pending Picasso loads tagged artist_adapter when the layout is torn down.
        Picasso.with(getActivity()).cancelTag("artist_adapter");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Stops scrolling before the span count changes, then lays the grid out again and
        // reapplies padding.
        recyclerView.stopScroll();
        layoutManager.setSpanCount(columnCount(getActivity()));
        layoutManager.requestLayout();
        LayoutUtils.applyPadding(getActivity(), recyclerView);
    }

    /**
     * Two columns plus one for landscape and one for a tablet: a landscape tablet gets 4 and a
     * portrait tablet 3.
     */
    private int columnCount(Context context){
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
