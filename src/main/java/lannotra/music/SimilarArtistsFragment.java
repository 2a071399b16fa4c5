package lannotra.music;

import android.content.res.Configuration;
import android.support.v7.widget.RecyclerView;

import java.util.Collection;

/**
 * Artist tab listing artists similar to the artist, built like SongFragment.
 */
public class SimilarArtistsFragment extends SongFragment {

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new ArtistAdapter(getActivity()) {
            @Override
            protected void onListEnd() {
            }
        };
    }

    @Override
    protected void addResults(RecyclerView.Adapter adapter, Collection results) {
        ((ArtistAdapter) adapter).addArtists(results);
    }

    @Override
    protected void fetch(LastFmClient.ResultCallback callback) {
        LastFmClient.fetchArtistSimilar(artistName, callback);
    }

    /**
     * Two columns, one more in landscape and one more on tablets, as in TagArtistsFragment.
     */
    @Override
    protected int columnCount(Configuration configuration) {
        int columns = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
        return LayoutUtils.isTablet(configuration) ? columns + 1 : columns;
    }
}
