/*
 * Declares a load switch that can be read and set, and a call that loads data.
 */
package app.tortevel.cn.colgapp.ui.homepage;

public interface iViewpagerLoadOnFocus {

    boolean isLoadOnFocusEnable();
    void setIsAutoLoad(boolean flag);
    void loadData();

}
