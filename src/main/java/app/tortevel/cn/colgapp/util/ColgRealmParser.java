/*
 * Extracts a thread id from a forum URL in one of two forms: a static path containing
 * thread-<tid>- or a dynamic page URL with a tid query parameter. isInForumRealm picks the form by
 * URL prefix, and parseTid returns null for other URLs or when no id can be cut out.
 */
package app.tortevel.cn.colgapp.util;

public class ColgRealmParser
{
    /**
     * Return codes of isInForumRealm.
     */
    public static final int type_dynamic=2;
    public static final int type_static=1;
    public static final int not_colg_realm=-1;

    static final String appRealmStatic="http://bbs.colg.cn/thread";

    static final String appRealmDynamic="http://bbs.colg.cn/forum.php";

    private static int isInForumRealm(String url)
    {
        if(url.startsWith(appRealmStatic))
        {
            return type_static;
        }

        if(url.startsWith(appRealmDynamic))
        {
            return type_dynamic;
        }

        return not_colg_realm;
    }

    public static String parseTid(String url)
    {
        int type=isInForumRealm(url);
        String tid=null;

        try
        {
            if(type==type_static)
            {
                String type_s_start="thread-";
                String type_s_end="-";

                // Example: ".../thread-123-1-1.html" first becomes "123-1-1.html", then the text
                // before the first '-' gives "123"; with no later '-', substring(0, -1) throws and
                // the catch returns null.
                tid=url.substring(url.indexOf(type_s_start)+type_s_start.length());
                int en = tid.indexOf(type_s_end);
                tid=tid.substring(0,en);
            }
            else if(type==type_dynamic)
            {
                String type_s_start="tid=";
                // Matches tid only as a whole parameter after '?' or '&', so a key such as ptid=
                // is ignored; Math.max keeps the later hit.
                int start=Math.max(url.indexOf("?"+type_s_start),url.indexOf("&"+type_s_start));
                if(start==-1)
                {
                    return null;
                }

                // Example: "?mod=viewthread&tid=456&page=2" gives "456".
                tid=url.substring(start+1+type_s_start.length());
                int next= tid.indexOf('&');
                if(next!=-1)
                {
                    tid=tid.substring(0,next);
                }
            }

            return tid;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try
            {
                return null;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return null;
    }
}
