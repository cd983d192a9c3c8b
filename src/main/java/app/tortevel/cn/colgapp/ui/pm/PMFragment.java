/*
 * Hosts the private-message screens as child fragments in one container: a conversation list, a
 * detail thread for one user and a compose form, each found again by its tag. Opening a screen
 * hides the children under it and shows the new one, and pressBack reverses that by removing the
 * top child and showing the one below. The fields currentFragment and isTopView record which child
 * is on top. pressBack reads currentFragment only when isTopView is false, which only the two show
 * methods set, and both of them also set currentFragment.
 */
package app.tortevel.cn.colgapp.ui.pm;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.util.CommonUtil;

public class PMFragment extends Fragment implements View.OnClickListener {
    /**
     * These tags are used to add each child and to find it again in the child fragment manager,
     * and the same strings are stored in currentFragment and lastFragment.
     */
    protected static final String PMLIST_FRAGMENT_TAG= "pmlist";
    protected static final String PM_NEW_POST_FRAGMENT_TAG = "pmnewpost";
    protected static final String PMDETAIL_LIST_FRAGMENT_TAG = "pmdetaillist";
    protected static final String POST_REMINDER = "post_reminder";

    /**
     * Tag of the child now on top; it is null until a show method runs.
     */
    String currentFragment;
    String lastFragment;
    /**
     * True while the list is the visible child; in that state pressBack returns true and does
     * nothing else.
     */
    boolean isTopView = true;
    AppCompatActivity mActivity;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pm_layout, container, false);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction().setCustomAnimations(
                android.R.anim.fade_in, android.R.anim.fade_out);
        // load and show the list of pm, unless the child manager still holds it (the view is created anew)
        PMListFragment fragment = PMListFragment.newInstance(true);
        lastFragment = PMLIST_FRAGMENT_TAG;
        if (getChildFragmentManager().findFragmentByTag(PMLIST_FRAGMENT_TAG) == null)
            transaction.add(R.id.container, fragment, PMLIST_FRAGMENT_TAG).commit();

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity is not an AppCompatActivity.
        mActivity = (AppCompatActivity) activity;
    }


    /**
     * Hides whichever of the detail and list children exist and shows the compose child. The
     * compose child is created with targetName only if none is held yet, so an existing compose
     * child keeps its earlier target and the argument is then ignored.
     */
    public void showNewPMFragment(String targetName) {
        isTopView = false;
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        Fragment newPMFragment = fm.findFragmentByTag(PM_NEW_POST_FRAGMENT_TAG);
        Fragment detailPM = fm.findFragmentByTag(PMDETAIL_LIST_FRAGMENT_TAG);
        if(detailPM != null) transaction.hide(detailPM);
        Fragment listPM = fm.findFragmentByTag(PMLIST_FRAGMENT_TAG);
        if(listPM != null) transaction.hide(listPM);
        if(newPMFragment == null) {
            newPMFragment = PMNewPMFragment.newInstance(targetName);
            transaction.add(R.id.container, newPMFragment, PM_NEW_POST_FRAGMENT_TAG);
        }

        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).show(newPMFragment).commit();

        currentFragment = PM_NEW_POST_FRAGMENT_TAG;
    }


    /**
     * Always builds a new detail child for the given user id and name, adds it in one committed
     * transaction, then hides the list and shows the detail in a second one. The list stays in the
     * manager so pressBack can show it again.
     */
    public void showPMDetailFragment(String touid, String username) {
        isTopView = false;
        FragmentManager fm = getChildFragmentManager();
        Fragment listPM = fm.findFragmentByTag(PMLIST_FRAGMENT_TAG);

        FragmentTransaction transaction = fm.beginTransaction();
        Fragment detailPM = PMDetailFragment.newInstance(touid, username);
        transaction.add(R.id.container, detailPM, PMDETAIL_LIST_FRAGMENT_TAG).commit();

        fm.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .hide(listPM)
                .show(detailPM).commit();

        lastFragment = PMLIST_FRAGMENT_TAG;
        currentFragment = PMDETAIL_LIST_FRAGMENT_TAG;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes any soft keyboard a child opened once this screen stops.
        CommonUtil.hideInputMethod(mActivity);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Returns true when the list is already on top, leaving the back press to the caller, and
     * false after handling it by going back one level. From the detail it removes the detail and
     * shows the list. From compose it returns to the detail if one exists and reloads it, and
     * otherwise returns to the list.
     */
    public boolean pressBack() {
        boolean result = true;
        if(!isTopView) {
            CommonUtil.hideInputMethod(mActivity);
            FragmentManager fm = getChildFragmentManager();
            if(currentFragment.equals(PMDETAIL_LIST_FRAGMENT_TAG)) {
                Fragment listPM = fm.findFragmentByTag(PMLIST_FRAGMENT_TAG);
                Fragment detailPM = fm.findFragmentByTag(PMDETAIL_LIST_FRAGMENT_TAG);

                if(listPM != null) {
                    // The detail is removed rather than hidden because showPMDetailFragment adds a
                    // new child under the same tag each time, and findFragmentByTag could
                    // otherwise return an older one.
                    fm.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                            .remove(detailPM)
                            .show(listPM).commit();
                }
                isTopView = true;

            } else {
                Fragment detailPM = fm.findFragmentByTag(PMDETAIL_LIST_FRAGMENT_TAG);
                Fragment currentPM = fm.findFragmentByTag(currentFragment);
                Fragment listPM = fm.findFragmentByTag(PMLIST_FRAGMENT_TAG);
                // when new message posted or cancel, back to detail
                if(detailPM != null) {
                    // isTopView stays false in this branch because the detail child still sits
                    // above the list.
                    fm.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                            .remove(currentPM)
                            .show(detailPM).commit();

                    PMDetailFragment pmDetailFragment =(PMDetailFragment) detailPM;
                    pmDetailFragment.loadData(0); // load the latest pm

                } else if(listPM != null) { // back to pm_list if detail doesn't exist
                    fm.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                            .remove(currentPM)
                            .show(listPM).commit();
                    isTopView = true;
                }
                // This is set even when returning to the list; in that case isTopView is true, so
                // the next pressBack does not read it.
                currentFragment = PMDETAIL_LIST_FRAGMENT_TAG;
            }
            result = false;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // Any view that has this fragment as its click listener acts as a back button.
        pressBack();
    }
}
