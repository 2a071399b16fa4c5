/*
 * Info tab for one artist. It asks LastFmClient for the artist and, when the wiki text is
 * non-empty, shows the MEGA image and the wiki text rendered from HTML with tappable links inside
 * a scroll view. Scrolling passes each change in scroll position to the shared toolbar sync and
 * moves a coloured background at 0.7 of the scroll. A null result shows a retry button that
 * refetches with the same callback, and onDestroyView nulls that callback so a late result is
 * dropped.
 */
package lannotra.music;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.umass.lastfm.Artist;
import de.umass.lastfm.ImageSize;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

public class ArtistInfoFragment extends Fragment {

    private CircularProgressBar progressBar;
    private LinearLayout connectionErrorContainer;
    private Button connectionErrorButton;
    private LinearLayout unavailableContainer;

    private ScrollView scrollView;
    private ImageView coverArt;
    private TextView infoText;

    /**
     * The callback compares itself to this field; it stays the same object across retries.
     */
    private LastFmClient.ResultCallback callback;

    View coloredBackgroundView;
    View toolbarContainer;
    View toolbar;

    /**
     * The last scroll offset seen, used to turn the absolute getScrollY into a per-event delta.
     */
    private int lastScrollY;
    private String artistName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        if (bundle != null) {
            artistName = bundle.getString("artist");
        }

        View view = inflater.inflate(R.layout.tab_artist_info_fragment, container, false);

        progressBar = (CircularProgressBar) view.findViewById(R.id.progress_bar);
        connectionErrorContainer = (LinearLayout) view.findViewById(R.id.connection_error_container);
        connectionErrorButton = (Button) view.findViewById(R.id.connection_error_button);
        unavailableContainer = (LinearLayout) view.findViewById(R.id.unavailable_container);

        callback = new LastFmClient.ResultCallback() {
            @Override
            public void onLoaded(Object result, int errorCode) {
                // Only the current view's callback is handled; one left from a destroyed view is
                // dropped.
                if (this != callback) {
                    return;
                }
                if (result != null) {
                    // A non-null artist with empty wiki text counts as unavailable, not as a
                    // connection error.
                    if (!((Artist) result).getWikiText().isEmpty()) {
                        scrollView.setVisibility(View.VISIBLE);

                        Picasso.with(getActivity()).load(((Artist) result).getImageURL(ImageSize.MEGA)).noPlaceholder().into(coverArt);
                        infoText.setText(Html.fromHtml(((Artist) result).getWikiText()));

                        // Hides an error that an earlier failed attempt may have shown before a
                        // retry.
                        connectionErrorContainer.setVisibility(View.INVISIBLE);
                    } else {
                        unavailableContainer.setVisibility(View.VISIBLE);
                    }
                } else {
                    connectionErrorContainer.setVisibility(View.VISIBLE);
                }
                progressBar.setVisibility(View.GONE);
            }
        };

        connectionErrorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connectionErrorContainer.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                LastFmClient.fetchArtistInfo(artistName, callback);
            }
        });

        scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        coverArt = (ImageView) view.findViewById(R.id.artist_cover_art);
        infoText = (TextView) view.findViewById(R.id.artist_info);

        coloredBackgroundView = view.findViewById(R.id.colored_background_view);
        toolbarContainer = getActivity().findViewById(R.id.toolbar_container);
        toolbar = getActivity().findViewById(R.id.toolbar);

        scrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);

        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Passes the delta since the previous event; scrolling from 300 to 340 passes 40.
                // lastScrollY is updated only after this call, so the next delta starts from 340.
                ScrollAnimationUtils.syncToolbarScroll(toolbarContainer, toolbar, scrollView.getScrollY() - lastScrollY);

                lastScrollY = scrollView.getScrollY();

                // Background moves slower than the content for a parallax effect
                coloredBackgroundView.setTranslationY(-scrollView.getScrollY() * 0.7f);
            }
        });

        // Padding comes from LayoutUtils and is applied again in onConfigurationChanged.
        LayoutUtils.applyPadding(getActivity(), scrollView);

        // Makes links in the HTML wiki text respond to taps.
        infoText.setMovementMethod(LinkMovementMethod.getInstance());

        // The fetch comes last, after scrollView, coverArt and infoText are assigned, since the
        // callback created above uses them.
        LastFmClient.fetchArtistInfo(artistName, callback);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Makes the callback's identity check fail, so a result arriving after the view is
        // destroyed is ignored.
        callback = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LayoutUtils.applyPadding(getActivity(), scrollView);
    }
}
