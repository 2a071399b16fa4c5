/*
 * Wraps each lastfm-java request in a Request and runs it through load, which executes it on an
 * AsyncTask and reports to a ResultCallback on the main thread. Before every call, load sets the
 * shared Caller's API root from a system property. After the call, load reads the Caller's last
 * Result and turns a reported failure into a null result with its error code. The public methods
 * only build the request, and they all share the file cache that initCache sets up.
 */
package lannotra.music;

import android.content.Context;
import android.os.AsyncTask;

import de.umass.lastfm.Album;
import de.umass.lastfm.Artist;
import de.umass.lastfm.Caller;
import de.umass.lastfm.Result;
import de.umass.lastfm.Tag;
import de.umass.lastfm.Track;
import de.umass.lastfm.cache.FileSystemCache;

import java.io.File;

/**
 * Runs Last.fm web service calls through lastfm-java off the main thread. Each callback gets the
 * result on the main thread, or null with the error code when the call failed. The system
 * property "lastfm.api.url" points the calls at another server.
 */
public class LastFmClient {

    private static final String API_KEY = "YOUR_LASTFM_API_KEY";
    private static final String API_URL = "http://ws.audioscrobbler.com/2.0/";

    /**
     * errorCode is 0 on success, the service's error code when Last.fm reported a failure, or -1
     * when the call threw.
     */
    public interface ResultCallback {
        void onLoaded(Object result, int errorCode);
    }

    /**
     * One lastfm-java call, run on the background thread inside load.
     */
    private interface Request {
        Object call();
    }

    public static void initCache(Context context) {
        // Caller is a process-wide singleton, so this cache in the "lastfm" folder of the app
        // cache directory applies to every request made afterwards.
        Caller.getInstance().setCache(new FileSystemCache(new File(context.getCacheDir(), "lastfm")));
    }

    /**
     * The tasks run one after another, so the last result read here belongs to this call.
     */
    private static void load(final Request request, final ResultCallback callback) {
        new AsyncTask<Void, Void, Object>() {
            // Stays 0 unless one of the failure paths below sets it.
            private int code;

            @Override
            protected Object doInBackground(Void... params) {
                try {
                    // The root URL is set on every call, so a change to the property takes effect
                    // on the next request.
                    Caller.getInstance().setApiRootUrl(System.getProperty("lastfm.api.url", API_URL));
                    Object result = request.call();
                    // A null last result counts as success here, and the request's own return
                    // value is passed on.
                    Result lastResult = Caller.getInstance().getLastResult();
                    if (lastResult != null && !lastResult.isSuccessful()) {
                        code = lastResult.getErrorCode();
                        return null;
                    }
                    return result;
                } catch (RuntimeException ex) {
                    code = -1;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // This runs on the main thread, so callbacks may touch views, but they must handle
                // a null result.
                callback.onLoaded(result, code);
            }
        }.execute();
    }

    public static void searchArtists(final String query, ResultCallback callback) {
        load(new Request() {
            public Object call() {
                return Artist.search(query, API_KEY);
            }
        }, callback);
    }

    public static void searchAlbums(final String query, ResultCallback callback) {
        load(new Request() {
            public Object call() {
                return Album.search(query, API_KEY);
            }
        }, callback);
    }

    public static void searchSongs(final String query, ResultCallback callback) {
        load(new Request() {
            public Object call() {
                return Track.search(query, API_KEY);
            }
        }, callback);
    }

    public static void fetchTagArtists(final String tag, ResultCallback callback) {
        load(new Request() {
            public Object call() {
                return Tag.getTopArtists(tag, API_KEY);
            }
        }, callback);
    }

    public static void fetchTagAlbums(final String tag, ResultCallback callback) {
        load(new Request() {
            public Object call() {
                return Tag.getTopAlbums(tag, API_KEY);
            }
        }, callback);
    }

    public static void fetchTagSongs(final String tag, ResultCallback callback) {
        load(new Request() {
            public Object call() {
                return Tag.getTopTracks(tag, API_KEY);
            }
        }, callback);
    }

    /**
     * The result is the Album returned by getInfo, not a track collection; the caller reads the
     * tracks from it.
     */
    public static void fetchAlbumSongs(final String artist, final String album, ResultCallback callback) {
        load(new Request() {
            public Object call() {
                return Album.getInfo(artist, album, API_KEY);
            }
        }, callback);
    }

    public static void fetchArtistInfo(final String artist, ResultCallback callback) {
        load(new Request() {
            public Object call() {
                return Artist.getInfo(artist, API_KEY);
            }
        }, callback);
    }

    /**
     * The result is the album collection returned by getTopAlbums, which ArtistAlbumsFragment
     * casts to Collection.
     */
    public static void fetchArtistAlbums(final String artist, ResultCallback callback) {
        load(new Request() {
            public Object call() {
                return Artist.getTopAlbums(artist, API_KEY);
            }
        }, callback);
    }

    public static void fetchArtistSongs(final String artist, ResultCallback callback) {
        load(new Request() {
            public Object call() {
                return Artist.getTopTracks(artist, API_KEY);
            }
        }, callback);
    }

    public static void fetchArtistSimilar(final String artist, ResultCallback callback) {
        load(new Request() {
            public Object call() {
                return Artist.getSimilar(artist, API_KEY);
            }
        }, callback);
    }

    public static void fetchSongSimilar(final String artist, final String track, ResultCallback callback) {
        load(new Request() {
            public Object call() {
                return Track.getSimilar(artist, track, API_KEY);
            }
        }, callback);
    }
}
