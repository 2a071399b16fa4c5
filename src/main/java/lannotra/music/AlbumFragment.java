/*
 * Shows one album's tracks beneath its cover art. onCreateView reads the artist, album and cover
 * URL from the arguments, restyles the activity's shared action bar and toolbar, and builds a
 * track grid. It then asks LastFmClient for the album; the callback fills the adapter and chooses
 * whether the list, the unavailable notice or the connection error is shown. Scrolling drives the
 * toolbar sync and a parallax offset on the cover. onConfigurationChanged resets that offset, the
 * scroll position, the column count and the orientation-dependent padding and margins, and
 * onDestroyView clears the stored callback so a later response is ignored.
 */
package lannotra.music;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import de.umass.lastfm.Album;
import de.umass.lastfm.ImageHolder;
import de.umass.lastfm.ImageSize;
import de.umass.lastfm.Track;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.lang.reflect.Field;
import java.util.Map;

public class AlbumFragment extends Fragment {

    private RecyclerView recyclerView;
    private ImageView albumCoverArt;

    private AlbumTrackAdapter trackAdapter;
    private GridLayoutManager layoutManager;

    private String albumCoverUrl;
    private String artistName;
    private String albumName;

    private View toolbarContainer;
    private View toolbar;

    private CircularProgressBar progressBar;
    private LinearLayout connectionErrorContainer;
    private Button connectionErrorButton;
    private LinearLayout unavailableContainer;
    private View backgroundContainer;

    /**
     * The callback compares itself against this field. onDestroyView nulls it, and the retry
     * button reuses it unchanged, so a retried fetch still passes the check.
     */
    private LastFmClient.ResultCallback albumCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();

        // Without arguments the three strings stay null and are still passed to the action bar,
        // Picasso and the fetch.
        if (args != null) {
            artistName = args.getString("artist");
            albumName = args.getString("album");
            albumCoverUrl = args.getString("album_cover_url");
        }

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(albumName);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(artistName);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setLogo(null);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        View view = inflater.inflate(R.layout.album_fragment, container, false);

        toolbarContainer = getActivity().findViewById(R.id.toolbar_container);
        // Cancels any running toolbar animation and slides the toolbar fully back into view, since
        // scrolling on another screen can leave it translated away.
        toolbarContainer.clearAnimation();
        toolbarContainer.animate().translationY(0).start();

        final SlidingTabLayout tabLayout = (SlidingTabLayout) getActivity().findViewById(R.id.sliding_tabs);
        // The sliding tabs belong to the activity and are shared between screens; this screen
        // hides them, and ArtistFragment makes them visible again.
        tabLayout.setVisibility(View.GONE);

        albumCoverArt = (ImageView) view.findViewById(R.id.album_cover_art);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);

        progressBar = (CircularProgressBar) view.findViewById(R.id.progress_bar);
        connectionErrorContainer = (LinearLayout) view.findViewById(R.id.connection_error_container);
        connectionErrorButton = (Button) view.findViewById(R.id.connection_error_button);
        unavailableContainer = (LinearLayout) view.findViewById(R.id.unavailable_container);

        backgroundContainer = view.findViewById(R.id.background_container);

        albumCallback = new LastFmClient.ResultCallback() {
            @Override
            public void onLoaded(Object result, int errorCode) {
                // Only the current view's callback is handled; one left from a destroyed view is
                // dropped.
                if (this != albumCallback) {
                    return;
                }
                if (result != null) {
                    // A non-null album with no tracks counts as unavailable rather than as a
                    // connection error.
                    if (((Album) result).getTracks().size() > 0) {
                        // Give every track the album's cover image
                        for (Track track : ((Album) result).getTracks()) {
                            // Each track's LARGE image URL becomes the album's LARGE URL, written
                            // through reflection in setImageURL; if that fails, the track keeps
                            // its own.
                            setImageURL(track, ImageSize.LARGE, ((Album) result).getImageURL(ImageSize.LARGE));
                        }

                        trackAdapter.addTracks(((Album) result).getTracks());
                        trackAdapter.setTags(((Album) result).getTags());
                        trackAdapter.notifyDataSetChanged();

                        recyclerView.setVisibility(View.VISIBLE);
                        backgroundContainer.setVisibility(View.VISIBLE);
                        // The error container is hidden here because a successful retry follows a
                        // failure that showed it.
                        connectionErrorContainer.setVisibility(View.INVISIBLE);

                        Picasso.with(getActivity()).load(((Album) result).getImageURL(ImageSize.MEGA)).noPlaceholder().into(albumCoverArt);
                    } else {
                        unavailableContainer.setVisibility(View.VISIBLE);
                    }
                } else {
                    connectionErrorContainer.setVisibility(View.VISIBLE);
                }
                // Runs on all three outcomes, so the spinner stops whether the list, the
                // unavailable notice or the error ends up visible.
                progressBar.setVisibility(View.GONE);
            }
        };

        connectionErrorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry puts the screen back into its loading state before refetching with the
                // same callback object.
                connectionErrorContainer.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                LastFmClient.fetchAlbumSongs(artistName, albumName, albumCallback);
            }
        });

        layoutManager = new GridLayoutManager(getActivity(), columnCount(getActivity()));
        // In landscape the first item fills both columns and every later item takes one; in
        // portrait every item has span 1 of 1.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With two columns the first item spans the full width
                if (position == 0 && columnCount(getActivity()) == 2) {
                    return 2;
                } else {
                    return 1;
                }
            }
        });

        trackAdapter = new AlbumTrackAdapter(getActivity(), artistName, albumName);

        recyclerView.setAdapter(trackAdapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        toolbar = getActivity().findViewById(R.id.toolbar);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Each scroll step of dy pixels goes to the shared toolbar sync, and the cover's
                // offset accumulates dy times 0.7, so scrolling down 100 px moves the cover up 70
                // px.
                ScrollAnimationUtils.syncToolbarScroll(toolbarContainer, toolbar, dy);
                // Cover art moves slower than the list for a parallax effect
                albumCoverArt.setTranslationY((float) (albumCoverArt.getTranslationY() - dy * 0.7));
            }
        });

        // Padding and margins depend on orientation and tablet size and are applied again in
        // onConfigurationChanged.
        applyContentPadding(getActivity(), recyclerView);
        applyContentMargins(getActivity(), backgroundContainer);
        // The cover from the arguments is shown at once; on success the callback loads the album's
        // MEGA image into the same view.
        Picasso.with(getActivity()).load(albumCoverUrl).into(albumCoverArt);
        // The fetch starts last, after every view and the adapter that the callback touches have
        // been assigned.
        LastFmClient.fetchAlbumSongs(artistName, albumName, albumCallback);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Makes the callback's identity check fail, so a result arriving after the view is gone
        // touches none of its views.
        albumCallback = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ScrollAnimationUtils.resetTranslation(toolbarContainer);

        // The cover offset is built up from scroll deltas. The list returns to the top and the
        // offset to zero together, so the two stay in step after the layout change.
        recyclerView.stopScroll();
        recyclerView.scrollToPosition(0);

        albumCoverArt.setTranslationY(0);

        // The span count follows the new orientation; the span lookup calls columnCount itself, so
        // it needs no update.
        layoutManager.setSpanCount(columnCount(getActivity()));
        layoutManager.requestLayout();

        applyContentPadding(getActivity(), recyclerView);
        applyContentMargins(getActivity(), backgroundContainer);
    }

    /**
     * lastfm-java keeps the image URLs in a protected map and offers no setter.
     */
    private static void setImageURL(Track track, ImageSize size, String url) {
        // Reads ImageHolder's declared imageUrls field from the track and puts the URL into that
        // map under the given size. Any reflective failure is swallowed, and the track is left as
        // it was.
        try {
            Field imageUrls = ImageHolder.class.getDeclaredField("imageUrls");
            imageUrls.setAccessible(true);
            ((Map<ImageSize, String>) imageUrls.get(track)).put(size, url);
        } catch (ReflectiveOperationException ex) {}
    }

    private int columnCount(Context context) {
        // Landscape gives 2 columns; every other orientation gives 1.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
    }

    private void applyContentPadding(Context context, View view) {
        Configuration configuration = context.getResources().getConfiguration();

        // Portrait has no side padding and 280 dp on top. Landscape has 170 dp on top, with 128 dp
        // on each side on tablets or 48 dp otherwise.
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            view.setPadding(0, LayoutUtils.dpToPx(context, 280), 0, 0);
        } else {
            if (LayoutUtils.isTablet(configuration)) {
                int horizontalPadding = LayoutUtils.dpToPx(context, 128);
                view.setPadding(horizontalPadding, LayoutUtils.dpToPx(context, 170), horizontalPadding, 0);
            } else {
                int horizontalPadding = LayoutUtils.dpToPx(context, 48);
                view.setPadding(horizontalPadding, LayoutUtils.dpToPx(context, 170), horizontalPadding, 0);
            }
        }
    }

    private void applyContentMargins(Context context, View view) {
        // The margins follow the same split as the padding. Portrait has no side margins and 340
        // dp on top; landscape has 128 dp (tablet) or 48 dp per side and 230 dp on top. The cast
        // requires the view to sit in a FrameLayout.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        Configuration configuration = context.getResources().getConfiguration();

        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
            layoutParams.topMargin = LayoutUtils.dpToPx(context, 340);
        } else {
            if (LayoutUtils.isTablet(configuration)) {
                layoutParams.leftMargin = LayoutUtils.dpToPx(context, 128);
                layoutParams.rightMargin = layoutParams.leftMargin;
                layoutParams.topMargin = LayoutUtils.dpToPx(context, 230);
            } else {
                layoutParams.leftMargin = LayoutUtils.dpToPx(context, 48);
                layoutParams.rightMargin = layoutParams.leftMargin;
                layoutParams.topMargin = LayoutUtils.dpToPx(context, 230);
            }
        }
    }
}
