/*
 * Login response with error_code and error_msg at the top level plus three nested objects,
 * Variables, Message and data. Each nested type is a static BaseData subclass with a public
 * no-argument constructor, so copyFromJson can create and fill it when the JSON has an object
 * under that exact, case-sensitive member name. error_code is an int and so needs a JSON number.
 */
package app.tortevel.cn.colgapp.data;

public class LoginData extends BaseData {

    public int error_code;
    public String error_msg;
    public static class VariablesData extends BaseData{
        public String auth;

    }
    public static class MessageData extends BaseData{
        public String messageval;
        public String messagestr;

    }
    public static class DataData extends BaseData{
        public String uid;
        public String username;
        public String groupid;
        public String adminid;
        public String extgroupids;
        public String allowadmincp;
        public String accessmasks;
        public String notifysound;
        public String newpm;
        public String newprompt;
        public String videophotostatus;
        public String conisbind;
        public String emailstatus;
        public String avatarstatus;
        public String timeoffset;
        public String regdate;
        public String freeze;
        public String email;
        public String onlyacceptfriendpm;
        public String status;
        public String groupexpiry;

    }
    public VariablesData Variables;
    public MessageData Message;
    public DataData data;
}
