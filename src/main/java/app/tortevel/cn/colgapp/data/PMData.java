/*
 * Private-message list entry that declares all PMDetailData fields again plus isnew and
 * tousername; copyFromJson fills these own declarations.
 */
package app.tortevel.cn.colgapp.data;

public class PMData extends PMDetailData{
    public String isnew;
    public String pmid;
    public String msgfrom;
    public String msgfromid;
    public String msgfromid_avatar;
    public String plid;
    public String touid;
    public String touid_avatar;
    public String tousername;
    public String subject;
    public String vdateline;
    public String message;
}
