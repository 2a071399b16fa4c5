/*
 * Holds a named, ordered list of Last.fm tracks that may contain duplicates, with index access
 * that passes straight to ArrayList.
 */
package lannotra.music;

import de.umass.lastfm.Track;

import java.util.ArrayList;

public class Playlist {

    private ArrayList<Track> tracks;
    private String name;

    Playlist()
    {
        tracks = new ArrayList<>();
        name = "";
    }
    Playlist(String name)
    {
        tracks = new ArrayList<>();
        this.name = name;
    }
    public String getName()
    {
        return name;
    }
    /**
     * An empty string leaves the current name unchanged.
     */
    public void setName(String name)
    {
        if(!name.isEmpty())
        {
            this.name = name;
        }
    }
    public void addTrack(Track track)
    {
        tracks.add(track);
    }
    public void removeTrack(int i)
    {
        tracks.remove(i);
    }
    public int getTrackCount()
    {
        return tracks.size();
    }
    public Track getTrack(int i)
    {
        return tracks.get(i);
    }

    /**
     * Returns the live list, so changes made through it alter this playlist.
     */
    public ArrayList<Track> getTracks() {
        return this.tracks;
    }
}
