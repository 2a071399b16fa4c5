/*
 * Hosts the playlist grid: a RecyclerView backed by PlaylistAdapter, with a GridLayoutManager
 * sized by orientation and tablet status. On each scroll event, ScrollAnimationUtils moves the
 * activity's toolbar container by the scroll delta and shifts a colored background view for
 * parallax. When the configuration changes, the toolbar is reset, any fling is stopped, and the
 * span count and padding are recomputed.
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

public class PlaylistTabFragment extends Fragment {

    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private PlaylistAdapter adapter;

    View toolbarContainer;
    View toolbar;
    View coloredBackground;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.tab_playlist_fragment, container, false);

        // RecyclerView node initialized here
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);

        // Create adapter and attach it to the recycler view
        adapter = new PlaylistAdapter(getActivity());
        // The span starts from columnCount and is updated in onConfigurationChanged.
        layoutManager = new GridLayoutManager(getActivity(), columnCount(getActivity()));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        coloredBackground = rootView.findViewById(R.id.colored_background_view);

        // Find views for actionbar animation
        toolbarContainer = getActivity().findViewById(R.id.toolbar_container);
        toolbar = getActivity().findViewById(R.id.toolbar);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Synchronize the toolbar's position with the recyclerview's scroll
                ScrollAnimationUtils.syncToolbarScroll(toolbarContainer, toolbar, dy);

                // Uses the list's total scroll offset rather than dy, so the background position
                // depends only on how far the list has scrolled.
                ScrollAnimationUtils.parallaxBackground(recyclerView, coloredBackground);
            }
        });

        LayoutUtils.applyPadding(getActivity(), recyclerView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toolbar is brought back into view and any fling is halted, so scroll callbacks don't
        // move it while the grid is laid out again.
        ScrollAnimationUtils.resetTranslation(toolbarContainer);
        recyclerView.stopScroll();

        layoutManager.setSpanCount(columnCount(getActivity()));
        layoutManager.requestLayout();

        LayoutUtils.applyPadding(getActivity(), recyclerView);
    }

    /**
     * Two columns in portrait and three in landscape, plus one on tablets. For example, a tablet
     * in landscape gets 4 columns and a phone in portrait gets 2.
     */
    private int columnCount(Context context) {
        Configuration configuration = context.getResources().getConfiguration();

        int columnCount = 2;

        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columnCount = 3;
        }

        if (LayoutUtils.isTablet(configuration)) {
            return columnCount + 1;
        }

        else {
            return columnCount;
        }
    }
}
