/*
 * Robolectric test of ItemDetailActivity. With the trade id and module type in its intent, as the
 * category list sends them, it waits for the detail text from StubServer, checks the title and
 * labelled fields, and closes through the toolbar arrow.
 */
package app.tortevel.cn.colgapp.splitinfo;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.tortevel.cn.colgapp.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Split info: one trade's detail from the stand-in, as InfoCategoryActivity opens it; the arrow closes it. */
@RunWith(RobolectricTestRunner.class)
public class ItemDetailActivityTest {

    @Before
    public void server() throws Exception {
        // Only the running server is needed; the site handle is not kept because nothing here
        // changes it.
        StubServer.start();
    }

    @Test
    public void showsTheTradesDetail() throws Exception {
        // Id 2 with the account type is the trade that the region filter test opens, so its fields
        // match that 上海区 row.
        Intent intent = new Intent().putExtra("id", "2").putExtra("type", SplitInfoHttpJumper.TYPE_DNF_ACCOUNT);
        final ItemDetailActivity activity = Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
        StubServer.waitUntil(() -> StubServer.shows(activity, "85级气功 毕业装"));
        assertEquals("详情", activity.getSupportActionBar().getTitle());
        assertTrue(StubServer.shows(activity, "发布时间:2016-06-01"));
        assertTrue(StubServer.shows(activity, "大区:上海区"));
        assertTrue(StubServer.shows(activity, "职业:格斗家"));
        assertTrue(StubServer.shows(activity, "85级气功 毕业装，详情私聊"));

        ISMyFavActivityTest.tapArrow(activity);
        assertTrue(activity.isFinishing());
    }
}
