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
 * Artist tab listing artists similar to the artist, built like its sibling tabs.
 */
public class ArtistFragment2 extends Fragment {

    private RecyclerView recyclerView;
    private ArtistAdapter adapter;
    private GridLayoutManager layoutManager;
    private LastFmClient.ResultCallback callback;
    private String artistName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            artistName = bundle.getString("artist");
        }

        View view = inflater.inflate(R.layout.tab_item_fragment, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        final View progressBar = view.findViewById(R.id.progress_bar);
        final View connectionErrorContainer = view.findViewById(R.id.connection_error_container);
        final View unavailableContainer = view.findViewById(R.id.unavailable_container);

        callback = new LastFmClient.ResultCallback() {
            @Override
            public void onLoaded(Object result, int type) {
                if (result != null) {
                    if (((Collection) result).size() > 0) {
                        adapter.addArtists((Collection) result);
                        adapter.notifyDataSetChanged();

                        recyclerView.setVisibility(View.VISIBLE);
                        connectionErrorContainer.setVisibility(View.INVISIBLE);
                    } else {
                        unavailableContainer.setVisibility(View.VISIBLE);
                    }
                } else {
                    connectionErrorContainer.setVisibility(View.VISIBLE);
                }
                progressBar.setVisibility(View.GONE);
            }
        };

        view.findViewById(R.id.connection_error_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressBar.setVisibility(View.VISIBLE);
                LastFmClient.fetchArtistSimilar(artistName, callback);
            }
        });

        if (adapter == null) {
            adapter = new ArtistAdapter(getActivity()) {
                @Override
                protected void onListEnd() {
                }
            };
        }

        layoutManager = new GridLayoutManager(getActivity(), columnCount(getResources().getConfiguration()));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        LayoutUtils.applyPadding(getActivity(), recyclerView);

        if (adapter.getItemCount() == 0) {
            LastFmClient.fetchArtistSimilar(artistName, callback);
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
        layoutManager.setSpanCount(columnCount(newConfig));
        layoutManager.requestLayout();
        LayoutUtils.applyPadding(getActivity(), recyclerView);
    }

    /**
     * Two columns, one more in landscape and one more on tablets, as in TagArtistsFragment.
     */
    private int columnCount(Configuration configuration) {
        int columns = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
        return LayoutUtils.isTablet(configuration) ? columns + 1 : columns;
    }
}
