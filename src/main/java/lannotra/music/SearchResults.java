/*
 * Holds the latest full artist, album and track lists in static fields so another screen can read
 * them without a Bundle; each setter replaces the stored reference, and a getter returns null
 * until its setter has run.
 */
package lannotra.music;

import de.umass.lastfm.Album;
import de.umass.lastfm.Artist;
import de.umass.lastfm.Track;

import java.util.Collection;

public abstract class SearchResults {

    private static Collection<Artist> artists;
    private static Collection<Album> albums;
    private static Collection<Track> tracks;

    public static void setArtists(Collection<Artist> a) {
        artists = a;
    }

    public static Collection<Artist> getArtists() {
        return artists;
    }

    public static void setAlbums(Collection<Album> a) {
        albums = a;
    }

    public static Collection<Album> getAlbums() {
        return albums;
    }

    public static void setTracks(Collection<Track> t) {
        tracks = t;
    }

    public static Collection<Track> getTracks() {
        return tracks;
    }
}
