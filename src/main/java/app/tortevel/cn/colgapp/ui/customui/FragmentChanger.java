/*
 * Switches between fragments in one container by index. Each index's fragment is created on first
 * use by the subclass's initiateFragment and tagged "containerID-index". Later switches find it by
 * tag and hide or show it rather than replacing it, so its state is kept. The constructor adds
 * index 0 at once, so initiateFragment runs from the superclass constructor, before the subclass's
 * own fields are set.
 */
package app.tortevel.cn.colgapp.ui.customui;

import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import app.tortevel.cn.colgapp.R;

/**
 * 通过隐藏/显示来切换碎片，隐藏的碎片不会从Activity中移除
 */

public abstract class FragmentChanger {
    FragmentManager fragmentManager;
    int containerID;
    //当前碎片INDEX，从0开始
    int currentFragmentIndex;

    /**
     * @param containerID     fragment要放入的布局ID
     */
    public FragmentChanger(FragmentManager fragmentManager, @IdRes int containerID) {
        this.fragmentManager = fragmentManager;
        this.containerID = containerID;
        currentFragmentIndex = 0;
        // The tag format, container ID, a dash, then the index, must match the lookups in
        // showFragment.
        String tag = containerID + "-" + currentFragmentIndex;
        fragmentManager.beginTransaction().add(containerID, initiateFragment(currentFragmentIndex), tag).commit();
    }

    public void showFragment(int targetFragmentIndex) {
        // Asking for the index already shown does nothing.
        if (currentFragmentIndex != targetFragmentIndex) {
            String currentTag = containerID + "-" + targetFragmentIndex;
            String lastTag = containerID + "-" + currentFragmentIndex;
            currentFragmentIndex = targetFragmentIndex;
            Fragment showFragment = fragmentManager.findFragmentByTag(currentTag);
            Fragment hideFragment = fragmentManager.findFragmentByTag(lastTag);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.abc_shrink_fade_out_from_bottom);
            // Hidden, not removed, so returning to it later reuses the same instance.
            if (null != hideFragment) {
                ft.hide(hideFragment);
            }
            // On the first visit to an index the fragment is created and added under its tag;
            // later visits find it and only show it.
            if (null == showFragment) {
                showFragment = initiateFragment(targetFragmentIndex);
                ft.add(containerID, showFragment, currentTag);
            } else {
                ft.show(showFragment);
            }
            ft.commit();
        }
    }

    public abstract Fragment initiateFragment(int targetFragmentIndex);
}
