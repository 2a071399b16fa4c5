/*
 * Shows one album as a RecyclerView list: a header row with the artist, the album title, up to
 * three tag links and a play button, followed by one row per track. Tracks come in through
 * addTracks and tags through setTags, and the caller must signal the change to the RecyclerView
 * itself. setTags writes into the single header holder that onCreateViewHolder builds and caches,
 * so it only works after the header row exists. Track rows map adapter position p to tracks.get(p
 * - 1), both when binding and in every click handler. Those handlers pass the track to
 * MainActivity's player manager or open another fragment in frame_container.
 */
package lannotra.music;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.umass.lastfm.Track;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

/**
 * Provides a binding from an app-specific data set to views that are displayed
 * within a {@link RecyclerView}.
 */
public class AlbumTrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Position 0 is the album header. Track i sits at adapter position i + 1.
     */
    private ArrayList<Track> tracks = new ArrayList<>();
    /**
     * The last collection passed to setTags; it is only read inside setTags itself.
     */
    private Collection<String> tags;
    /**
     * Click handlers cast this to AppCompatActivity and MainActivity, so it must be that activity
     * and not an application context.
     */
    private Context context;

    /**
     * Null until onCreateViewHolder builds the first header row; after that it is never replaced.
     */
    private AlbumHeaderViewHolder headerViewHolder;

    /**
     * Loaded once in the constructor and read directly by both inner holder classes when they are
     * constructed.
     */
    private Typeface lightTypeface, regularTypeface, boldTypeface;

    /**
     * These are copied into the header views only once, when the header holder is first built.
     */
    private String albumName, artistName;

    /**
     * Minutes and zero-padded seconds, e.g. 125 gives "2:05".
     */
    public static String formatDuration(int seconds) {
        // Integer division truncates, so 59 gives "0:59" and 3600 gives "60:00"; hours are never
        // split out. Locale.ENGLISH keeps ASCII digits in every device locale.
        return String.format(Locale.ENGLISH, "%d:%02d", seconds / 60, seconds % 60);
    }

    public AlbumTrackAdapter(Context context, String artistName, String albumName) {
        this.context = context;
        this.albumName = albumName;
        this.artistName = artistName;

        // Each createFromAsset call reads a font file from the APK's assets, so this happens once
        // here rather than once per row.
        lightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
    }

    /**
     * Skips "[unknown]" artists. No change is signalled to the RecyclerView here.
     */
    public void addTracks(Collection<Track> tracks) {
        for (Track t : tracks) {
            // This is an exact, case-sensitive match on the artist string. Kept tracks are
            // appended after any earlier ones, in the collection's iteration order.
            if (!t.getArtist().equals("[unknown]")) {
                this.tracks.add(t);
            }
        }
    }

    /**
     * Fills at most three tag views in iteration order. Needs headerViewHolder, which exists only
     * after the header row has been created. Views are only ever made visible here, never hidden
     * again.
     */
    public void setTags(Collection<String> tags) {
        this.tags = tags;

        if (this.tags != null) {
            int i = 0;
            for (final String tag : this.tags) {
                // i counts filled views, not tags seen. Skipped tags do not use a slot, and once i
                // reaches 3 every remaining tag is skipped.
                if (tag == null || i >= headerViewHolder.tagViews.length || tag.equals("albums i own")) {
                    continue;
                }

                // A tag view that receives no tag keeps whatever visibility the layout gave it.
                headerViewHolder.tagViews[i].setVisibility(View.VISIBLE);
                headerViewHolder.tagViews[i].setText("#" + tag);

                // tag is final per iteration, so each listener opens the tag it was built for.
                headerViewHolder.tagViews[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putString("tag", tag);

                        // The tag screen reads the "tag" argument. addToBackStack lets Back return
                        // to this album.
                        Fragment fragment = new ArtistAlbumTabsFragment();
                        fragment.setArguments(bundle);

                        ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                                .replace(R.id.frame_container, fragment)
                                .addToBackStack(null)
                                .commit();
                    }
                });

                i++;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // We need to define how the items in the list look
        RecyclerView.ViewHolder viewHolder;
        // viewType 0 is a track row and 1 is the header, matching getItemViewType.
        if (viewType == 0) {
            // Track rows are inflated fresh for each new holder and then recycled by the
            // RecyclerView as usual.
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.song_album_list_item, parent, false);

            viewHolder = new AlbumTrackViewHolder(view);
        } else {
            // The header holder is cached so setTags can reach its views. Every header request
            // gets this one instance.
            if (headerViewHolder == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.album_header_item, parent, false);

                headerViewHolder = new AlbumHeaderViewHolder(view);
                // Titles are set only here, so rebinding the header never rewrites them.
                headerViewHolder.artistTitle.setText(artistName);
                headerViewHolder.albumTitle.setText(albumName);
            }

            viewHolder = headerViewHolder;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header holder is filled once at creation, so only track rows bind here.
        if (holder instanceof AlbumTrackViewHolder) {
            // Get the data model based on position
            ((AlbumTrackViewHolder) holder).trackPosition.setText(String.valueOf(position));
            ((AlbumTrackViewHolder) holder).trackTitle.setText(tracks.get(position - 1).getName());
            ((AlbumTrackViewHolder) holder).trackDuration.setText(formatDuration(tracks.get(position - 1).getDuration()));
        }
    }

    @Override
    public int getItemCount() {
        // Plus one for the header, so an empty album still has one row.
        return tracks.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header.
        return position == 0 ? 1 : 0;
    }

    /**
     * An inner class, so it can read the adapter's typefaces, context and tracks. The play
     * listener reads tracks at click time, so tracks added later are included in the queue.
     */
    public class AlbumHeaderViewHolder extends RecyclerView.ViewHolder {
        /**
         * Fixed at three slots, which is the limit setTags stops at through tagViews.length.
         */
        public TextView[] tagViews = new TextView[3];
        public TextView albumTitle, artistTitle;
        public ImageView playButton;

        public AlbumHeaderViewHolder(View itemView) {
            super(itemView);

            playButton = ((ImageView) itemView.findViewById(R.id.album_play));
            albumTitle = ((TextView) itemView.findViewById(R.id.album_title));
            artistTitle = ((TextView) itemView.findViewById(R.id.artist_title));

            tagViews[0] = ((TextView) itemView.findViewById(R.id.album_tag_title1));
            tagViews[1] = ((TextView) itemView.findViewById(R.id.album_tag_title2));
            tagViews[2] = ((TextView) itemView.findViewById(R.id.album_tag_title3));

            // The album title and tags use bold and the artist uses regular, all from the
            // adapter's shared typefaces.
            albumTitle.setTypeface(boldTypeface);
            artistTitle.setTypeface(regularTypeface);

            tagViews[0].setTypeface(boldTypeface);
            tagViews[1].setTypeface(boldTypeface);
            tagViews[2].setTypeface(boldTypeface);

            // Plays the album's whole filtered track list.
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) context).getPlayerManager().setQueue(tracks);
                }
            });
        }
    }

    /**
     * Serves as its own row click, long-click and popup-menu listener. Each handler looks up its
     * track from getAdapterPosition at event time instead of storing it, so the track always
     * matches the row's current position.
     */
    public class AlbumTrackViewHolder extends RecyclerView.ViewHolder implements PopupMenu.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener {
        public TextView trackPosition;
        public TextView trackTitle;
        public TextView trackDuration;
        public ImageView menuButton;

        public AlbumTrackViewHolder(View itemView) {
            super(itemView);

            // The whole row reacts to taps and long presses, and the menu button gets its own
            // listener below.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            trackPosition = ((TextView) itemView.findViewById(R.id.track_position));
            trackTitle = ((TextView) itemView.findViewById(R.id.track_title));
            trackDuration = ((TextView) itemView.findViewById(R.id.track_duration));
            menuButton = ((ImageView) itemView.findViewById(R.id.song_menu));

            // Every text on a track row uses the light typeface.
            trackPosition.setTypeface(lightTypeface);
            trackTitle.setTypeface(lightTypeface);
            trackDuration.setTypeface(lightTypeface);

            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new popup is built on each tap, anchored to the menu button, and its item
                    // clicks come back to this holder's onMenuItemClick.
                    PopupMenu popupMenu = new PopupMenu(context, v);
                    popupMenu.setOnMenuItemClickListener(AlbumTrackViewHolder.this);
                    popupMenu.inflate(R.menu.song_menu);
                    popupMenu.show();
                }
            });
        }

        /**
         * Subtract 1 to skip the header row; the same offset applies in every handler below.
         */
        @Override
        public void onClick(View v) {
            ((MainActivity) context).getPlayerManager().playOnly(tracks.get(getAdapterPosition()-1));
        }

        /**
         * Returning true consumes the long press, so Android does not also fire the row's plain
         * click.
         */
        @Override
        public boolean onLongClick(View view) {
            ((MainActivity) context).getPlayerManager().addToQueue(tracks.get(getAdapterPosition()-1));
            return true;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Every case acts on tracks.get(getAdapterPosition() - 1); for example, the row at
            // adapter position 3 acts on tracks.get(2).
            switch (menuItem.getItemId()) {
                case R.id.song_menu_play_next:
                    ((MainActivity) context).getPlayerManager().addNext(tracks.get(getAdapterPosition()-1));
                    break;
                case R.id.song_menu_add_to_queue:
                    ((MainActivity) context).getPlayerManager().addToQueue(tracks.get(getAdapterPosition()-1));
                    break;
                case R.id.song_menu_add_to_playlist:
                    ((MainActivity) context).new AddToPlaylistDialog(tracks.get(getAdapterPosition()-1))
                            .show(((MainActivity) context).getSupportFragmentManager(), null);
                    break;
                case R.id.song_menu_go_to_artist:
                    // Opens the artist screen for this track's artist, and Back returns here.
                    Bundle bundle = new Bundle();
                    bundle.putString("artist", tracks.get(getAdapterPosition()-1).getArtist());

                    Fragment fragment = new ArtistFragment();
                    fragment.setArguments(bundle);

                    ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frame_container, fragment)
                            .addToBackStack(null)
                            .commit();
                    break;
                case R.id.song_menu_similar:

                    // This reuses the fragment and bundle variables declared in the previous case,
                    // which stay in scope across the switch, and assigns them afresh.
                    fragment = new SimilarSongsFragment();

                    bundle = new Bundle();
                    bundle.putString("artist", tracks.get(getAdapterPosition()-1).getArtist());
                    bundle.putString("track", tracks.get(getAdapterPosition()-1).getName());
                    fragment.setArguments(bundle);

                    ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frame_container, fragment)
                            .addToBackStack(null)
                            .commit();
                    break;
                default:
                    // Unknown menu ids are reported as not handled.
                    return false;
            }
            return true;
        }
    }
}
