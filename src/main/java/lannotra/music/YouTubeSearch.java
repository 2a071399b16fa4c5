/*
 * Runs YouTube video searches in the background and hands the results to a callback on the main
 * thread. init must run before searchVideos, because it builds the shared static client every
 * search uses. Each search asks for at most ten videos and only their id part.
 */
package lannotra.music;

import android.content.Context;
import android.os.AsyncTask;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.SearchResult;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Searches YouTube videos through the YouTube Data API v3 off the main thread. The system
 * property "youtube.api.url" points the client at another server.
 */
public class YouTubeSearch {

    private static final String API_KEY = "YOUR_YOUTUBE_API_KEY";

    /**
     * Set by init and shared by all searches; null until init has run.
     */
    private static YouTube youTube;

    public interface SearchCallback {
        /**
         * Called on the main thread with the results, or null when the search failed.
         */
        void onResults(List<SearchResult> results);
    }

    public static void init(Context context) {
        // The root URL is read once here, so a later change to the property needs another init.
        youTube = new YouTube.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), null)
                .setApplicationName(context.getPackageName())
                .setRootUrl(System.getProperty("youtube.api.url", YouTube.DEFAULT_ROOT_URL))
                .build();
    }

    public static void searchVideos(final String query, final SearchCallback callback) {
        new AsyncTask<Void, Void, List<SearchResult>>() {
            @Override
            protected List<SearchResult> doInBackground(Void... params) {
                try {
                    // Only the id part is requested, so each SearchResult carries the video id and
                    // little else.
                    return youTube.search().list(Arrays.asList("id"))
                            .setKey(API_KEY)
                            .setQ(query)
                            .setType(Arrays.asList("video"))
                            .setMaxResults(10L)
                            .execute()
                            .getItems();
                } catch (IOException ex) {
                    // An IOException becomes null, which the callback receives as a failed search.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<SearchResult> results) {
                // onPostExecute runs on the main thread, so the callback may touch views directly.
                callback.onResults(results);
            }
        }.execute();
    }
}
