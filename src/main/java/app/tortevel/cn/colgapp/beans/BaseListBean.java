/*
 * Holds the shared state of one paged list: whether the last read worked, the server's error
 * number and message, and the current and last page. Subclasses fill in their own entries in parse
 * and return how many they added.
 */
package app.tortevel.cn.colgapp.beans;

import com.google.gson.JsonObject;

/**
 * 分页列表数据的基类：读取结果、当前页与最大页、错误代码和信息
 */
public abstract class BaseListBean {
    public String errNo;
    public String errMsg;
    private boolean readSuccecc;
    private int currentPage = 0;
    private int maxPage = 1; //至少为1，否则第一页不会加载

    public BaseListBean() {
    }

    /**
     * 不在此处解析：子类的域此时尚未初始化，需另行调用parse
     */
    public BaseListBean(JsonObject jsonObject) {
    }

    /**
     * 解析一页数据
     *
     * @return 新增的条目数
     */
    public abstract int parse(JsonObject jsonObject);

    public boolean isReadSuccecc() {
        return readSuccecc;
    }

    public void setReadSuccecc(boolean readSuccecc) {
        this.readSuccecc = readSuccecc;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getMaxPage() {
        return maxPage;
    }

    public void setMaxPage(int maxPage) {
        this.maxPage = maxPage;
    }
}
