/*
 * Lays out a row of drop-down headers, one per adapter position with a divider line between
 * neighbours, and opens a popup when a header is released. Pressing a header tints its text.
 * Releasing it stores the header as currentTouchView, swaps in the selected arrow and calls
 * popupSelections. popupSelections creates one PopupWindow lazily and asks setUpPopupSection to
 * fill it while it is not showing. Here setUpPopupSection is empty, so subclasses supply the popup
 * content and report picks through DropDownItemClickListener.
 */
package app.tortevel.cn.colgapp.splitinfo.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;

public class DropDownGroupView extends LinearLayout implements View.OnClickListener, View.OnTouchListener {
    Drawable drawable;
    Drawable rotatedDrawable;
    LinearLayout window;
    DropDownGroupAdapter listAdapter;
    boolean handleClose = false;
    TextView currentTouchView;
    DropDownItemClickListener onClickListener;
    protected PopupWindow popupWindow;
    public DropDownGroupView(Context context) {
        this(context, null);
    }

    public DropDownGroupView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DropDownGroupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Decodes the left arrow and a copy turned 90 degrees, keeping both as drawables.
     */
    void init(){
        /**
         * 获取并旋转箭头方向的图片
         */
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.arrow_left);
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
        drawable = new BitmapDrawable(getContext().getResources(),bitmap);
        rotatedDrawable = new BitmapDrawable(getContext().getResources(),rotatedBitmap);
    }

    @Override
    public void onClick(View v) {

    }

    public void setSpinnerTypeName(String[] typeName){
    }


    /**
     * Expects at least one position, since the last header is added after the loop. For three
     * groups the children are header 0, line, header 1, line, header 2. Each call appends to any
     * existing children.
     */
    public void setAdapter(DropDownGroupAdapter listAdapter) {
        this.listAdapter = listAdapter;
        int count = listAdapter.getCount();

        for (int i = 0; i < count - 1; i++) {
            addView(createView(i));

            addView(createLine());
        }

        addView(createView(count - 1));
    }
    /**
     * Tag carried by popup rows: group and position tell the listener which option was picked, and
     * the fields stay -1 until set.
     */
    public static class ViewHolder{
        public int group = -1;
        public int position = -1;
        public int require = -1;
        public String getTextString(){
            return null!=textView?textView.getText().toString():null;
        }
        public TextView textView;
    }

    public void setOnItemClickListener(DropDownItemClickListener listener){
        this.onClickListener = listener;
    }

    /**
     * The adapter's view must be a TextView with id spinner_item_text, because its text is found
     * by that id and onTouch casts the touched view to TextView.
     */
    View createView(int group){
        View v = listAdapter.getView(group, null, this);
        TextView textView = (TextView) v.findViewById(R.id.spinner_item_text);
        String typeName = listAdapter.getTypeName(group);
        textView.setText(typeName);
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.is_spinner_arrow, 0);

        // Weight 1 splits the row width equally among headers.
        v.setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT, 1));
        v.setOnTouchListener(this);
        // This Integer tag is the group index that onTouch reads back.
        v.setTag(group);
        return v;
    }

    View createLine() {
        View v ;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = inflater.inflate(R.layout.hor_line,this,false);
        return v;
    }


    public boolean isItemShwon(){
        return popupWindow!=null &&popupWindow.isShowing();
    }

    public void closeItem() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
    protected void setUpPopupSection(int group){

    }
    /**
     * Show the property popup window when a property is selected
     */
    protected void popupSelections(final int group) {
        // One PopupWindow is made on first use and reused for every group; it takes neither focus
        // nor outside touches.
        if (popupWindow == null) {
            popupWindow = new PopupWindow(getContext()) {
            };
            popupWindow.setOutsideTouchable(false);
            popupWindow.setFocusable(false);
        }
        // While the popup is showing, releasing a header does not rebuild it.
        if (!popupWindow.isShowing()) {
            setUpPopupSection(group);
        }

    }

    /**
     * Consumes down, up and cancel, and returns false for other actions. The colour set on down is
     * reset here only on cancel; after up it stays until the subclass's dismiss handling restores
     * it.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        final int action = event.getAction();
        final TextView tv = (TextView) view;
        int group = (Integer)view.getTag();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Put the view the pressed state
                tv.setTextColor(Color.parseColor("#B3E5FC"));
                break;

            case MotionEvent.ACTION_UP:
                // The released header becomes currentTouchView, which popup rows write the picked
                // text into.
                currentTouchView = (TextView) view;
                currentTouchView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.is_spinner_arrow_selected, 0);
                popupSelections(group);
                break;

            case MotionEvent.ACTION_CANCEL:
                tv.setTextColor(Color.parseColor("#000000"));
                break;

            default:
                return false;
        }
        return true;
    }

    public interface DropDownItemClickListener{
        void onItemClick(View v);
    }

}
