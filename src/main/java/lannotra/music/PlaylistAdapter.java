/*
 * Shows the host activity's playlists as grid tiles, followed by one extra tile for creating a
 * playlist. Each playlist tile shows its name and up to four distinct track cover images. Tapping
 * the covers opens PlaylistFragment for that position, and the overflow menu plays, shuffles,
 * renames or deletes the playlist. The list comes from MainActivity.getPlaylists(), and after a
 * delete or a non-empty rename the adapter calls savePlaylists on the activity and
 * notifyDataSetChanged. The context must be a MainActivity, because it is cast to one for the
 * playlists, the player and the fragment manager.
 */
package lannotra.music;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.umass.lastfm.ImageSize;
import de.umass.lastfm.Track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Loaded once from assets and applied to every playlist title in PlaylistViewHolder.
     */
    private Typeface typeface;
    private ArrayList<Playlist> playlists;

    /**
     * The context must be a MainActivity, or the cast when reading the playlists throws
     * ClassCastException.
     */
    PlaylistAdapter(Context context) {
        this.context = context;
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
        playlists = ((MainActivity)context).getPlaylists();
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {

        RecyclerView.ViewHolder viewHolder = null;

        if (type == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.playlist_list_item, parent, false);
            viewHolder = new PlaylistViewHolder(view);

        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.playlist_add_list_item, parent, false);
            viewHolder = new AddPlaylistViewHolder(view);

        }
        return viewHolder;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Only playlist tiles are bound, because the add tile's content comes entirely from its
        // layout.
        if (holder instanceof PlaylistViewHolder) {
            ((PlaylistViewHolder) holder).titleView.setText(playlists.get(position).getName());

            // A recycled holder may still show covers from a previously bound playlist, so all
            // four slots are cleared first. Slots with no distinct URL left for them then stay
            // empty.
            for (int i = 0; i < 4; i++) {
                ((PlaylistViewHolder)holder).coverArts[i].setImageDrawable(null);
            }

            // The set drops repeated URLs, so tracks sharing an image take one slot. For example,
            // tracks with URLs A, A, B, C, B, D give {A, B, C, D}, and the loop stops after the
            // sixth track. A HashSet does not keep insertion order, so which slot each cover lands
            // in is not fixed.
            HashSet<String> imageUrls = new HashSet<>();

            for (int i = 0; i < playlists.get(position).getTrackCount(); i++) {
                imageUrls.add(playlists.get(position).getTrack(i).getImageURL(ImageSize.LARGE));

                // Stopping at four distinct URLs also keeps the index below within the four
                // ImageViews.
                if (imageUrls.size() == 4) {
                    break;
                }
            }

            int index = 0;
            for (String url : imageUrls) {
                Picasso.with(context).load(url).into(((PlaylistViewHolder)holder).coverArts[index]);
                index++;
            }
        }
    }

    @Override
    public int getItemCount() {
        // One more than the playlist count for the trailing add tile, so with zero playlists only
        // the add tile is shown.
        return playlists.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The position equal to the playlist count is the slot after the last playlist, which is
        // where the add tile sits.
        if (position == playlists.size()) {
            return 1; // last item
        }

        else {
            return 0;
        } // normal item

    }

    /**
     * getAdapterPosition is read when each event fires rather than at bind time, so the index
     * matches the list after earlier deletions.
     */
    public class PlaylistViewHolder
            extends RecyclerView.ViewHolder
            implements PopupMenu.OnMenuItemClickListener, View.OnClickListener {

        public TableLayout coverGrid;
        public ImageView[] coverArts;
        public TextView titleView;
        public ImageView menuButton;

        public PlaylistViewHolder(View itemView) {
            super(itemView);
            coverGrid = (TableLayout) itemView.findViewById(R.id.artist_cover_grid);

            // Only the cover grid opens the playlist, and the menu button gets its own listener
            // below.
            coverGrid.setOnClickListener(this);

            titleView = (TextView) itemView.findViewById(R.id.playlist_title);
            titleView.setTypeface(typeface);

            // The order of these ids fixes the slot order that onBindViewHolder fills.
            coverArts = new ImageView[4];
            coverArts[0] = (ImageView) itemView.findViewById(R.id.artist_cover_art_1);
            coverArts[1] = (ImageView) itemView.findViewById(R.id.artist_cover_art_2);
            coverArts[2] = (ImageView) itemView.findViewById(R.id.artist_cover_art_3);
            coverArts[3] = (ImageView) itemView.findViewById(R.id.artist_cover_art_4);

            menuButton = (ImageView) itemView.findViewById(R.id.playlist_menu);
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is anchored to the tapped menu button, and this holder receives
                    // the chosen item through onMenuItemClick.
                    PopupMenu popupMenu = new PopupMenu(context, v);
                    popupMenu.setOnMenuItemClickListener(PlaylistViewHolder.this);
                    popupMenu.inflate(R.menu.playlist_menu);
                    popupMenu.show();
                }
            });
        }

        /**
         * The adapter position is passed as "playlist_index" for PlaylistFragment to read. The
         * transaction is added to the back stack, so Back returns to this list.
         */
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putInt("playlist_index", getAdapterPosition());
            Fragment fragment = new PlaylistFragment();
            fragment.setArguments(bundle);

            ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_container, fragment)
                    .addToBackStack(null).commit();

        }

        public boolean onMenuItemClick(MenuItem item) {

            boolean menuClicked = false;

            // Returns true only for the four handled ids, so any other item is reported as
            // unhandled.
            switch (item.getItemId()) {
                // The playlist's own track list is handed to the player queue.
                case R.id.playlist_menu_play:
                    ((MainActivity)context).getPlayerManager().setQueue(playlists.get(getAdapterPosition()).getTracks());
                    menuClicked = true;
                    break;

                case R.id.playlist_menu_shuffle:
                    // A shuffled copy is played, so the saved playlist keeps its order.
                    ArrayList<Track> shuffled = new ArrayList<>(playlists.get(getAdapterPosition()).getTracks());
                    Collections.shuffle(shuffled);
                    ((MainActivity)context).getPlayerManager().setQueue(shuffled);
                    menuClicked = true;
                    break;

                case R.id.playlist_menu_rename:
                    // The dialog keeps the Playlist object itself, so the rename applies to that
                    // object even if positions shift while the dialog is open.
                    RenamePlaylistDialog dialog = new RenamePlaylistDialog(playlists.get(getAdapterPosition()));

                    dialog.show(((MainActivity)context).getSupportFragmentManager(), null);
                    menuClicked = true;
                    break;

                case R.id.playlist_menu_delete:

                    new AlertDialog.Builder(context)
                            .setTitle(R.string.playlist_menu_remove)
                            .setMessage(R.string.playlist_delete_message)
                            .setPositiveButton(R.string.playlist_delete_yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The position is read when the user confirms, not when the menu was
                            // opened. notifyDataSetChanged then redraws every tile, including the
                            // add tile, which moves up by one.
                            playlists.remove(getAdapterPosition());
                            notifyDataSetChanged();
                            ((MainActivity)context).savePlaylists();

                        }
                    }).setNegativeButton(R.string.playlist_delete_no, new DialogInterface.OnClickListener() {

                        // Does nothing, and the builder dismisses the dialog.
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }).show();
                    menuClicked = true;
                    break;

            }
            return menuClicked;
        }
    }

    /**
     * The whole item is clickable, and a tap shows MainActivity's NewPlaylistDialog with a null
     * argument.
     */
    public class AddPlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView addButton;

        public AddPlaylistViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
            addButton = (ImageView) itemView.findViewById(R.id.add_new_playlist_button);
        }

        @Override
        public void onClick(View v) {
            ((MainActivity)context).new NewPlaylistDialog(null).show(((MainActivity)context).getSupportFragmentManager(), null);
        }
    }

    public class RenamePlaylistDialog extends DialogFragment {

        EditText nameInput;
        Playlist playlist;

        /**
         * Initialize dialog content
         */
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Dialog construction is delegated to buildDialog.
            return buildDialog(savedInstanceState);
        }

        RenamePlaylistDialog(Playlist playlist) {
            this.playlist = playlist;
        }

        public AppCompatDialog buildDialog(Bundle savedInstanceState) {
            // Create Edit Text which will contain dialog input
            nameInput = new EditText(getActivity());
            // Single-line plain text input for the new name.
            nameInput.setInputType(InputType.TYPE_CLASS_TEXT);

            // Create Dialog
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(getActivity());

            // Set Title of the Dialog
            builder.setTitle(R.string.playlist_menu_rename)
                    .setMessage(R.string.playlist_enter_name)

                    // Add Ok button listener
                    .setPositiveButton(R.string.playlist_ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Don't rename the Playlist if the input is empty
                            if (!nameInput.getText().toString().isEmpty()) {
                                playlist.setName(nameInput.getText().toString());

                                ((MainActivity)context).savePlaylists();
                            }

                            // Runs whether or not the name changed, redrawing every tile so a new
                            // title appears.
                            notifyDataSetChanged();
                        }
                    })
                    // Add Cancel button listener
                    .setNegativeButton(R.string.playlist_cancel, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Don't care
                        }
                    });

            // The EditText becomes the dialog's content view, shown under the message.
            builder.setView(nameInput);

            // Create Dialog
            return builder.create();
        }
    }
}
