/*
 * Lets the user pick one of four font sizes, either through an AlertDialog with single-choice
 * items or through a reusable PopupWindow holding a ListView. Both paths read the current choice
 * through UserInfoData.getFontSizeIndex, store the picked FONT_SIZE_TYPE by list position, notify
 * the optional iFontSizeChangeListener and close themselves. The popup path also dims the activity
 * window to 0.4 alpha while shown and restores full alpha on dismiss. Positions map straight onto
 * FONT_SIZE_TYPE.values() order, so the four labels and the enum must keep the same order and
 * length.
 */
package app.tortevel.cn.colgapp.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.data.UserInfoData;

public class FontSizeSelectionWindow {

    /**
     * Used for the dialog builder, inflation and window attributes, and passed to UserInfoData to
     * read and store the setting.
     */
    Activity mActivity;
    public FontSizeSelectionWindow(Activity activity){
        mActivity=activity;
    }
    /**
     * Builds a new dialog on each call with the stored index preselected; tapping an item stores
     * it at once and closes the dialog, so there is no confirm button and the negative button only
     * cancels.
     */
    public void showFontSetting(final iFontSizeChangeListener fontSizeChangeListener){
        AlertDialog.Builder adb=new AlertDialog.Builder(mActivity);
        final CharSequence[] items=new CharSequence[]{"小","中","大","超大"};
        int index= UserInfoData.getFontSizeIndex(mActivity);
        adb.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped position, e.g. tapping 大 gives 2 and stores values()[2];
                // storing comes before the callback so the listener can read the new size.
                UserInfoData.SET_USER_FONT_SIZE(UserInfoData.FONT_SIZE_TYPE.values()[which],mActivity);
                if (fontSizeChangeListener!=null)fontSizeChangeListener.onFontSizeChanged();
                dialog.dismiss();
            }
        });
        adb.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        adb.setTitle("设置字体大小");
        adb.show();

    }

    /**
     * Created on the first popWindow call and reused afterwards, together with its inflated
     * content view.
     */
    private PopupWindow popuWindow;
    private View contentView;
    /**
     * Shows the popup centered over parent's window; a new adapter is set on each call, so every
     * row rereads the stored index when it is drawn.
     */
    public void popWindow(View parent, final iFontSizeChangeListener fontSizeChangeListener){
        final Activity activity=this.mActivity;

        if(popuWindow==null){
            contentView=LayoutInflater.from(mActivity).inflate(R.layout.font_size_pop_window,null);
            popuWindow =new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        ColorDrawable cd=new ColorDrawable(Color.TRANSPARENT);
        popuWindow.setBackgroundDrawable(cd);
        // Dims the whole activity window; the dismiss listener set below puts alpha back to 1.
        WindowManager.LayoutParams lp=activity.getWindow().getAttributes();
        lp.alpha=0.4f;
        activity.getWindow().setAttributes(lp);
        ListView lv=(ListView)contentView.findViewById(R.id.font_setting_list);
        BaseAdapter fontSizeSelectionAdapter=new BaseAdapter(){
            @Override
            public int getCount() {
                // One row per enum value, while getView only has labels for positions 0 to 3.
                return UserInfoData.FONT_SIZE_TYPE.values().length;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Each row is inflated fresh instead of reusing convertView, so no checked state
                // carries over from a recycled row.
                final CheckedTextView checkedTextView=(CheckedTextView)mActivity.getLayoutInflater().inflate(R.layout.font_size_selection_item,parent,false);
                int index= UserInfoData.getFontSizeIndex(mActivity);
                if(position==index){
                    checkedTextView.setChecked(true);
                }
                checkedTextView.setText(new CharSequence[]{"小","中","大","超大"}[position]);
                checkedTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserInfoData.SET_USER_FONT_SIZE(UserInfoData.FONT_SIZE_TYPE.values()[position],mActivity);
                        if (fontSizeChangeListener!=null)fontSizeChangeListener.onFontSizeChanged();
                        // Dismissing runs the OnDismissListener, which undoes the dimming.
                        popuWindow.dismiss();
                    }
                });
                return checkedTextView;
            }
        };
        lv.setAdapter(fontSizeSelectionAdapter);
        popuWindow.setOutsideTouchable(true);
        // A background drawable plus focusable and outside-touchable lets a tap outside the popup
        // or the back key dismiss it.
        popuWindow.setFocusable(true);
        popuWindow.showAtLocation(parent,Gravity.CENTER,0,0);
        popuWindow.update();
        // Runs on every dismissal, whether from a row click or an outside tap.
        popuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp=activity.getWindow().getAttributes();
                lp.alpha=1f;
                activity.getWindow().setAttributes(lp);
            }
        });
    }
    /**
     * Called after a new size has been stored, from either the dialog or the popup.
     */
    public interface iFontSizeChangeListener {
        void onFontSizeChanged();
    }
}
