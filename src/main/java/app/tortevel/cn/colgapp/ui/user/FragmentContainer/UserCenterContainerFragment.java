package app.tortevel.cn.colgapp.ui.user.FragmentContainer;

import app.tortevel.cn.colgapp.ui.base.BaseContainerFragment;

/** 帐号标签页的容器（MainTabFragment.onActivityResult 按此类型取出；标签页现为 UserCenter） */
public class UserCenterContainerFragment extends BaseContainerFragment {
}
