/*
 * Link span that passes its URL to an optional listener when clicked, and draws it underlined:
 * blue normally, gray while pressed. onPress and onResumeColor change the color and redraw through
 * the paint kept from the first updateDrawState call. Every redraw also invalidates the hosting
 * TextView so the new color shows.
 */
package app.tortevel.cn.colgapp.ui.customui;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

public class ClickableURLSpan extends ClickableSpan {

    private String mUrl;
    ClickableURLSpan.onUrlClickListener onUrlClickListener;
    TextView tv;
    private int linkColor;
    private TextPaint textpaint;

    public ClickableURLSpan(String url, TextView tv) {
        mUrl = url;
        this.tv=tv;
        linkColor=Color.BLUE;
    }

    public void setOnUrlClickListener(ClickableURLSpan.onUrlClickListener onUrlClickListener) {
        this.onUrlClickListener = onUrlClickListener;
    }

    @Override
    public void onClick(View widget) {
        if (onUrlClickListener != null) {onUrlClickListener.onUrlClick(mUrl);}
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        if (ds==null){ds=new TextPaint();}
        // Keeps the first paint it is given so that press and release can recolor it later. Before
        // the first draw, textpaint is null and the line above supplies a fresh paint instead.
        if (textpaint==null) {textpaint = ds;}
        ds.setColor(linkColor);
        ds.setUnderlineText(true);
        tv.invalidate();
    }

    public void onPress() {
        linkColor=Color.GRAY;
        updateDrawState(textpaint);
    }

    public void onResumeColor() {
        linkColor=Color.BLUE;
        updateDrawState(textpaint);
    }
    public interface onUrlClickListener {
        void onUrlClick(String url);
    }
}
