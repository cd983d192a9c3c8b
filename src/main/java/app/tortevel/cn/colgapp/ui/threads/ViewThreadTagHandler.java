/*
 * Html tag callback that prints each tag's name and whether it opens or closes to standard output,
 * leaving the Editable output unchanged.
 */
package app.tortevel.cn.colgapp.ui.threads;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

public class ViewThreadTagHandler implements Html.TagHandler {
    String replyTagString = "<div class=\"reply_wrap\">";

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        System.out.println("opening = " + opening);
        System.out.println("tag = " + tag);
    }
}
