/*
 * Unit tests of NewsListBean's parsing and paging, fed JSON replies built by page() instead of
 * fetched ones. Each test makes a fresh bean, so no state carries between them. The first parses
 * two pages in order and checks that the list grows across them and that the current page reaches
 * the max page. The second checks that an error reply leaves the list empty and copies the error
 * number and message into the bean.
 */
package app.tortevel.cn.colgapp.beans;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The paging state a news list keeps (BaseListBean) as the list screens drive it: first, next and last page, error. */
public class NewsListBeanTest {

    /**
     * Builds a reply with REV true, one DATA entry per id and INFO holding the page numbers. It is
     * written with single quotes, which are turned into double quotes so the JSON parses. For ids
     * 100 and 101, DATA holds two entries joined by one comma, titled news100 and news101.
     */
    static JsonObject page(int current, int count, String... ids) {
        StringBuilder data = new StringBuilder();
        for (String id : ids) {
            data.append(data.length() > 0 ? "," : "").append("{'article_id':'").append(id)
                    .append("','title':'news").append(id).append("','comment_nums':2,'create_time':'1464753600'}");
        }
        return JsonParser.parseString(("{'REV':true,'DATA':[" + data + "],'INFO':{'curr_page':" + current
                + ",'page_count':" + count + "}}").replace('\'', '"')).getAsJsonObject();
    }

    @Test
    public void aNewListLoadsItsFirstPageThenPagesOnUntilTheLast() {
        NewsListBean bean = new NewsListBean();
        // Checked before any parse, because a list screen asks for page 1 only while 1 is at or
        // below the max page.
        assertTrue("the first page is requested only while 1 <= max page", 1 <= bean.getMaxPage());

        // parse returns the number of entries read from this page, here 2, not the size of the
        // whole list.
        assertEquals(2, bean.parse(page(1, 2, "100", "101")));
        assertTrue(bean.isReadSuccecc());
        assertEquals(1, bean.getCurrentPage());
        assertTrue("a next page exists", bean.getCurrentPage() < bean.getMaxPage());

        // Page 2 of 2 appends its one entry after the first page's two, so the list holds 3 with
        // the new entry at index 2. Now that the current page equals the max, the screens stop
        // asking for more.
        assertEquals(1, bean.parse(page(2, 2, "102")));
        assertEquals(3, bean.getList().size());
        assertEquals("102", bean.getList().get(2).article_id);
        assertEquals(2, bean.getCurrentPage());
        assertFalse("no page after the last", bean.getCurrentPage() < bean.getMaxPage());
    }

    @Test
    public void aFailedReadKeepsTheServersErrorAndAddsNothing() {
        NewsListBean bean = new NewsListBean();
        assertEquals(0, bean.parse(JsonParser.parseString(
                "{\"REV\":false,\"ERROR\":{\"NO\":\"404\",\"MSG\":\"无此分类\"}}").getAsJsonObject()));
        assertFalse(bean.isReadSuccecc());
        assertEquals("404", bean.errNo);
        assertEquals("无此分类", bean.errMsg);
        assertEquals(0, bean.getList().size());
    }
}
