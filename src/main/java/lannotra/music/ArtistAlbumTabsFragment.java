/*
 * Shows a tag's top artists and albums in two tabs. onCreateView reads the "tag" argument and sets
 * the action bar title to "#" plus the tag, with an up arrow and no subtitle. It then resets the
 * toolbar container and binds the activity's shared SlidingTabLayout to this fragment's ViewPager.
 * Each page fragment receives the tag through its own argument bundle.
 */
package lannotra.music;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Tag screen: the tag's artists and albums in two tabs, bound to the activity's shared tab bar.
 */
public class ArtistAlbumTabsFragment extends Fragment {

    /**
     * Stays null when there are no arguments; the title then reads "#null", since string
     * concatenation turns a null reference into that text.
     */
    private String tag;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            tag = args.getString("tag");
        }

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("#" + tag);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        View view = inflater.inflate(R.layout.tabs_fragment, container, false);

        View toolbarContainer = getActivity().findViewById(R.id.toolbar_container);
        // The toolbar container belongs to the activity and is shared with other screens, so it is
        // reset before this screen's pager is bound.
        ScrollAnimationUtils.resetTranslation(toolbarContainer);

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // The child fragment manager makes the page fragments owned by this fragment rather than
        // by the activity.
        viewPager.setAdapter(new TagPagerAdapter(getChildFragmentManager()));

        SlidingTabLayout tabLayout = (SlidingTabLayout) getActivity().findViewById(R.id.sliding_tabs);
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setViewPager(viewPager);

        return view;
    }

    private class TagPagerAdapter extends FragmentPagerAdapter {

        /**
         * Built together with the adapter inside onCreateView, while the fragment is attached, so
         * getString can reach resources. The order here must match getItem: artists first, then
         * albums.
         */
        private String tabTitles[] = {
                getString(R.string.search_activity_artists),
                getString(R.string.search_activity_albums)};

        public TagPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            bundle.putString("tag", tag);

            // Position 0 gives the artists page and any other position gives the albums page.
            Fragment fragment = position == 0 ? new TagArtistsFragment() : new TagAlbumsFragment();
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }
}
