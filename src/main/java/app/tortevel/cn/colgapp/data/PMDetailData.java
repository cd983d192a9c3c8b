/*
 * Details of one private message; copyFromJson fills each String field from the JSON member of the
 * same name.
 */
package app.tortevel.cn.colgapp.data;

public class PMDetailData extends BaseData {
    public String pmid;
    public String msgfrom;
    public String msgfromid;
    public String msgfromid_avatar;
    public String plid;
    public String touid;
    public String touid_avatar;
    public String vdateline;
    public String message;
    public String subject;

}
