/*
 * Artist screen made of four tabs (albums, songs, similar artists and info) that share one
 * ViewPager. onCreateView sets the action bar title to the artist name, resets the toolbar, binds
 * the activity's sliding tabs to the pager and passes the artist name in each child fragment's
 * arguments. The child fragment manager owns the page fragments, and a page change or a
 * configuration change brings the toolbar back into view.
 */
package lannotra.music;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ArtistFragment extends Fragment {

    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;

    private View toolbarContainer;
    private String artistName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();

        if (args != null) {
            // Without arguments artistName stays null and is passed on to every tab.
            artistName = args.getString("artist");
        }

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(artistName);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setLogo(null);

        View view = inflater.inflate(R.layout.tabs_fragment, container, false);

        toolbarContainer = getActivity().findViewById(R.id.toolbar_container);
        toolbarContainer.clearAnimation();
        toolbarContainer.animate().translationY(0).start();

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // With the child fragment manager, the page fragments belong to this fragment rather than
        // to the activity.
        viewPager.setAdapter(new ArtistPagerAdapter(getChildFragmentManager()));

        // A limit of 3 keeps all four pages alive at once, so switching tabs never destroys a
        // page's view.
        viewPager.setOffscreenPageLimit(3);

        tabLayout = (SlidingTabLayout) getActivity().findViewById(R.id.sliding_tabs);
        // The tabs belong to the activity and are shared with other screens; AlbumFragment hides
        // them, so they are shown again here.
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setViewPager(viewPager);
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Show the toolbar again when another page is selected
                toolbarContainer.clearAnimation();
                toolbarContainer.animate().translationY(0).start();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.white));
        tabLayout.setDividerColors(getResources().getColor(R.color.header_background));

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Brings the shared toolbar back into place after a configuration change.
        ScrollAnimationUtils.resetTranslation(toolbarContainer);
    }

    /**
     * The order of tabTitles must match the switch positions in getItem(int). getCount() returns the title
     * count, so a title without a case gets a null fragment.
     */
    private class ArtistPagerAdapter extends FragmentPagerAdapter {

        /**
         * Filled through getString when the adapter is constructed, so the fragment must be
         * attached by then; the index order is the tab order.
         */
        private String tabTitles[] = {
                getString(R.string.artist_tab_albums),
                getString(R.string.artist_tab_songs),
                getString(R.string.artist_tab_similar),
                getString(R.string.artist_tab_info)};

        public ArtistPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Each call makes a new fragment with its own Bundle holding only the artist name.
            // FragmentPagerAdapter calls getItem only when it has no fragment stored for that
            // position.
            Bundle bundle = new Bundle();
            bundle.putString("artist", artistName);

            switch (position) {
                case 0:
                    Fragment albumFragment = new ArtistAlbumsFragment();
                    albumFragment.setArguments(bundle);
                    return albumFragment;
                case 1:
                    Fragment songFragment = new SongFragment();
                    songFragment.setArguments(bundle);
                    return songFragment;
                case 2:
                    Fragment similarArtistsFragment = new SimilarArtistsFragment();
                    similarArtistsFragment.setArguments(bundle);
                    return similarArtistsFragment;
                case 3:
                    ArtistInfoFragment artistInfoFragment = new ArtistInfoFragment();
                    artistInfoFragment.setArguments(bundle);
                    return artistInfoFragment;
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The position must be 0 to 3; any other value falls outside the array.
            return tabTitles[position];
        }
    }
}
