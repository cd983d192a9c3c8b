/*
 * Declares the show, hide, anchoring and player-binding calls a media controller must offer,
 * matching those of android.widget.MediaController.
 */
package app.tortevel.cn.colgapp.video;

import android.view.View;
import android.widget.MediaController;

public interface IMediaController {

    void hide();

    boolean isShowing();

    void setAnchorView(View view);

    void setEnabled(boolean enabled);

    void setMediaPlayer(MediaController.MediaPlayerControl player);

    void show(int timeout);

    void show();

    void showOnce(View view);


}
