/*
 * Paged list fragment: loadData finds the refresh layout and progress bar and, while the progress
 * bar is still visible, calls the subclass's BindData. loadData runs from onViewCreated when
 * autoLoad is set, or from outside through the focus interface. LoadPage builds the URL from pid
 * and the current page and sends any non-null JSON result to onParseBeanData. There dataSource
 * parses it, and if items arrived the adapter is refreshed on the UI thread and the progress bar
 * gives way to the list. A subclass must set dataSource and fragmentView before any load;
 * pull-to-refresh clears the data and reloads page 1.
 */
package app.tortevel.cn.colgapp.ui.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.beans.BaseListBean;
import app.tortevel.cn.colgapp.ui.PullLoadMoreManager;
import app.tortevel.cn.colgapp.ui.homepage.iViewpagerLoadOnFocus;
import app.tortevel.cn.colgapp.util.ColgNetwork;
import app.tortevel.cn.colgapp.util.HttpJumper;
import app.tortevel.cn.colgapp.util.NetworkStatus;
import app.tortevel.cn.colgapp.util.SystemParam;
import app.tortevel.cn.colgapp.util.ToastUtil;

import com.baoyz.widget.PullRefreshLayout;
import com.google.gson.JsonObject;

public abstract class BaseRecyclerViewFragment extends BaseFragment implements PullRefreshLayout.OnRefreshListener, iViewpagerLoadOnFocus {
    /**
     * Set in onAttach and cleared in onDetach, so the network callback checks it for null before
     * showing a toast.
     */
    Activity mActivity;
    protected PullRefreshLayout swipeRefreshLayout;
    protected LinearLayout progressBar;
    protected RecyclerView recyclerView;
    protected RecyclerView.Adapter adapter;
    protected PullLoadMoreManager manager = new PullLoadMoreManager();
    protected static final int loadMoreViewMark = -1;
    protected static final int IsFirstView = 0;
    protected String category = "-1";
    protected String pid;
    protected BaseListBean dataSource;
    protected SystemParam systemParam;

    /**
     * Set through setIsAutoLoad; when true, onViewCreated starts loading as soon as the view
     * exists.
     */
    boolean autoLoad = false;

    /**
     * 初始化下拉刷新控件和进度条
     */
    protected void Init() {
        // The listener and style are set only once, even if loadData runs again; progressBar is
        // looked up on every call.
        if (swipeRefreshLayout == null) {
            swipeRefreshLayout = (PullRefreshLayout) fragmentView.findViewById(R.id.swipe_container);
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setRefreshStyle(0);
        }
        progressBar = (LinearLayout) fragmentView.findViewById(R.id.progress_bar);
    }

    /**
     * 加载数据源内容并绑定。需在设置好dataSource的基本数据类对象（需为BaseListBean的子类）
     * 并在子类中执行该方法以进行数据加载和显示。该方法需在子类中实现。
     */
    protected abstract void BindData();

    /**
     * 清空当前的数据源。
     */
    public abstract void cleanDatasource();

    @Override
    public void InitToolBarIcon() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.mActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        this.mActivity = null;
    }

    /**
     * 加载页面，这里需预先定义dataSource
     */
    public void LoadPage(int currentpage) {
        // Pages above getMaxPage are ignored with no message. The page is stored before the URL is
        // built because getRequestUrl reads the current page.
        if (currentpage<=dataSource.getMaxPage()) {
            dataSource.setCurrentPage(currentpage);
            String requestUrl = getRequestUrl();
            // When offline, only a toast is shown and no request is made.
            if (NetworkStatus.isNetworkConnected(mActivity)) {
                ColgNetwork.loadGetReqestToJsonString(requestUrl, new ColgNetwork.NetworkCallback() {
                    @Override
                    public void onHttpStringRecieve(JsonObject result) {
                        if (result != null) {
                            onParseBeanData(result);
                        } else {
                            //如果结果为空则为超时或无网络
                            if (mActivity != null) {
                                ToastUtil.showMessage(getResources().getString(R.string.socketTimeout), mActivity);
                            }
                        }
                    }
                });
            } else {
                ToastUtil.showMessage(getResources().getString(R.string.networkConnectErr), mActivity);
            }
        }
    }

    /**
     * 解析获取的数据，成功且有新数据时刷新列表，否则显示错误消息
     *
     * @param result 获取的json对象
     */
    protected void onParseBeanData(JsonObject result) {
        if (dataSource != null) {
            // parse returns the number of items read; with zero, the list is not refreshed and the
            // progress bar stays visible.
            int getItems = dataSource.parse(result);
            if (dataSource.isReadSuccecc()) {
                if (getItems > 0 && mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.getAdapter().notifyDataSetChanged();
                            manager.setCurrentStatus(PullLoadMoreManager.PullUpStatus.complete);
                            onPageInitComplete();
                        }
                    });
                }
            } else {
                ToastUtil.showMessage("错误代码:" + dataSource.errNo + "," + dataSource.errMsg, mActivity);
            }
        }
    }

    /**
     * 加载下一页内容
     */
    public void LoadNextPage() {
        //当前页小于最大页时加载下一页
        if (dataSource.getCurrentPage() < dataSource.getMaxPage()) {
            // Example: at page 2 of 5, page 3 is loaded; at page 5 of 5, the else branch holds the
            // page at 5 and reports no more.
            int newPage = dataSource.getCurrentPage()+1;
            LoadPage(newPage);
        } else {
            dataSource.setCurrentPage(dataSource.getMaxPage());
            manager.setCurrentStatus(PullLoadMoreManager.PullUpStatus.no_more);
        }
    }

    /**
     * 得到请求的URL
     *
     * @return 当前页的请求URL
     */
    public String getRequestUrl() {
        // Built from pid and dataSource's current page, so setting the page first changes the URL.
        return HttpJumper.GET_NEWS_LIST_PAGE_URL(pid, dataSource.getCurrentPage());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (autoLoad) {
            loadData();
        }
    }

    @Override
    public void loadData() {
        Init();

        // A new SystemParam is created on every loadData call.
        systemParam = new SystemParam(getActivity());
        //自动加载当进度条在显示时
        if (progressBar.getVisibility() == View.VISIBLE) {
            BindData();
        }
    }

    @Override
    public void setIsAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    @Override
    public boolean isLoadOnFocusEnable() {
        return autoLoad;
    }

    /**
     * 当页面初始化完毕后，可回调该方法执行一些操作。
     * 此处隐藏进度条，显示下拉刷新控件。若子类重写该方法记得调用super。
     */
    protected void onPageInitComplete() {
        progressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh() {
        // The data is cleared before page 1 is requested. setRefreshing(false) is called right
        // after LoadPage returns.
        cleanDatasource();
        LoadPage(1);
        swipeRefreshLayout.setRefreshing(false);
    }
}
