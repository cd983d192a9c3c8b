/*
 * Adds one-shot companion views to the framework MediaController. showOnce makes a view visible
 * and shows the controller; the next hide sets every such view to GONE and forgets it, so each one
 * appears only for one showing.
 */
package app.tortevel.cn.colgapp.video;

import android.content.Context;
import android.view.View;
import android.widget.MediaController;

import java.util.ArrayList;

public class AndroidMediaController extends MediaController implements IMediaController {
    private ArrayList<View> mShowOnceArray = new ArrayList<>();

    public AndroidMediaController(Context context, boolean useFastForward) {
        super(context, useFastForward);
    }

    @Override
    public void hide() {
        super.hide();
        for (View view : mShowOnceArray) {
            view.setVisibility(View.GONE);
        }
        // The list is cleared so later hides do not touch views from an earlier showing.
        mShowOnceArray.clear();
    }

    @Override
    public void showOnce(View view) {
        mShowOnceArray.add(view);
        view.setVisibility(View.VISIBLE);
        show();
    }
}
