/*
 * Shows and hides an EmotionFragment inside a parent fragment's child container R.id.container.
 * The fragment is built on the first show and then kept and toggled with show/hide transactions. A
 * caller must pass an activity to attachToFragment before the first show, because that activity is
 * used to hide the soft keyboard. isEmtionWindowShow reports the last show or hide request.
 */
package app.tortevel.cn.colgapp.ui.threads.emotion;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.util.CommonUtil;

public class EmotionManager {
    Activity mActivity;
    EmotionFragment emotionFragment;

    /**
     * Set by the last showEmotionFragment or hideEmotion call; it is not read back from the
     * fragment's real visibility.
     */
    boolean isEmotionWindowShow = false;

    EmotionWatcher watcher;

    private EmotionManager() {

    }

    public EmotionManager(@NonNull EmotionWatcher watcher) {
        this.watcher = watcher;
    }

    /**
     * Stores the activity that showEmotionFragment uses to hide the keyboard.
     */
    public void attachToFragment(Activity activity) {
        mActivity = activity;
    }

    public void showEmotionFragment(Fragment parent) {
        CommonUtil.hideInputMethod(mActivity);
        isEmotionWindowShow = true;
        // The first call creates the fragment and adds it with replace. Later calls only show it,
        // and only if it is not already visible.
        if (emotionFragment == null) {
            emotionFragment = new EmotionFragment();
            emotionFragment.setOnEmotionSelectedListener(watcher);
            parent.getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, emotionFragment)
                    .commit();
        } else {
            if (!emotionFragment.isVisible()) {
                parent.getChildFragmentManager()
                        .beginTransaction()
                        .show(emotionFragment)
                        .commit();
            }
        }
    }

    public boolean isEmtionWindowShow() {
        return isEmotionWindowShow;
    }

    public void hideEmotion(Fragment parent) {
        if (emotionFragment != null) {
            if (emotionFragment.isVisible()) {
                parent.getChildFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                        .hide(emotionFragment)
                        .commit();
            }
        }
        // Cleared even if no fragment was ever created.
        isEmotionWindowShow = false;
    }
}
