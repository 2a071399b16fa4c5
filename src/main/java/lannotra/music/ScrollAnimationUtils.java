package lannotra.music;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ScrollAnimationUtils {
/*********************************************************************************
***** FIELDS
*********************************************************************************/
    private static float PARALLAX_FACTOR = 0.7f;

/*********************************************************************************
***** PUBLIC/PRIVATE METHODS
*********************************************************************************/
    // Animates view back to its original position
    public static void resetTranslation(View view) {
        // Avoid animation conflicts
        view.clearAnimation();
        // Animate it back to its position
        view.animate()
                .translationY(0).start();
    }

    // Return true if view has been fully scrolled past the specified height
    private static boolean isBeyondHeight(View view, View toolbar, int scrollDelta) {
        // Both views are offset by their Y translation. With bottom 56 and translation -40, dy 20
        // gives 60 > 56.
        return (Math.abs(view.getTranslationY() - scrollDelta) > toolbar.getBottom());
    }

    // Returns true if view has been fully translated back by delta
    private static boolean hasScrolledPast(View view, int scrollDelta) {
        // With translation -10 and dy -15, -10 + 15 = 5 > 0, so the view would pass its resting
        // place.
        return view.getTranslationY() - scrollDelta > 0;
    }

    // Move views at the same rate as the scroll of some object
    public static void syncToolbarScroll(View actionbar, View toolbar, int dy) {
        // The translation stays within [-toolbar.getBottom(), 0]: clamped to fully hidden when
        // scrolling down and to 0 when scrolling up. dy 0 takes the else branch and leaves it
        // unchanged.
        if (dy > 0) { // On scroll down
            if (isBeyondHeight(actionbar, toolbar, dy)) {
                actionbar.setTranslationY(-toolbar.getBottom());
            }

            else {
                actionbar.setTranslationY(actionbar.getTranslationY() - dy);
            }
        }

        else { // On scroll up
            if (hasScrolledPast(actionbar, dy)) {
                actionbar.setTranslationY(0);
            }

            else {
                actionbar.setTranslationY(actionbar.getTranslationY() - dy);
            }
        }
    }

    public static void parallaxBackground(RecyclerView recyclerView, View background) {
        // The background moves at 0.7 of the scroll rate. A scroll offset of 100 gives
        // translationY -70.
        background.setTranslationY(-recyclerView.computeVerticalScrollOffset() * PARALLAX_FACTOR);
    }
}
