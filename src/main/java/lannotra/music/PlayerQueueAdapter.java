/*
 * Backs the RecyclerView that lists the player's queue. addTracks appends tracks, skipping any
 * whose artist is "[unknown]". Each row is inflated, then bound with artist, name and duration,
 * and highlighted when its position equals playingIndex. Row taps and popup-menu choices take the
 * track at the holder's current adapter position and pass it to the MainActivity's player manager,
 * to a playlist dialog, or to a fragment swap in frame_container. addTracks, clear and
 * setPlayingIndex send no change notifications, so the caller must notify the RecyclerView before
 * rows redraw.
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

public class PlayerQueueAdapter extends RecyclerView.Adapter {
    private ArrayList<Track> songs = new ArrayList<>();
    private Context context;
    /**
     * -1 matches no row, because positions start at 0, so nothing is highlighted until
     * setPlayingIndex is called.
     */
    private int playingIndex = -1;

    /**
     * Resolved once in the constructor so that binding a row does no resource lookups.
     */
    private int normalDurationColor, playingColor, primaryTextColor;

    private Typeface lightTypeface, boldTypeface;

    /**
     * Minutes are unpadded and seconds are zero-padded, with no hour field: 125 gives "2:05" and
     * 3725 gives "62:05".
     */
    public static String formatDuration(int seconds) {
        return String.format(Locale.ENGLISH, "%d:%02d", seconds / 60, seconds % 60);
    }

    public PlayerQueueAdapter(Context context) {
        this.context = context;

        normalDurationColor = this.context.getResources().getColor(R.color.grey);
        playingColor = this.context.getResources().getColor(R.color.white);
        primaryTextColor = this.context.getResources().getColor(R.color.primary_text_color);

        // Loaded once per adapter; every holder reads these fields because PlayerQueueViewHolder
        // is an inner class.
        lightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
    }

    /**
     * Only stores the index; the caller must refresh the affected rows for the highlight to move.
     */
    public void setPlayingIndex(int index) {
        this.playingIndex = index;
    }

    public void addTracks(Collection<Track> tracks) {
        for (Track t : tracks) {
            if (!t.getArtist().equals("[unknown]")) {
                songs.add(t);
            }
        }
    }

    /**
     * playingIndex is left unchanged, so it still points at whatever track later lands at that
     * position.
     */
    public void clear() {
        songs.clear();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public PlayerQueueViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // We need to define how the items in the list look
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because the RecyclerView attaches the row itself; parent is passed
        // only so the layout params resolve.
        View view = inflater.inflate(R.layout.song_player_list_item, parent, false);

        return new PlayerQueueViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((PlayerQueueViewHolder) holder, position);
    }

    /**
     * Every branch sets text and colours because holders are recycled, and a row must not keep the
     * previous track's values or highlight.
     */
    public void bindViewHolder(PlayerQueueViewHolder holder, int position) {
        holder.artistTitle.setText(songs.get(position).getArtist());
        holder.trackTitle.setText(songs.get(position).getName());

        // A duration of 0 is shown as an empty label rather than "0:00".
        if (songs.get(position).getDuration() != 0) {
            holder.trackDuration.setText(formatDuration(songs.get(position).getDuration()));
        } else {
            holder.trackDuration.setText("");
        }

        if (position == playingIndex) {
            holder.itemView.setBackgroundResource(R.color.header_background);
            holder.artistTitle.setTextColor(playingColor);
            holder.trackTitle.setTextColor(playingColor);
            holder.trackDuration.setTextColor(playingColor);
        } else {
            // Resource 0 clears the header background a reused row may still carry from being the
            // playing row.
            holder.itemView.setBackgroundResource(0);
            holder.artistTitle.setTextColor(primaryTextColor);
            holder.trackTitle.setTextColor(primaryTextColor);
            holder.trackDuration.setTextColor(normalDurationColor);
        }
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    /**
     * Non-static so it can read the adapter's songs, context and typefaces.
     */
    public class PlayerQueueViewHolder extends RecyclerView.ViewHolder implements PopupMenu.OnMenuItemClickListener, View.OnClickListener {
        public TextView artistTitle;
        public TextView trackTitle;
        public TextView trackDuration;
        public ImageView menuButton;

        public PlayerQueueViewHolder(View itemView) {
            super(itemView);

            // A tap anywhere on the row reaches onClick below; the menu icon has its own listener.
            itemView.setOnClickListener(this);

            artistTitle = ((TextView) itemView.findViewById(R.id.artist_title));
            trackTitle = ((TextView) itemView.findViewById(R.id.track_title));
            trackDuration = ((TextView) itemView.findViewById(R.id.track_duration));
            menuButton = ((ImageView) itemView.findViewById(R.id.song_menu));

            // Fonts are set once here because they don't vary per track; bindViewHolder only
            // changes text and colour.
            artistTitle.setTypeface(boldTypeface);
            trackTitle.setTypeface(lightTypeface);
            trackDuration.setTypeface(lightTypeface);

            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is anchored to the tapped icon, and this holder receives the item
                    // clicks.
                    PopupMenu popupMenu = new PopupMenu(context, v);
                    popupMenu.setOnMenuItemClickListener(PlayerQueueViewHolder.this);
                    popupMenu.inflate(R.menu.player_song_menu);
                    popupMenu.show();
                }
            });
        }

        @Override
        public void onClick(View v) {
            ((MainActivity) context).getPlayerManager().selectTrack(songs.get(getAdapterPosition()));
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Returns true for the handled ids and false for any other id, so unknown items stay
            // unconsumed.
            switch (menuItem.getItemId()) {
                case R.id.player_song_menu_play_next:
                    ((MainActivity) context).getPlayerManager().addNext(songs.get(getAdapterPosition()));
                    break;
                case R.id.player_song_menu_remove_from_queue:
                    ((MainActivity) context).getPlayerManager().removeFromQueue(songs.get(getAdapterPosition()));
                    break;
                case R.id.player_song_menu_add_to_playlist:
                    ((MainActivity) context).new AddToPlaylistDialog(songs.get(getAdapterPosition()))
                            .show(((MainActivity) context).getSupportFragmentManager(), null);
                    break;
                // The artist name goes under key "artist". The frame_container content is replaced
                // and the transaction is pushed on the back stack so Back returns to the previous
                // screen, then the player view collapses so the new fragment is visible.
                case R.id.player_song_menu_go_to_artist:
                    Bundle bundle = new Bundle();
                    bundle.putString("artist", songs.get(getAdapterPosition()).getArtist());

                    Fragment fragment = new ArtistFragment();
                    fragment.setArguments(bundle);

                    ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frame_container, fragment)
                            .addToBackStack(null)
                            .commit();

                    ((MainActivity) context).getPlayerManager().collapse();
                    break;
                // Same navigation as the artist case, but it passes both "artist" and "track" so
                // similar songs are found for this exact track.
                case R.id.player_song_menu_similar:

                    fragment = new SimilarSongsFragment();

                    bundle = new Bundle();
                    bundle.putString("artist", songs.get(getAdapterPosition()).getArtist());
                    bundle.putString("track", songs.get(getAdapterPosition()).getName());
                    fragment.setArguments(bundle);

                    ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frame_container, fragment)
                            .addToBackStack(null)
                            .commit();

                    ((MainActivity) context).getPlayerManager().collapse();
                    break;
                default:
                    return false;
            }
            return true;
        }
    }
}
