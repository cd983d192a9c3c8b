/*
 * Server message code and text, filled by copyFromJson.
 */
package app.tortevel.cn.colgapp.data;

public class MessageData extends BaseData {
    public String messageval;
    public String messagestr;
}
