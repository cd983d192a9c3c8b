/*
 * Checks two shared parsing helpers with fixed inputs. ColgRealmParser.parseTid is tried on links
 * with and without a tid parameter, and JsonUtil's lookups on a reply holding a JSON null, an
 * object and an array.
 */
package app.tortevel.cn.colgapp.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The parsing helpers the screens share: a forum link's thread id, fields a reply may hold or not. */
public class UtilTest {

    @Test
    public void aForumLinkGivesItsThreadIdAsTheFirstParameterAndNoneWithoutIt() {
        // The tid value stops at the next '&', so page=2 is left out of the result.
        assertEquals("5001", ColgRealmParser.parseTid("http://bbs.colg.cn/forum.php?tid=5001&page=2"));
        assertNull(ColgRealmParser.parseTid("http://bbs.colg.cn/forum.php?mod=forumdisplay&fid=2"));
    }

    @Test
    public void aNullOrOtherKindOfValueReadsAsAMissingField() {
        JsonObject reply = JsonParser.parseString("{\"MSG\":null,\"DATA\":{},\"v\":[1]}").getAsJsonObject();
        // A JSON null counts as missing, so the lookup gives null rather than a string.
        assertNull(JsonUtil.getStringIfExists(reply, "MSG"));
        assertNull(JsonUtil.getJsonArrayIfExists(reply, "MSG"));
        // A key holding an object is the wrong kind, so the array lookup gives null instead of
        // throwing.
        assertNull(JsonUtil.getJsonArrayIfExists(reply, "DATA"));
        assertEquals(1, JsonUtil.getJsonArrayIfExists(reply, "v").size());
    }
}
