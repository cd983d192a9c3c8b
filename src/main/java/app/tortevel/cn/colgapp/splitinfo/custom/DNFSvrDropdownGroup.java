/*
 * Fills the popup for one touched group. Group 0 gets a full-screen server list split into letter
 * sections, and every other group gets a plain list of its options over a translucent backdrop.
 * Both lists come from listAdapter.getDropDownData, are wrapped in a fresh BaseAdapter on each
 * opening, and are shown below the whole group view. A tap on a row dismisses the popup, copies
 * the row's text into currentTouchView (the header that was released), and passes the row view to
 * onClickListener with its ViewHolder carrying group and position. Dismissal restores the header's
 * arrow and colour and the window alpha.
 */
package app.tortevel.cn.colgapp.splitinfo.custom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.util.ChineseUtil;

import java.util.ArrayList;

public class DNFSvrDropdownGroup extends DropDownGroupView {
    public DNFSvrDropdownGroup(Context context) {
        super(context);
    }

    public DNFSvrDropdownGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DNFSvrDropdownGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void setUpPopupSection(final int group){
        super.setUpPopupSection(group);
        // The cast holds only when the view was inflated with an Activity context. It happens
        // before the try, so a ClassCastException here is not caught below.
        final Activity activity = (Activity) getContext();
        // This list is used for the non-server groups; group 0 replaces it with the list inside
        // its inflated layout.
        ListView lv = new ListView(activity);
        lv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final String[] strs = listAdapter.getDropDownData(group);
        try {
            View windowView;
            BaseAdapter baseAdapter;
            if(group==0){
                final String[] mStrs = listAdapter.getDropDownData(0);
                /**
                 * 游戏服务器列表，按首字母分section
                 */
                popupWindow.setWindowLayoutMode(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                windowView = inflater.inflate(R.layout.is_svr_select_list,DNFSvrDropdownGroup.this,false);
                lv = (ListView)windowView.findViewById(R.id.svr_list);
                // Starting at char 0 makes the first item open a section whenever its first letter
                // is not char 0.
                char currentLetter = 0;
                final ArrayList<String> svrList = new ArrayList<>();
                // Sections follow runs of equal letters, not a sort. Items whose letters come out
                // A, A, B, A give secA, item, item, secB, item, secA, item, so each letter appears
                // once only if the names arrive grouped by letter.
                for(int i=0;i<mStrs.length;i++){
                    String item = mStrs[i];
                    // An empty name throws at charAt(0). The catch at the end prints it, and no
                    // popup is shown.
                    char itemLetter = Character.toUpperCase(ChineseUtil.getFirstLetter(item.charAt(0)));
                    if( currentLetter != itemLetter){
                        //添加一个section
                        currentLetter = itemLetter;
                        // Section markers share the list with names and carry the prefix sec, so
                        // getItemViewType can tell them apart and getView can strip it again.
                        svrList.add("sec"+itemLetter);
                    }
                    svrList.add(item);
                }
                baseAdapter = new BaseAdapter() {

                    @Override
                    public int getCount() {
                        return svrList.size();
                    }

                    @Override
                    public Object getItem(int position) {
                        return svrList.get(position);
                    }

                    @Override
                    public long getItemId(int position) {
                        return position;
                    }

                    @Override
                    public int getViewTypeCount() {
                        /**
                         * 不同的item布局用于显示section和item，加以区分
                         * section显示字母，item显示服务器名称
                         */
                        return 2;
                    }

                    @Override
                    public int getItemViewType(int position) {
                        String item = (String) getItem(position);
                        // The test is on the prefix alone, so any entry starting with sec takes
                        // type 0.
                        return item.startsWith("sec")? 0 : 1;
                    }

                    @Override
                    public View getView(int position, View mConvertView, ViewGroup parent) {
                        ViewHolder holder;
                        int type = getItemViewType(position);
                        // The ListView recycles views per type, so a convert view already has the
                        // layout and holder for this row's type; only new views are inflated and
                        // wired.
                        if(mConvertView==null){
                            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            holder = new ViewHolder();
                            switch (type){
                                case 0:
                                    //字母section
                                    mConvertView = inflater.inflate(R.layout.is_letter_list_item,parent,false);
                                    holder.textView = (TextView) mConvertView.findViewById(R.id.textView);
                                    break;
                                case 1:
                                    //服务器名称
                                    mConvertView = inflater.inflate(R.layout.is_category_spinner_item,parent,false);
                                    // This final copy is needed because the anonymous listener
                                    // cannot capture the reassigned parameter.
                                    final View mCovertView = mConvertView;
                                    holder.textView = (TextView)mConvertView.findViewById(R.id.spinner_item_text);
                                    mConvertView.setOnClickListener(new OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            popupWindow.dismiss();
                                            // The holder is read at click time instead of being
                                            // captured, because a recycled row is rebound to other
                                            // positions and holder.position holds the latest one.
                                            ViewHolder holder = (ViewHolder) mCovertView.getTag();
                                            DNFSvrDropdownGroup.this.currentTouchView.setText((String) getItem(holder.position));
                                            if(onClickListener!=null){
                                                // Group 0 marks the pick as coming from the server
                                                // list.
                                                holder.group = 0;
                                                mCovertView.setTag(holder);
                                                onClickListener.onItemClick(mCovertView);
                                            }
                                        }
                                    });
                                    break;
                            }
                            mConvertView.setTag(holder);
                        }else{
                            holder = (ViewHolder) mConvertView.getTag();
                        }
                        switch(type){
                            case 0:
                                // Drops the three-character sec prefix, so secB shows as B.
                                holder.textView.setText(svrList.get(position).substring(3));
                                break;
                            case 1:
                                holder.textView.setText(svrList.get(position));
                                break;
                        }
                        // This is stored on every bind, new or recycled, so click handlers see the
                        // row's current position.
                        holder.position = position;
                        return mConvertView;
                    }
                };
            }else{
                // Other groups use the same full-window size but add a translucent dark backdrop
                // behind the list.
                popupWindow.setWindowLayoutMode(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);

                popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#55000000")));
                baseAdapter = new BaseAdapter() {

                    @Override
                    public int getCount() {
                        return strs.length;
                    }

                    // getItem returns null here, so row text is taken straight from strs by
                    // position.
                    @Override
                    public Object getItem(int position) {
                        return null;
                    }

                    @Override
                    public long getItemId(int position) {
                        return position;
                    }

                    @Override
                    public View getView(int position, View mConvertView, final ViewGroup parent) {
                        ViewHolder holder;
                        if(mConvertView==null){
                            holder = new ViewHolder();
                            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            mConvertView = inflater.inflate(R.layout.is_category_spinner_item,parent,false);
                            // The inflated item layout is itself the TextView, so it serves as
                            // both the row view and the holder's text.
                            TextView textView = holder.textView = (TextView)mConvertView;
                            final View mCovertView = mConvertView;
                            final ViewHolder finalHolder = holder;
                            textView.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    popupWindow.dismiss();
                                    ViewHolder holder = (ViewHolder) mCovertView.getTag();
                                    DNFSvrDropdownGroup.this.currentTouchView.setText(strs[holder.position]);
                                    if(onClickListener!=null){
                                        // The position is recomputed from the ListView, and group
                                        // is set to 1 for whichever non-server group is open.
                                        finalHolder.position = ((ListView)parent).getPositionForView(mCovertView);
                                        finalHolder.group = 1;
                                        onClickListener.onItemClick(mCovertView);
                                    }
                                }
                            });
                            mConvertView.setTag(holder);
                        }else{
                            holder = (ViewHolder)mConvertView.getTag();
                        }
                        holder.textView.setText(strs[position]);
                        holder.position = position;
                        return mConvertView;
                    }

                };
                // The bare ListView is the whole popup content here, unlike the inflated layout
                // used for group 0.
                windowView = lv;
            }

            baseAdapter.notifyDataSetChanged();
            // Both lists get a 1-pixel grey divider.
            lv.setDivider(new ColorDrawable(Color.parseColor("#b6b6b6")));
            lv.setDividerHeight(1);
            lv.setAdapter(baseAdapter);
            popupWindow.setContentView(windowView);
            // The popup is anchored under the whole group view, not under the touched header.
            popupWindow.showAsDropDown(DNFSvrDropdownGroup.this);
            // The animation style is set after showing, and update() applies the changed settings
            // to the window already on screen.
            popupWindow.setAnimationStyle(R.style.is_popupwindow);
            popupWindow.update();
            // The listener is replaced on every opening; it undoes the opened look that onTouch
            // gave the header.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    // Records that the popup has closed.
                    handleClose = true;
                    currentTouchView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.is_spinner_arrow, 0);
                    currentTouchView.setTextColor(Color.parseColor("#000000"));

                    // Puts the activity window back to full opacity.
                    WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                    lp.alpha = 1.0f;
                    activity.getWindow().setAttributes(lp);
                }
            });
        } catch (Exception e) {
            // Any failure while building or showing the popup is printed and otherwise ignored.
            e.printStackTrace();
        }
    }
}
