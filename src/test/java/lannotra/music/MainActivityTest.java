/*
 * Checks the first screen after a fresh start: the toolbar shows the app name, the first tab is
 * the playlists tab, the playlists list holds only the tile with the add button, and the sliding
 * player panel starts hidden.
 */
package lannotra.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheHomeScreenWithThePlayerHidden() throws Exception {
        MainActivity activity = TestSupport.startApp();

        assertEquals(activity.getString(R.string.app_name), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        SlidingTabLayout tabs = (SlidingTabLayout) activity.findViewById(R.id.sliding_tabs);
        // The tab strip is the tab layout's first child, and each tab title is a TextView inside
        // it, so child 0 of the strip is the first tab.
        TextView tab = (TextView) ((SlidingTabStrip) tabs.getChildAt(0)).getChildAt(0);
        assertEquals(activity.getString(R.string.tab_playlists), tab.getText().toString());

        RecyclerView playlists = (RecyclerView) activity.findViewById(R.id.recyclerview);
        assertEquals(1, playlists.getAdapter().getItemCount());
        assertNotNull(playlists.getChildAt(0).findViewById(R.id.add_new_playlist_button));

        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);
        assertEquals(SlidingUpPanelLayout.PanelState.HIDDEN, panel.getPanelState());
    }
}
