/*
 * Sets up the home screen: the app name as the title, with no subtitle and no up arrow, and the
 * activity's shared SlidingTabLayout filled from a one-page ViewPager that holds
 * PlaylistTabFragment. The tab bar is made visible every time this view is created.
 */
package lannotra.music;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Home screen: the playlists tab in a ViewPager, bound to the activity's shared tab bar.
 */
public class MainTabsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(R.string.app_name);
        actionBar.setSubtitle(null);
        // Home is the top level, so the up arrow that the tag screen turns on is turned off again
        // here.
        actionBar.setDisplayHomeAsUpEnabled(false);

        View view = inflater.inflate(R.layout.tabs_fragment, container, false);

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // The child fragment manager keeps the playlist page owned by this fragment.
        viewPager.setAdapter(new MainPagerAdapter(getChildFragmentManager()));

        SlidingTabLayout tabLayout = (SlidingTabLayout) getActivity().findViewById(R.id.sliding_tabs);
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setViewPager(viewPager);

        return view;
    }

    private class MainPagerAdapter extends FragmentPagerAdapter {

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // There is a single page, so the tab bar shows one title.
            return 1;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it holds no fragment for the position, so
            // a new instance here is not made on every swipe.
            return new PlaylistTabFragment();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(R.string.tab_playlists);
        }
    }
}
