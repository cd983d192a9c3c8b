/*
 * Robolectric test of ISMyFavActivity. It builds the activity, checks its title and that the list
 * adapter holds 20 entries, opens the first row's menu as a popup window, then taps the toolbar's
 * back arrow and expects the activity to finish. The other split info screen tests reuse tapArrow.
 */
package app.tortevel.cn.colgapp.splitinfo;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.tortevel.cn.colgapp.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Split info, 我的收藏: the list and an entry's menu; the toolbar's arrow closes it. */
@RunWith(RobolectricTestRunner.class)
public class ISMyFavActivityTest {

    @Test
    public void listsTheFavouritesAndOpensAnEntrysMenu() throws Exception {
        ISMyFavActivity activity = Robolectric.buildActivity(ISMyFavActivity.class).setup().get();
        assertEquals("我的收藏", activity.getSupportActionBar().getTitle());
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(20, recycler.getAdapter().getItemCount());

        recycler.getChildAt(0).findViewById(R.id.is_myfav_more).performClick();
        // The popup is read from Robolectric's application shadow, which keeps the latest window
        // shown, not from the row that opened it.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());

        tapArrow(activity);
        assertTrue(activity.isFinishing());
    }

    /** Taps the back arrow of the screen's toolbar. */
    static void tapArrow(AppCompatActivity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Clicks every ImageButton child of the toolbar, because the arrow is found by its type,
        // not by an id. A toolbar with more image buttons would have each of them clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }
}
