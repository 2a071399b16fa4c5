/*
 * Lists the tracks of one saved playlist with artist, title, duration and a cover, and lets the
 * user play, queue, delete or explore each track. The constructor copies the playlist's tracks
 * into a local list that backs the rows. Because of that copy, the delete action must change both
 * the playlist and that list before saving. Every action goes through the MainActivity held as the
 * Context, which supplies the playlists, the player manager and playlist saving, so the Context
 * must be a MainActivity.
 */
package lannotra.music;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.umass.lastfm.ImageSize;
import de.umass.lastfm.Track;

import java.util.ArrayList;
import java.util.Locale;

public class SongAdapter extends RecyclerView.Adapter {

    private Context context;
    private Playlist playlist;
    private Typeface lightTypeface;
    private Typeface boldTypeface;
    /**
     * Cover edge in pixels: 80dp is converted once, so each bind resizes the image to the same
     * square.
     */
    private int coverSize;
    private ArrayList<Track> tracks;
    private ColorDrawable placeholder;

    /**
     * playlistIndex must be a valid index into MainActivity's playlist list. The tracks are copied
     * into a separate list here, so tracks added to the playlist later do not appear in this
     * adapter.
     */
    public SongAdapter(Context context, int playlistIndex) {
        this.tracks = new ArrayList();
        this.placeholder = new ColorDrawable(Color.parseColor("#E0E0E0"));
        this.context = context;
        this.coverSize = LayoutUtils.dpToPx(this.context, 80);
        this.lightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        this.boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
        playlist = ((MainActivity) context).getPlaylists().get(playlistIndex);
        for (int i = 0; i < playlist.getTrackCount(); i++) {
            tracks.add(playlist.getTrack(i));
        }
    }

    /**
     * Treats the value as seconds and prints minutes:seconds with two-digit seconds: 125 gives 2
     * and 5, shown as 2:05. 3600 gives 60:00, because hours are not split out.
     */
    public static String formatDuration(int duration) {
        return String.format(Locale.ENGLISH, "%d:%02d", duration / 60, duration % 60);
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.song_list_item, parent, false);
        return new SongViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((SongViewHolder) holder, position);
    }

    public void onBindViewHolder(SongViewHolder holder, int position) {
        holder.artistView.setText(tracks.get(position).getArtist());
        holder.titleView.setText(tracks.get(position).getName());
        // A duration of 0 is shown blank. The text is set in both branches so a recycled holder
        // never keeps the previous row's duration.
        if (tracks.get(position).getDuration() != 0) {
            holder.durationView.setText(formatDuration(tracks.get(position).getDuration()));
        } else {
            holder.durationView.setText("");
        }

        // Only an error drawable is set, and the image is resized to the fixed square rather than
        // fitted to the view.
        Picasso.with(context)
                .load(tracks.get(position).getImageURL(ImageSize.LARGE))
                .error(placeholder)
                .resize(coverSize, coverSize)
                .tag("song_adapter")
                .into(holder.coverArt);

    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    public class SongViewHolder extends RecyclerView.ViewHolder implements PopupMenu.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener {

        public ImageView coverArt;
        public TextView artistView;
        public TextView titleView;
        public TextView durationView;
        public ImageView menuButton;

        public SongViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            coverArt = (ImageView) view.findViewById(R.id.cover_art);
            artistView = (TextView) view.findViewById(R.id.artist_title);
            titleView = (TextView) view.findViewById(R.id.track_title);
            durationView = (TextView) view.findViewById(R.id.track_duration);
            menuButton = (ImageView) view.findViewById(R.id.song_menu);
            artistView.setTypeface(boldTypeface);
            titleView.setTypeface(lightTypeface);
            durationView.setTypeface(lightTypeface);
            // The overflow icon opens a popup built from playlist_song_menu and sends the chosen
            // item to this holder's onMenuItemClick.
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popup = new PopupMenu(context, view);
                    popup.setOnMenuItemClickListener(SongViewHolder.this);
                    popup.inflate(R.menu.playlist_song_menu);
                    popup.show();
                }
            });
        }

        /**
         * A tap passes this row's track to the player manager's playOnly.
         */
        @Override
        public void onClick(View view) {
            ((MainActivity) context).getPlayerManager().playOnly(tracks.get(getAdapterPosition()));
        }

        /**
         * Returning true consumes the long press, so the row's tap listener does not also fire and
         * the track is only queued.
         */
        @Override
        public boolean onLongClick(View view) {
            ((MainActivity) context).getPlayerManager().addToQueue(tracks.get(getAdapterPosition()));
            return true;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.playlist_song_menu_play_next:
                    ((MainActivity) context).getPlayerManager().addNext(tracks.get(getAdapterPosition()));
                    return true;
                case R.id.playlist_song_menu_add_to_queue:
                    ((MainActivity) context).getPlayerManager().addToQueue(tracks.get(getAdapterPosition()));
                    return true;
                // Both removals read getAdapterPosition before notifyDataSetChanged, which makes
                // RecyclerView treat positions as unknown until the next layout. This way the
                // playlist and the local list drop the same index and stay aligned, and the
                // playlists are saved afterwards.
                case R.id.playlist_song_menu_delete:
                    playlist.removeTrack(getAdapterPosition());
                    tracks.remove(getAdapterPosition());
                    SongAdapter.this.notifyDataSetChanged();
                    ((MainActivity) context).savePlaylists();
                    return true;
                // Opens the artist's page in the main frame with a back stack entry, so Back
                // returns to the playlist.
                case R.id.playlist_song_menu_go_to_artist:
                    Bundle args = new Bundle();
                    args.putString("artist", tracks.get(getAdapterPosition()).getArtist());
                    ArtistFragment fragment = new ArtistFragment();
                    fragment.setArguments(args);
                    ((AppCompatActivity) context).getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.frame_container, fragment)
                            .addToBackStack(null)
                            .commit();
                    return true;
                // Passes both the artist and the track name to the similar songs fragment.
                case R.id.playlist_song_menu_similar:
                    Bundle args2 = new Bundle();
                    args2.putString("artist", tracks.get(getAdapterPosition()).getArtist());
                    args2.putString("track", tracks.get(getAdapterPosition()).getName());
                    SimilarSongsFragment fragment2 = new SimilarSongsFragment();
                    fragment2.setArguments(args2);
                    ((AppCompatActivity) context).getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.frame_container, fragment2)
                            .addToBackStack(null)
                            .commit();
                    return true;
                // Unknown items return false, so other menu handlers may process them.
                default:
                    return false;
            }
        }

    }
}
