// Replacement for the Last.fm web service (API 2.0), written for this project's tests: it is not
// the real service. It answers the methods the app calls, in the XML lastfm-java 0.1.2 reads,
// computed from the small data set in stubs/data/lastfm.json.
package webservices;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Answers POSTed calls (method=...&amp;artist=...) with &lt;lfm status="ok"&gt; and the method's
 * element, or with HTTP 400 and &lt;lfm status="failed"&gt;&lt;error code="..."&gt; as Last.fm does.
 * While LocalServices is failing it answers HTTP 503.
 */
public final class LastFmService implements HttpHandler {

    public static final String CONTEXT = "/lastfm/";

    /** The data file's shape; a track is "name|seconds" or "name|seconds|artist" and shows its album's image. */
    static final class Data {
        List<Artist> artists;
    }

    static final class Artist {
        String name;
        String image;
        String wiki;
        List<String> tags;
        List<String> similar;
        List<Album> albums;
    }

    static final class Album {
        String name;
        String image;
        List<String> tags;
        List<String> tracks;
        transient String artist;
    }

    static final class Track {
        String name;
        String artist;
        int duration;
        Album album;
    }

    static final class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final List<Artist> artists;
    private final List<Album> albums = new ArrayList<>();
    private final List<Track> tracks = new ArrayList<>();

    public LastFmService() throws IOException {
        artists = new Gson().fromJson(LocalServices.data("lastfm.json"), Data.class).artists;
        for (Artist artist : artists) {
            for (Album album : artist.albums) {
                album.artist = artist.name;
                albums.add(album);
                for (String line : album.tracks) {
                    String[] parts = line.split("\\|");
                    Track track = new Track();
                    track.name = parts[0];
                    track.duration = Integer.parseInt(parts[1]);
                    track.artist = parts.length > 2 ? parts[2] : artist.name;
                    track.album = album;
                    tracks.add(track);
                }
            }
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // No api_key is checked, so the real service's error 10 for an invalid key never comes
        // from here.
        Map<String, String> params = LocalServices.query(exchange);
        if (LocalServices.isFailing()) {
            LocalServices.send(exchange, 503, "text/xml", failed(16, "There was a temporary error processing your request"));
            return;
        }
        try {
            String content = answer(params.getOrDefault("method", "").toLowerCase(Locale.ROOT), params);
            LocalServices.send(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<lfm status=\"ok\">" + content + "</lfm>");
        } catch (Failure failure) {
            LocalServices.send(exchange, 400, "text/xml", failed(failure.code, failure.getMessage()));
        }
    }

    private String answer(String method, Map<String, String> params) throws Failure {
        StringBuilder out = new StringBuilder();
        // The page parameter is ignored, so every call gives the first results; limit defaults to
        // 50, where the real search methods default to 30.
        int limit = Integer.parseInt(params.getOrDefault("limit", "50"));
        switch (method) {
            case "artist.search":
            case "album.search":
            case "track.search": {
                String kind = method.substring(0, method.indexOf('.'));
                String query = need(params, kind).toLowerCase(Locale.ROOT);
                List<?> items = kind.equals("artist") ? artists : kind.equals("album") ? albums : tracks;
                int count = 0;
                for (Object item : items) {
                    // No opensearch totals or paging elements are added here, though real search
                    // results carry them.
                    if (count < limit && nameOf(item).toLowerCase(Locale.ROOT).contains(query)) {
                        out.append(xml(item, false));
                        count++;
                    }
                }
                return "<results for=\"" + esc(query) + "\"><" + kind + "matches>" + out + "</" + kind + "matches></results>";
            }
            case "tag.gettopartists":
            case "tag.gettopalbums":
            case "tag.gettoptracks": {
                String tag = need(params, "tag");
                String kind = method.substring(10, method.length() - 1);
                List<?> items = kind.equals("artist") ? artists : kind.equals("album") ? albums : tracks;
                for (Object item : items) {
                    // limit is not applied and items keep the data file's order, while the real
                    // service ranks them and caps the list by limit.
                    if (has(tagsOf(item), tag)) {
                        out.append(xml(item, false));
                    }
                }
                return "<top" + kind + "s tag=\"" + esc(tag) + "\">" + out + "</top" + kind + "s>";
            }
            case "album.getinfo": {
                Album album = null;
                for (Album a : albums) {
                    if (a.artist.equalsIgnoreCase(need(params, "artist")) && a.name.equalsIgnoreCase(need(params, "album"))) {
                        album = a;
                    }
                }
                if (album == null) {
                    throw new Failure(6, "Album not found");
                }
                return xml(album, true);
            }
            case "artist.getinfo":
                return xml(artist(need(params, "artist")), true);
            case "artist.gettopalbums": {
                Artist artist = artist(need(params, "artist"));
                // Albums come in data order with limit ignored; the real service ranks them by
                // playcount and caps them by limit.
                for (Album album : artist.albums) {
                    out.append(xml(album, false));
                }
                return "<topalbums artist=\"" + esc(artist.name) + "\">" + out + "</topalbums>";
            }
            case "artist.gettoptracks": {
                Artist artist = artist(need(params, "artist"));
                // Likewise every track by the artist, in data order, with limit ignored and no
                // playcount as the real service gives.
                for (Track track : tracksBy(artist.name)) {
                    out.append(xml(track, false));
                }
                return "<toptracks artist=\"" + esc(artist.name) + "\">" + out + "</toptracks>";
            }
            case "artist.getsimilar": {
                Artist artist = artist(need(params, "artist"));
                for (String name : artist.similar.subList(0, Math.min(limit, artist.similar.size()))) {
                    // No match score is written for a similar artist, though the real service
                    // gives one for each.
                    out.append(xml(artist(name), false));
                }
                return "<similarartists artist=\"" + esc(artist.name) + "\">" + out + "</similarartists>";
            }
            case "track.getsimilar": {
                Track seed = null;
                for (Track t : tracks) {
                    if (t.artist.equalsIgnoreCase(need(params, "artist")) && t.name.equalsIgnoreCase(need(params, "track"))) {
                        seed = t;
                    }
                }
                if (seed == null) {
                    throw new Failure(6, "Track not found");
                }
                // Tracks by the seed artist's similar artists first, then tracks whose album
                // shares a tag with the seed's album.
                Set<Track> similar = new LinkedHashSet<>();
                for (String name : artist(seed.artist).similar) {
                    similar.addAll(tracksBy(name));
                }
                for (Track t : tracks) {
                    for (String tag : seed.album.tags) {
                        if (has(t.album.tags, tag)) {
                            similar.add(t);
                        }
                    }
                }
                similar.remove(seed);
                for (Track t : similar) {
                    out.append(xml(t, false));
                }
                return "<similartracks track=\"" + esc(seed.name) + "\" artist=\"" + esc(seed.artist) + "\">" + out + "</similartracks>";
            }
            default:
                throw new Failure(3, "Invalid Method - No method with that name in this package");
        }
    }

    /** An artist, album or track element; full adds what the getInfo methods give. */
    private String xml(Object item, boolean full) {
        StringBuilder out = new StringBuilder();
        if (item instanceof Artist) {
            Artist artist = (Artist) item;
            // No mbid, url or streamable elements are written, though the real service gives them
            // for artists.
            out.append("<artist><name>").append(esc(artist.name)).append("</name>").append(images(artist.image));
            if (full) {
                out.append("<similar>");
                for (String name : artist.similar) {
                    out.append("<artist><name>").append(esc(name)).append("</name></artist>");
                }
                // The bio's summary and content are the same text under a fixed published date;
                // real getInfo also has stats with listeners and playcount.
                out.append("</similar>").append(tags(artist.tags))
                        .append("<bio><published>Mon, 01 Jan 2024 00:00:00 +0000</published><summary>").append(esc(artist.wiki))
                        .append("</summary><content>").append(esc(artist.wiki)).append("</content></bio>");
            }
            return out.append("</artist>").toString();
        }
        if (item instanceof Album) {
            Album album = (Album) item;
            out.append("<album><name>").append(esc(album.name)).append("</name><artist>").append(esc(album.artist)).append("</artist>")
                    .append(images(album.image));
            if (full) {
                out.append("<tracks>");
                for (Track track : tracks) {
                    if (track.album == album) {
                        out.append(xml(track, false));
                    }
                }
                // The real album.getInfo also gives url, mbid, listeners, playcount and a wiki,
                // none of which appear here.
                out.append("</tracks>").append(tags(album.tags));
            }
            return out.append("</album>").toString();
        }
        Track track = (Track) item;
        return out.append("<track><name>").append(esc(track.name)).append("</name><duration>").append(track.duration)
                .append("</duration><artist><name>").append(esc(track.artist)).append("</name></artist>")
                .append(images(track.album.image)).append("</track>").toString();
    }

    /** The entry's image file, served by LocalServices, at each size the service names; none without a file. */
    private String images(String file) {
        StringBuilder out = new StringBuilder();
        if (file != null) {
            for (String size : new String[] {"small", "medium", "large", "extralarge", "mega"}) {
                out.append("<image size=\"").append(size).append("\">").append(esc(LocalServices.imageUrl(file))).append("</image>");
            }
        }
        return out.toString();
    }

    private String tags(List<String> tags) {
        StringBuilder out = new StringBuilder("<tags>");
        for (String tag : tags) {
            out.append("<tag><name>").append(esc(tag)).append("</name></tag>");
        }
        return out.append("</tags>").toString();
    }

    private Artist artist(String name) throws Failure {
        for (Artist artist : artists) {
            if (artist.name.equalsIgnoreCase(name)) {
                return artist;
            }
        }
        throw new Failure(6, "The artist you supplied could not be found");
    }

    private List<Track> tracksBy(String artist) {
        List<Track> found = new ArrayList<>();
        for (Track track : tracks) {
            if (track.artist.equalsIgnoreCase(artist)) {
                found.add(track);
            }
        }
        return found;
    }

    private static String nameOf(Object item) {
        return item instanceof Artist ? ((Artist) item).name : item instanceof Album ? ((Album) item).name : ((Track) item).name;
    }

    private static List<String> tagsOf(Object item) {
        return item instanceof Artist ? ((Artist) item).tags : item instanceof Album ? ((Album) item).tags : ((Track) item).album.tags;
    }

    private static boolean has(List<String> tags, String tag) {
        for (String t : tags) {
            if (t.equalsIgnoreCase(tag)) {
                return true;
            }
        }
        return false;
    }

    private static String need(Map<String, String> params, String name) throws Failure {
        String value = params.get(name);
        if (value == null || value.trim().isEmpty()) {
            throw new Failure(6, "Invalid parameters - Your request is missing a required parameter");
        }
        return value;
    }

    private static String failed(int code, String message) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<lfm status=\"failed\"><error code=\"" + code + "\">" + esc(message) + "</error></lfm>";
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
