/*
 * A home-page label entry whose String fields are filled by name.
 */
package app.tortevel.cn.colgapp.data;

public class HomeLabelData extends BaseData {

    public String pid;
    public String label;
    public String url;
}
