/*
 * Result of posting a new thread, holding its message code and text.
 */
package app.tortevel.cn.colgapp.data;

public class PostNewThreadResultData extends BaseData{
    public String messageval;
    public String messagestr;
    public static String succeed = "post_newthread_succeed";
}
