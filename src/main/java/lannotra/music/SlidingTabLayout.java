/*
 * A horizontally scrolling bar whose only child is a SlidingTabStrip holding one TextView per
 * page. setViewPager rebuilds those titles from the pager's adapter and registers an
 * InternalPageChangeListener. That listener moves the strip's underline, scrolls the bar so the
 * active title stays in view, and then forwards each event to the optional outside listener. Color
 * settings go straight to the strip.
 */
package lannotra.music;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab bar for a ViewPager: one title per page, taken from the adapter's page titles. Tapping a
 * title selects its page, and the underline drawn by SlidingTabStrip follows the pager's scroll.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Colors for the underline and the separators of each tab position.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * The single child of this scroll view; every tab title is added to it.
     */
    private final SlidingTabStrip tabStrip;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill-viewport stretches the strip to the bar's width even when the titles would fit, so
        // the weighted titles can share that width.
        setFillViewport(true);
        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setIndicatorColors(colors);
    }

    public void setDividerColors(int... colors) {
        tabStrip.setDividerColors(colors);
    }

    /**
     * The listener gets the pager's events after the tab bar has followed them.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Old titles are cleared so rebinding never doubles them.
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new InternalPageChangeListener());

        // The pager must already have its adapter; both tab fragments set it before calling this.
        PagerAdapter adapter = viewPager.getAdapter();
        int padding = LayoutUtils.dpToPx(getContext(), 16);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = new TextView(getContext());
            tabView.setGravity(Gravity.CENTER);
            tabView.setTypeface(Typeface.DEFAULT_BOLD);
            tabView.setTextColor(getResources().getColor(R.color.white));
            tabView.setPadding(padding, 0, padding, 0);
            tabView.setText(adapter.getPageTitle(i));
            tabView.setOnClickListener(new TabClickListener(i));
            // Width 0 with weight 1 splits the bar evenly, so two tabs each take half; the height
            // is the shared tab bar height.
            tabStrip.addView(tabView, new LinearLayout.LayoutParams(0, LayoutUtils.dpToPx(getContext(), LayoutUtils.TAB_BAR_HEIGHT_DP), 1));
        }
        // Places the underline under the pager's current page from the start, before any scroll
        // event arrives.
        tabStrip.onPageScrolled(viewPager.getCurrentItem(), 0);
    }

    private class TabClickListener implements OnClickListener {
        private final int position;

        TabClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Changing the page reaches the tab bar through the pager's callbacks, not directly
            // from this click.
            viewPager.setCurrentItem(position);
        }
    }

    private class InternalPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Starts at 0, which equals SCROLL_STATE_IDLE, until the pager reports a state.
         */
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            tabStrip.onPageScrolled(position, positionOffset);
            View selectedTitle = tabStrip.getChildAt(position);
            if (selectedTitle != null) {
                // The scroll target moves from the title's left edge toward the next title by the
                // page offset; a title at 200px that is 150px wide, halfway through (0.5), scrolls
                // to 275.
                smoothScrollTo(selectedTitle.getLeft() + (int) (positionOffset * selectedTitle.getWidth()), 0);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // A tap moves the pager without scroll events, so the underline is moved here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onPageScrolled(position, 0);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }
    }
}
