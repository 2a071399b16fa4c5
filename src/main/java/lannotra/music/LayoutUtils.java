package lannotra.music;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

public class LayoutUtils {

    /**
     * Height of the toolbar and the tab bar above every list.
     */
    private static final int TOP_PADDING_DP = 104;

    public static boolean isTablet(Configuration configuration) {
        return configuration.smallestScreenWidthDp >= 600;
    }

    public static int dpToPx(Context context, int dp) {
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
        view.setPadding(sidePadding, dpToPx(context, TOP_PADDING_DP), sidePadding, 0);
    }
}
