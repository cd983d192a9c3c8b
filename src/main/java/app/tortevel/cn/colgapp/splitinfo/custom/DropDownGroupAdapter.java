/*
 * Abstract adapter behind a drop-down group: each position is one header, with its label, its
 * option strings and a stored selection index.
 */
package app.tortevel.cn.colgapp.splitinfo.custom;

import android.widget.BaseAdapter;

public abstract class DropDownGroupAdapter extends BaseAdapter {
    int currentSelection = 0;
    public void setCurrentSelection(int currSelection){
        this.currentSelection = currSelection;
    }
    public int getCurrentSelection(){return currentSelection;}
    /**
     * 每个spinner选项框的左边的文字
     * @param position
     * @return
     */
    public abstract String getTypeName(int position);
    /**
     * Returns the option strings listed in the popup for one group.
     */
    public abstract String[] getDropDownData(int position);
    public abstract BaseAdapter getGroupListView(int position);
}
