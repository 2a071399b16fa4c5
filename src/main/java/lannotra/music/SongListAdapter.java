/*
 * Abstract RecyclerView adapter for browsable song lists. addTracks appends tracks except those
 * whose artist is "[unknown]". Rows show artist, name, duration and a cover loaded through
 * Picasso, and binding the last row calls onReachedEnd so a subclass can fetch more and append it
 * with addTracks. A tap plays only that track, a long press adds it to the queue, and the popup
 * menu passes the track at the holder's current position to the MainActivity's player manager, to
 * a playlist dialog, or to fragment navigation. Like addTracks, nothing here notifies the
 * RecyclerView; the caller does.
 */
package lannotra.music;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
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

import com.squareup.picasso.Picasso;

import de.umass.lastfm.ImageSize;
import de.umass.lastfm.Track;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

public abstract class SongListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Track> songs = new ArrayList<>();
    private Context context;
    private int coverSize;

    /**
     * Solid-colour drawable shown when a cover fails to load.
     */
    private ColorDrawable placeholderDrawable = new ColorDrawable(Color.parseColor("#E0E0E0"));

    private Typeface lightTypeface, boldTypeface;

    /**
     * 125 seconds gives "2:05"; there is no hour field, so 3725 gives "62:05".
     */
    public static String formatDuration(int seconds) {
        return String.format(Locale.ENGLISH, "%d:%02d", seconds / 60, seconds % 60);
    }

    public SongListAdapter(Context context) {
        this.context = context;

        // 80dp converted to pixels; covers are decoded at this square size instead of full
        // resolution.
        coverSize = LayoutUtils.dpToPx(this.context, 80);

        lightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
    }

    public void addTracks(Collection<Track> tracks) {
        for (Track t : tracks) {
            // Tracks with artist "[unknown]" are skipped, so item positions count only the kept
            // tracks.
            if (!t.getArtist().equals("[unknown]")) {
                songs.add(t);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // We need to define how the items in the list look
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = inflater.inflate(R.layout.song_list_item, parent, false);

        return new SongViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((SongViewHolder) holder).artistTitle.setText(songs.get(position).getArtist());
        ((SongViewHolder) holder).trackTitle.setText(songs.get(position).getName());

        // A duration of 0 is shown as an empty label; the else branch also clears leftover text on
        // a recycled row.
        if (songs.get(position).getDuration() != 0) {
            ((SongViewHolder) holder).trackDuration.setText(formatDuration(songs.get(position).getDuration()));
        } else {
            ((SongViewHolder) holder).trackDuration.setText("");
        }

        // Picasso fetches the LARGE image URL and resizes it to coverSize square. The
        // "song_adapter" tag groups these requests so they can be paused or cancelled together,
        // and loading into a recycled ImageView replaces the request it had before.
        Picasso.with(context)
                .load(songs.get(position).getImageURL(ImageSize.LARGE))
                .error(placeholderDrawable)
                .resize(coverSize, coverSize)
                .tag("song_adapter")
                .into(((SongViewHolder) holder).coverArt);

        // Fires on every bind of the final row, including rebinding after scrolling back, not only
        // once per list.
        if (position == getItemCount() - 1) {
            onReachedEnd();
        }
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    /**
     * Called from onBindViewHolder, so the subclass runs during layout.
     */
    protected abstract void onReachedEnd();

    public class SongViewHolder extends RecyclerView.ViewHolder implements PopupMenu.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener {
        public ImageView coverArt;
        public TextView artistTitle;
        public TextView trackTitle;
        public TextView trackDuration;
        public ImageView menuButton;

        public SongViewHolder(View itemView) {
            super(itemView);

            // Both taps and long presses on the row come back to this holder.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            coverArt = ((ImageView) itemView.findViewById(R.id.cover_art));
            artistTitle = ((TextView) itemView.findViewById(R.id.artist_title));
            trackTitle = ((TextView) itemView.findViewById(R.id.track_title));
            trackDuration = ((TextView) itemView.findViewById(R.id.track_duration));
            menuButton = ((ImageView) itemView.findViewById(R.id.song_menu));

            artistTitle.setTypeface(boldTypeface);
            trackTitle.setTypeface(lightTypeface);
            trackDuration.setTypeface(lightTypeface);

            // The popup inflates song_menu and is anchored to the tapped icon.
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popupMenu = new PopupMenu(context, v);
                    popupMenu.setOnMenuItemClickListener(SongViewHolder.this);
                    popupMenu.inflate(R.menu.song_menu);
                    popupMenu.show();
                }
            });
        }

        @Override
        public void onClick(View v) {
            ((MainActivity) context).getPlayerManager().playOnly(songs.get(getAdapterPosition()));
        }

        @Override
        public boolean onLongClick(View view) {
            ((MainActivity) context).getPlayerManager().addToQueue(songs.get(getAdapterPosition()));
            // Returning true consumes the long press so no ordinary click follows it.
            return true;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.song_menu_play_next:
                    ((MainActivity) context).getPlayerManager().addNext(songs.get(getAdapterPosition()));
                    break;
                case R.id.song_menu_add_to_queue:
                    ((MainActivity) context).getPlayerManager().addToQueue(songs.get(getAdapterPosition()));
                    break;
                case R.id.song_menu_add_to_playlist:
                    ((MainActivity) context).new AddToPlaylistDialog(songs.get(getAdapterPosition()))
                            .show(((MainActivity) context).getSupportFragmentManager(), null);
                    break;
                // Unlike the player queue, navigation here leaves the player view as it is; the
                // new fragment goes on the back stack so Back returns to the list.
                case R.id.song_menu_go_to_artist:
                    Bundle bundle = new Bundle();
                    bundle.putString("artist", songs.get(getAdapterPosition()).getArtist());

                    Fragment fragment = new ArtistFragment();
                    fragment.setArguments(bundle);

                    ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frame_container, fragment)
                            .addToBackStack(null)
                            .commit();
                    break;
                // Passes both "artist" and "track" so SimilarSongsFragment can look up songs like
                // this one.
                case R.id.song_menu_similar:

                    fragment = new SimilarSongsFragment();

                    bundle = new Bundle();
                    bundle.putString("artist", songs.get(getAdapterPosition()).getArtist());
                    bundle.putString("track", songs.get(getAdapterPosition()).getName());
                    fragment.setArguments(bundle);

                    ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frame_container, fragment)
                            .addToBackStack(null)
                            .commit();
                    break;
                default:
                    return false;
            }
            return true;
        }
    }
}
