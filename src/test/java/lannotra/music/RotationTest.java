package lannotra.music;

import static org.junit.Assert.assertEquals;

import android.content.res.Configuration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import webservices.LocalServices;

@RunWith(RobolectricTestRunner.class)
public class RotationTest {

    private ActivityController<MainActivity> controller;

    private MainActivity start() throws Exception {
        LocalServices.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        return controller.get();
    }

    private void rotate(String orientation) {
        RuntimeEnvironment.setQualifiers("+" + orientation);
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        TestSupport.idle();
    }

    private static int columns(MainActivity activity) {
        return ((GridLayoutManager) ((RecyclerView) activity.findViewById(R.id.recyclerview)).getLayoutManager()).getSpanCount();
    }

    private static int sidePaddingDp(MainActivity activity) {
        View grid = activity.findViewById(R.id.recyclerview);
        return Math.round(grid.getPaddingLeft() / activity.getResources().getDisplayMetrics().density);
    }

    private static int queueRule(MainActivity activity, int verb) {
        return ((RelativeLayout.LayoutParams) activity.findViewById(R.id.songs_queue).getLayoutParams()).getRules()[verb];
    }

    @Test
    public void phoneHomeGridAndPlayerFollowTheOrientation() throws Exception {
        MainActivity activity = start();
        assertEquals(2, columns(activity));
        assertEquals(0, sidePaddingDp(activity));
        assertEquals(R.id.player_container, queueRule(activity, RelativeLayout.BELOW));

        rotate("land");
        assertEquals(3, columns(activity));
        assertEquals(48, sidePaddingDp(activity));
        assertEquals(R.id.youtube_view_container, queueRule(activity, RelativeLayout.LEFT_OF));

        rotate("port");
        assertEquals(2, columns(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.songs_queue).getVisibility());
    }

    @Test
    @Config(qualifiers = "sw720dp-w720dp-h1024dp")
    public void tabletHomeGridGetsAColumnMoreAndWiderSides() throws Exception {
        MainActivity activity = start();
        assertEquals(3, columns(activity));

        rotate("land");
        assertEquals(4, columns(activity));
        assertEquals(128, sidePaddingDp(activity));
    }
}
