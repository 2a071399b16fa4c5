/*
 * Shows Last.fm albums as rows with a bold title and a cover loaded by Picasso, and opens an
 * AlbumFragment when a row is tapped. Callers append albums with addAlbums and must then notify
 * the adapter themselves. Each bind checks whether it has reached the final position and, if so,
 * calls the subclass hook onLastItemBound. The view holder is an inner class, so it reads the
 * adapter's album list, typeface and Context directly. The Context must be an AppCompatActivity
 * for click navigation to work.
 */
package lannotra.music;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.umass.lastfm.Album;
import de.umass.lastfm.ImageSize;

import java.util.ArrayList;
import java.util.Collection;

abstract public class AlbumAdapter extends RecyclerView.Adapter {

    private Context context;
    private Typeface typeface;
    private ArrayList<Album> albums;
    /**
     * One light grey drawable is shared by every row and shown while a cover loads and when a load
     * fails.
     */
    private ColorDrawable placeholder;

    AlbumAdapter(Context context) {
        this.albums = new ArrayList<>();
        this.placeholder = new ColorDrawable(Color.parseColor("#E0E0E0"));
        this.context = context;
        this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
    }

    /**
     * Appends in order and keeps duplicates, but does not notify RecyclerView, so the caller must
     * call notifyDataSetChanged afterwards.
     */
    public void addAlbums(Collection<Album> albums) {
        for (Album album : albums) {
            this.albums.add(album);
        }
    }

    // Called once the last item of the list has been bound.
    abstract protected void onLastItemBound();

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_list_item, parent, false);
        return new AlbumViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast works only because onCreateViewHolder always returns an AlbumViewHolder.
        onBindViewHolder((AlbumViewHolder) holder, position);
    }

    public void onBindViewHolder(AlbumViewHolder holder, int position) {
        holder.titleView.setText(albums.get(position).getName());

        // Loads the extra large cover and scales it to fill the ImageView; the album_adapter tag
        // lets a hosting fragment cancel these loads together.
        Picasso.with(context)
                .load(albums.get(position).getImageURL(ImageSize.EXTRALARGE))
                .placeholder(placeholder)
                .error(placeholder)
                .fit()
                .centerCrop()
                .tag("album_adapter")
                .into(holder.coverView);

        // Runs on every bind of the final position, not only the first: with 10 albums, rebinding
        // position 9 after scrolling back calls the hook again.
        if (position == getItemCount() - 1) {
            onLastItemBound();
        }
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    public class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView titleView;
        public ImageView coverView;

        public AlbumViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            titleView = (TextView) view.findViewById(R.id.album_title);
            coverView = (ImageView) view.findViewById(R.id.album_cover_art);
            titleView.setTypeface(typeface);
        }

        @Override
        public void onClick(View view) {
            // Reads the album at the holder's current adapter position and passes its artist, name
            // and cover URL to the new fragment; the back stack entry lets Back return to this
            // list.
            Bundle args = new Bundle();
            args.putString("artist", albums.get(getAdapterPosition()).getArtist());
            args.putString("album", albums.get(getAdapterPosition()).getName());
            args.putString("album_cover_url", albums.get(getAdapterPosition()).getImageURL(ImageSize.EXTRALARGE));
            AlbumFragment fragment = new AlbumFragment();
            fragment.setArguments(args);
            ((AppCompatActivity) context).getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame_container, fragment)
                    .addToBackStack(null)
                    .commit();
        }

    }
}
