/*
 * Size helpers for the list screens: a tablet test by smallest width, dp-to-pixel conversion, and
 * the padding that keeps list content below the toolbar and the tab bar.
 */
package lannotra.music;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.View;

public class LayoutUtils {

    /**
     * Height of the tab bar under the toolbar; with the toolbar's ?attr/actionBarSize it is the bar
     * above every list.
     */
    static final int TAB_BAR_HEIGHT_DP = 48;

    public static boolean isTablet(Configuration configuration) {
        // Smallest width does not change with rotation, so a device counts as a tablet in both
        // orientations.
        return configuration.smallestScreenWidthDp >= 600;
    }

    public static int dpToPx(Context context, int dp) {
        // Rounded to the nearest pixel; for example, 48dp gives 96px at density 2.0 and 72px at
        // density 1.5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Keeps a list's content clear of the toolbar and the tabs. Landscape adds side padding, 128dp
     * on tablets and 48dp otherwise, as AlbumFragment does.
     */
    public static void applyPadding(Context context, View view) {
        Configuration configuration = context.getResources().getConfiguration();
        int sidePadding = 0;

        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            sidePadding = dpToPx(context, isTablet(configuration) ? 128 : 48);
        }
        TypedValue toolbarHeight = new TypedValue();
        // Resolves the theme's actionBarSize, following references, so the top padding matches the
        // toolbar's real height.
        context.getTheme().resolveAttribute(R.attr.actionBarSize, toolbarHeight, true);
        int topPadding = TypedValue.complexToDimensionPixelSize(toolbarHeight.data, context.getResources().getDisplayMetrics())
                + dpToPx(context, TAB_BAR_HEIGHT_DP);
        // This replaces any padding the view had, and the bottom padding is always 0.
        view.setPadding(sidePadding, topPadding, sidePadding, 0);
    }
}
