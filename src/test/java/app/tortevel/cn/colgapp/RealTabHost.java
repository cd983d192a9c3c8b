package app.tortevel.cn.colgapp;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code: Robolectric's default shadow looks the tab widget up in the activity, where a tab
 * host inflated by a fragment (MainTabFragment's) is not yet attached; its tab specs keep their indicator to itself.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * An empty shadow with no methods, so the real TabSpec code runs.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
