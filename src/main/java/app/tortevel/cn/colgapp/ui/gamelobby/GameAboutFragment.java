/*
 * Shows a fixed page for the third tab of the game detail screen: it only inflates
 * game_about_layout into basicLayout and loads no data.
 */
package app.tortevel.cn.colgapp.ui.gamelobby;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.ui.base.ActivitySafeFragment;

public class GameAboutFragment extends ActivitySafeFragment{

    public static GameAboutFragment newInstance() {
        return new GameAboutFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        basicLayout=inflater.inflate(R.layout.game_about_layout,container,false);
        return basicLayout;
    }
}
