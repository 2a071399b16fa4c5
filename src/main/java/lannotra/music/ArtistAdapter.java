/*
 * Abstract RecyclerView adapter for a list of last.fm artists. addArtists appends entries, and
 * each bound row shows the name in bold Roboto and the EXTRALARGE image through Picasso. Tapping a
 * row opens an ArtistFragment for that artist. Subclasses supply onListEnd, which runs whenever
 * the last row is bound.
 */
package lannotra.music;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.umass.lastfm.Artist;
import de.umass.lastfm.ImageSize;

import java.util.ArrayList;
import java.util.Collection;

public abstract class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.ArtistViewHolder> {

    private ArrayList<Artist> artists = new ArrayList<>();
    /**
     * One grey drawable is shared by every row as both placeholder and error image.
     */
    private ColorDrawable placeholderDrawable = new ColorDrawable(Color.parseColor("#E0E0E0"));
    private Context context;
    private Typeface typeface;

    ArtistAdapter(Context context) {
        this.context = context;
        this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
    }

    /**
     * Only appends; no notify call is made here, so new rows appear once the caller notifies the
     * adapter.
     */
    public void addArtists(Collection<Artist> artists) {
        // Skip entries named "[unknown]"
        for (Artist artist : artists) {
            if (!artist.getName().equals("[unknown]")) {
                this.artists.add(artist);
            }
        }
    }

    @Override
    public ArtistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.artist_list_item, parent, false);
        return new ArtistViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ArtistViewHolder holder, final int position) {
        holder.titleView.setText(artists.get(position).getName());
        // fit and centerCrop scale the image to the cover view's size, and the tag groups these
        // requests so Picasso can pause or cancel them together.
        Picasso.with(context)
                .load(artists.get(position).getImageURL(ImageSize.EXTRALARGE))
                .placeholder(placeholderDrawable)
                .error(placeholderDrawable)
                .fit()
                .centerCrop()
                .tag("artist_adapter")
                .into(holder.coverView);

        // Let subclasses react when the last item is shown
        if(position == getItemCount() - 1){
            // Runs each time the last position is bound, including when it scrolls back into view,
            // so it can fire more than once.
            onListEnd();
        }
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }

    protected abstract void onListEnd();

    public class ArtistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView titleView;
        public ImageView coverView;

        public ArtistViewHolder(final View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            titleView = (TextView) itemView.findViewById(R.id.artist_title);
            coverView = (ImageView) itemView.findViewById(R.id.artist_cover_art);

            // The typeface is created once in the adapter's constructor and shared by all holders.
            titleView.setTypeface(typeface);
        }

        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            // Reads the artist at the holder's current adapter position, so changes to the list
            // since binding don't select the wrong artist.
            bundle.putString("artist", artists.get(getAdapterPosition()).getName());

            Fragment fragment = new ArtistFragment();
            // The context must be an AppCompatActivity. The new fragment replaces frame_container
            // and is added to the back stack, so Back returns to this list.
            fragment.setArguments(bundle);

            ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_container, fragment).addToBackStack(null).commit();
        }
    }
}
