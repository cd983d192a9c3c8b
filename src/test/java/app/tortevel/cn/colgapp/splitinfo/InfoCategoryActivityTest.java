/*
 * Robolectric tests of InfoCategoryActivity against StubServer; the split info site is kept in
 * site so a test can make it fail. The first test waits for the account trades, opens the region
 * drop-down, checks that its entries are sorted into lettered sections, filters by one region and
 * opens a row's detail. The second loads the team list and refreshes it while the site fails. The
 * third hosts SplitInfoFragement and checks that its grid tile starts the activity with the team
 * module type. Lists fill asynchronously, so each test polls with StubServer.waitUntil before
 * asserting.
 */
package app.tortevel.cn.colgapp.splitinfo;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.StubServer;
import app.tortevel.cn.colgapp.ui.news.NewsSliderPagerMainFragmentTest;
import colg.stub.SplitInfoSite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Split info: the trade list from the stand-in, the region drop-down (A-Z sections by pinyin) and its filter; a failed
 * refresh; the main grid's tile that opens the Anton teams.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoCategoryActivityTest {
    /**
     * Handle on the split info site, set before each test; its failing flag makes the site answer
     * with errors.
     */
    SplitInfoSite site;

    @Before
    public void server() throws Exception {
        site = StubServer.start().splitInfo;
    }

    @Test
    public void listsTheTradesAndTheRegionFilterNarrowsThem() throws Exception {
        // The module type in the intent chooses which list the activity loads and which title it
        // shows.
        Intent intent = new Intent().putExtra("moduleType", SplitInfoHttpJumper.TYPE_DNF_ACCOUNT);
        final InfoCategoryActivity activity = Robolectric.buildActivity(InfoCategoryActivity.class, intent).setup().get();
        StubServer.waitUntil(() -> StubServer.shows(activity, "90级红眼 史诗6件"));
        final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(6, recycler.getAdapter().getItemCount());
        assertTrue(StubServer.shows(activity, "￥1200"));
        assertTrue(StubServer.shows(activity, "DNF/上海区"));
        assertEquals("账号交易", activity.getSupportActionBar().getTitle());

        ViewGroup spinners = (ViewGroup) activity.findViewById(R.id.is_spinner_group);
        TextView region = (TextView) spinners.getChildAt(0);
        assertEquals("大区", region.getText().toString());
        // Opens the drop-down by dispatching a single ACTION_UP event at 0,0 to the region view,
        // as a touch would.
        region.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        ListView svrList = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.svr_list);
        ListAdapter list = svrList.getAdapter();
        List<String> shown = new ArrayList<>();
        TextView shanghai = null;
        // Walks the adapter's rows instead of the visible children. Rows of view type 0 are read
        // from textView and the others from spinner_item_text, which yields letters and regions
        // interleaved as asserted below. The row for 上海区 is kept so it can be clicked later.
        for (int i = 0; i < list.getCount(); i++) {
            TextView t = (TextView) list.getView(i, null, svrList).findViewById(
                    list.getItemViewType(i) == 0 ? R.id.textView : R.id.spinner_item_text);
            shown.add(t.getText().toString());
            if (t.getText().toString().equals("上海区")) {
                shanghai = t;
            }
        }
        // Each letter comes right before the regions that start with it in pinyin; for example, S
        // comes before 上海区.
        assertEquals(Arrays.asList("A", "安徽区", "B", "北京区", "G", "广东区", "H", "湖北区", "S", "上海区", "Z", "浙江区"), shown);

        // Keeps the current adapter so the wait below can tell when filtering has swapped in a new
        // one. Waiting only for the DNF/ text would already pass on the old list.
        final RecyclerView.Adapter all = recycler.getAdapter();
        shanghai.performClick();
        StubServer.waitUntil(() -> recycler.getAdapter() != all && StubServer.shows(activity, "DNF/"));
        assertTrue(StubServer.shows(activity, "85级气功 毕业装"));
        assertTrue(StubServer.shows(activity, "90级漫游 贴膜全"));
        assertFalse(StubServer.shows(activity, "90级红眼 史诗6件"));
        assertEquals("上海区", region.getText().toString());

        // Two trades match the region. The first row opens ItemDetailActivity with that trade's id
        // and with the module type passed on as type.
        assertEquals(2, recycler.getAdapter().getItemCount());
        recycler.getChildAt(0).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2", detail.getStringExtra("id"));
        assertEquals(SplitInfoHttpJumper.TYPE_DNF_ACCOUNT, detail.getStringExtra("type"));
    }

    @Test
    public void listsTheAntonTeams() throws Exception {
        Intent intent = new Intent().putExtra("moduleType", SplitInfoHttpJumper.TYPE_TEAM_ANTON);
        final InfoCategoryActivity activity = Robolectric.buildActivity(InfoCategoryActivity.class, intent).setup().get();
        StubServer.waitUntil(() -> StubServer.shows(activity, "安图恩 周六晚8点 缺奶"));
        assertEquals("安徒恩组队", activity.getSupportActionBar().getTitle());
        assertTrue(StubServer.texts(activity).containsAll(Arrays.asList("大区", "职业", "要求", "广东区", "安图恩 新手团", "湖北区")));

        // a refresh that the API answers with an error leaves the list shown
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        // The flag is reset in finally, so a wait that times out cannot leave the site failing for
        // what runs after.
        site.failing = true;
        try {
            StubServer.pull(swipe);
            // Polls until the swipe layout stops refreshing, which shows the failed request has
            // been handled.
            StubServer.waitUntil(() -> !swipe.isRefreshing());
        } finally {
            site.failing = false;
        }
        // The rows loaded before the error are still shown.
        assertTrue(StubServer.shows(activity, "安图恩 周六晚8点 缺奶"));
    }

    @Test
    public void theGridsAntonTileOpensTheAntonTeamsAlsoFromACellOfAnotherTile() throws Exception {
        // host, from the news fragment test, places the fragment in a FragmentActivity. Idling the
        // main looper runs pending work before the grid is read.
        FragmentActivity activity = NewsSliderPagerMainFragmentTest.host(new SplitInfoFragement());
        ShadowLooper.idleMainLooper();
        GridView grid = (GridView) activity.findViewById(R.id.is_grid);
        // The view for position 1 is built with the grid's first child passed as the convert view,
        // the cell of another tile named in the test. The tile must still show and open the team
        // list.
        View tile = grid.getAdapter().getView(1, grid.getChildAt(0), grid);
        assertEquals("安图恩组队", ((TextView) tile.findViewById(R.id.is_ic_text)).getText().toString());
        tile.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoCategoryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(SplitInfoHttpJumper.TYPE_TEAM_ANTON, intent.getStringExtra("moduleType"));
    }
}
