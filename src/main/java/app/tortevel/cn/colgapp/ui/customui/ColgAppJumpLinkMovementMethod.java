/*
 * Touch handling for TextViews with clickable spans: a URL span is shown pressed on down and
 * clicked on up, an image span is clicked on up, and every other touch goes to LinkMovementMethod.
 */
package app.tortevel.cn.colgapp.ui.customui;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

public class ColgAppJumpLinkMovementMethod extends LinkMovementMethod {
    private ClickableURLSpan pressedSpan;

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        // A cancelled gesture restores the pressed colour without clicking.
        if (action == MotionEvent.ACTION_CANCEL && pressedSpan != null) {
            pressedSpan.onResumeColor();
            pressedSpan = null;
        }
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(widget, buffer, event);
        }
        // Moves the touch point into text coordinates by removing padding and adding scroll, then
        // finds the character offset under it.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);

        ClickableURLSpan[] urls = buffer.getSpans(off, off, ClickableURLSpan.class);
        ClickableImageSpan[] images = buffer.getSpans(off, off, ClickableImageSpan.class);
        if (action == MotionEvent.ACTION_DOWN) {
            if (urls.length > 0) {
                pressedSpan = urls[0];
                pressedSpan.onPress();
                return true;
            }
            // Claiming the down event for an image span keeps the following up event coming here.
            return images.length > 0 || super.onTouchEvent(widget, buffer, event);
        }
        // On up the pressed look is reset even if the finger has left the span.
        if (pressedSpan != null) {
            pressedSpan.onResumeColor();
            pressedSpan = null;
        }
        // A URL span wins over an image span at the same offset.
        if (urls.length > 0) {
            urls[0].onClick(widget);
            return true;
        }
        if (images.length > 0) {
            images[0].onClick();
            return true;
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
