/*
 * Shows songs similar to one track in a RecyclerView grid: the artist and track come from the
 * fragment arguments, one LastFmClient request fills a SongListAdapter, and its result picks the
 * list, an unavailable panel or a connection-error panel with Retry. The adapter is a field of the
 * fragment, so a view rebuilt for the same fragment instance reuses it and shows loaded tracks
 * without a new request. The span count follows orientation, one column in portrait and two in
 * landscape.
 */
package lannotra.music;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import de.umass.lastfm.Track;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.Collection;

public class SimilarSongsFragment extends Fragment {

    private RecyclerView recyclerView;
    private LinearLayout errorContainer;
    private Button errorButton;
    private CircularProgressBar progressBar;
    private LinearLayout unavailableContainer;
    private View toolbarContainer;
    private SongListAdapter adapter;
    private GridLayoutManager layoutManager;
    private LastFmClient.ResultCallback callback;

    private String artist;
    private String track;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        toolbarContainer = getActivity().findViewById(R.id.toolbar_container);
        ScrollAnimationUtils.resetTranslation(toolbarContainer);
        getActivity().findViewById(R.id.sliding_tabs).setVisibility(View.GONE);

        Bundle args = getArguments();

        if (args != null) {
            // A missing key leaves the field null; both values feed the subtitle and the request.
            artist = args.getString("artist");
            track = args.getString("track");
        }

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.song_menu_similar));
        ((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(artist + " - " + track);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setLogo(null);

        View view = inflater.inflate(R.layout.similar_songs_fragment, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        progressBar = (CircularProgressBar) view.findViewById(R.id.progress_bar);
        errorContainer = (LinearLayout) view.findViewById(R.id.connection_error_container);
        errorButton = (Button) view.findViewById(R.id.connection_error_button);
        unavailableContainer = (LinearLayout) view.findViewById(R.id.unavailable_container);

        callback = new LastFmClient.ResultCallback() {
            @Override
            public void onLoaded(Object tracks, int errorCode) {
                // Only the current view's callback is handled; one left from a destroyed view is
                // dropped.
                if (this != callback) {
                    return;
                }
                if (tracks != null) {
                    // A successful but empty result means there are no similar songs, shown by the
                    // unavailable panel rather than the error panel.
                    if (((Collection<Track>)tracks).size() > 0) {
                        // addTracks adds to what the adapter already holds, and the notify call
                        // redraws the list.
                        adapter.addTracks((Collection<Track>)tracks);
                        adapter.notifyDataSetChanged();

                        recyclerView.setVisibility(View.VISIBLE);
                        errorContainer.setVisibility(View.INVISIBLE);
                    }
                    else {
                        unavailableContainer.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    errorContainer.setVisibility(View.VISIBLE);
                }

                // The spinner is hidden in every outcome: list, unavailable or error.
                progressBar.setVisibility(View.GONE);
            }
        };

        // Retry reuses the current callback, so its identity check still passes.
        errorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorContainer.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                LastFmClient.fetchSongSimilar(artist, track, callback);
            }
        });

        // The span count is read from the orientation at the time the view is created.
        layoutManager = new GridLayoutManager(getActivity(), computeSpanCount(getActivity()));
        recyclerView.setLayoutManager(layoutManager);

        // Created once per fragment instance and kept across view rebuilds; onReachedEnd is
        // overridden with an empty body, so reaching the list end loads nothing more here.
        if (adapter == null) {
            adapter = new SongListAdapter(getActivity()) {
                @Override
                protected void onReachedEnd() {

                }
            };
        }

        recyclerView.setAdapter(adapter);
        // Item changes do not change the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);
        LayoutUtils.applyPadding(getActivity(), recyclerView);

        // Fetches only when nothing is loaded; an earlier empty or failed result leaves the count
        // at 0, so returning to this screen asks again.
        if (adapter.getItemCount() == 0) {
            LastFmClient.fetchSongSimilar(artist, track, callback);
        }
        else {
            recyclerView.setVisibility(View.VISIBLE);
            errorContainer.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Halts any fling before the span count changes; then a relayout is requested and the
        // padding reapplied for the new orientation.
        recyclerView.stopScroll();
        layoutManager.setSpanCount(computeSpanCount(getActivity()));
        layoutManager.requestLayout();
        LayoutUtils.applyPadding(getActivity(), recyclerView);
    }

    /**
     * 2 columns in landscape and 1 for every other orientation value, including portrait and
     * undefined.
     */
    private int computeSpanCount(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
    }
}
