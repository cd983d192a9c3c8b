/*
 * Image span that sends clicks to an optional listener and passes itself along. The span never
 * calls onClick on its own, so the code handling touches on the text must call it.
 */
package app.tortevel.cn.colgapp.ui.customui;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class ClickableImageSpan extends ImageSpan {
    onImageClickListener onImageClickListener;

    public ClickableImageSpan(Drawable d, String source) {
        super(d, source);
    }

    public void setOnImageClickListener(ClickableImageSpan.onImageClickListener onImageClickListener) {
        this.onImageClickListener = onImageClickListener;
    }

    public ClickableImageSpan(Drawable d) {
        super(d);
    }

    public void onClick() {
        // With no listener set, the click is ignored.
        if (onImageClickListener != null) {onImageClickListener.onImageClick(this);}
    }
    public interface onImageClickListener {
        void onImageClick(ClickableImageSpan clickableImageSpan);
    }
}
