/*
 * Shows the tracks of one of MainActivity's playlists in a RecyclerView, reusing the
 * search_more_fragment layout. The playlist is chosen by the "playlist_index" argument and stays 0
 * when no arguments bundle is set. The index supplies the action bar title and is passed to
 * SongAdapter, which builds the rows. The grid has two columns in landscape and one in portrait,
 * and onConfigurationChanged keeps that rule after rotation.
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

public class PlaylistFragment extends Fragment {

    SongAdapter adapter;
    private RecyclerView recyclerView;
    private int playlistIndex;
    private GridLayoutManager gridLayoutManager;
    private View toolbarContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cancels any running toolbar animation and slides the toolbar fully back into view, then
        // hides the tabs for this screen.
        toolbarContainer = getActivity().findViewById(R.id.toolbar_container);
        toolbarContainer.clearAnimation();
        toolbarContainer.animate().translationY(0).start();
        getActivity().findViewById(R.id.sliding_tabs).setVisibility(View.GONE);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            playlistIndex = bundle.getInt("playlist_index");
        }

        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setLogo(null);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(((MainActivity) getActivity()).getPlaylists().get(playlistIndex).getName());

        View view = inflater.inflate(R.layout.search_more_fragment, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);

        // The starting column count comes from the current orientation.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        } else {
            gridLayoutManager = new GridLayoutManager(getActivity(), 1);
        }

        recyclerView.setLayoutManager(gridLayoutManager);

        adapter = new SongAdapter(getActivity(), playlistIndex);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        LayoutUtils.applyPadding(getActivity(), recyclerView);

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Scrolling is stopped before the span count changes, and a layout pass is then requested
        // so the new column count takes effect.
        recyclerView.stopScroll();
        int columnCount = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) ? 2 : 1;
        gridLayoutManager.setSpanCount(columnCount);
        gridLayoutManager.requestLayout();
        // Padding is applied again for the new configuration.
        LayoutUtils.applyPadding(getActivity(), recyclerView);
    }
}
