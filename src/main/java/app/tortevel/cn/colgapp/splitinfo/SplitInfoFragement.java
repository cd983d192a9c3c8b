/*
 * Builds the split-info home screen: a banner that auto-scrolls endlessly over three images, an
 * indicator tied to it, and a six-tile grid whose taps either open another screen or show a toast.
 * onCreateView inflates the layout and wires the grid adapter and the pager. It then records the
 * display size in the shared size field, which Adapter.getView reads to make each tile one third
 * of the screen width. ImageAdapter makes the pager look endless by reporting Integer.MAX_VALUE
 * pages and folding each position onto the real views with a modulo. Press feedback comes from
 * recolouring each tile's own background.
 */
package app.tortevel.cn.colgapp.splitinfo;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.ui.base.ActivitySafeFragment;
import app.tortevel.cn.colgapp.ui.iInfinityAdapterCount;
import app.tortevel.cn.colgapp.util.ToastUtil;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;

public class SplitInfoFragement extends ActivitySafeFragment {
    /**
     * Screen size in pixels, filled by onCreateView and read by every getView call to size the
     * grid tiles.
     */
    Point size = new Point();

    GridView gridView;
    PageIndicator mIndicator;
    AutoScrollViewPager viewPager;

    /**
     * Tile labels indexed by grid position, and getCount takes the tile count from this array.
     * gridTextRes holds the icon for the same position, so both arrays must keep the same length
     * and order.
     */
    String[] gridText = {"日常组队", "安图恩组队", "其他", "发布信息", "我的发布", "我的收藏"};
    int[] gridTextRes = { R.drawable.is_ic_antuen_team,  R.drawable.is_ic_antuen_team , R.drawable.is_ic_other,
            R.drawable.is_ic_issue, R.drawable.is_ic_my_issues, R.drawable.is_ic_my_favor };
    /**
     * Banner images in display order; ImageAdapter cycles through them, so adding an entry here
     * adds a page to the loop.
     */
    int[] imgRes = {R.drawable.pager1, R.drawable.pager2, R.drawable.pager1};

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // basicLayout and mActivity are inherited from ActivitySafeFragment and are used by both
        // adapters below.
        basicLayout = inflater.inflate(R.layout.is_main_layout, container, false);
        gridView = (GridView) basicLayout.findViewById(R.id.is_grid);
        gridView.setAdapter(new Adapter());
        viewPager = (AutoScrollViewPager) basicLayout.findViewById(R.id.top_viewpager);
        mIndicator = (PageIndicator) basicLayout.findViewById(R.id.indicator);
        // One ImageView per banner image, built once and reused for every virtual page, because
        // ImageAdapter never creates new views.
        ArrayList<ImageView> arrayList = new ArrayList<>();
        for (int i = 0; i < imgRes.length; i++) {
            ImageView img = new ImageView(mActivity);
            img.setLayoutParams(new ViewPager.LayoutParams());
            img.setImageResource(imgRes[i]);
            img.setScaleType(ImageView.ScaleType.FIT_XY);
            arrayList.add(img);
        }
        ImageAdapter imageAdapter = new ImageAdapter(arrayList);
        // With Integer.MAX_VALUE virtual pages, page 1073741823 folds to 1073741823 % 3 = 0 in
        // instantiateItem, so the banner opens on the first image.
        viewPager.setAdapter(imageAdapter);
        // start in the middle of the virtual page range so it can scroll both ways
        viewPager.setCurrentItem(1073741823);
        viewPager.setAutoScrollDurationFactor(200);
        viewPager.setSlideBorderMode(0);
        viewPager.setAutoScrollDurationFactor(5);
        viewPager.startAutoScroll();
        // setViewPager needs the pager to already have its adapter, hence this call comes after
        // setAdapter.
        mIndicator.setViewPager(viewPager);
        // The grid calls getView only when it lays out, which happens after this method returns,
        // so size is filled before the first tile is sized.
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        return basicLayout;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Grid adapter for the six tiles: position indexes gridText and gridTextRes, and the switch in
     * getView maps each position to its tap action.
     */
    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return gridText.length;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view already has its own mutated background, so inflation and mutate
            // happen only for new views.
            if (convertView == null) {
                convertView = mActivity.getLayoutInflater().inflate(R.layout.is_grid_item, parent, false);
                // a shared shape: pressing one tile must not colour the others
                convertView.getBackground().mutate();
            }
            ImageView img = (ImageView) convertView.findViewById(R.id.is_ic_img);
            TextView textView = (TextView) convertView.findViewById(R.id.is_ic_text);
            img.setImageResource(gridTextRes[position]);
            textView.setText(gridText[position]);
            // Each tile gets a third of the screen width; for example, a 1080-pixel-wide display
            // gives 360-pixel tiles.
            int width = size.x;
            ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
            layoutParams.width = (width / 3);
            convertView.setLayoutParams(layoutParams);

            // The listener is rebuilt on every call because a recycled view may come back at a
            // different position and must not keep its old action. Position 1 opens
            // InfoCategoryActivity for the team-up module, position 3 opens IssueActivity, and
            // positions 0, 2, 4 and 5 show a toast.
            View.OnClickListener onClickListener = null;
            switch (position) {
                case 0:
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ToastUtil.showMessage("暂未开放！别点了",mActivity);
                        }
                    };
                    break;
                case 1:
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mActivity, InfoCategoryActivity.class);
                            // The moduleType extra tells InfoCategoryActivity which module to
                            // show; the same constant is the module segment in
                            // SplitInfoHttpJumper's team list URLs.
                            intent.putExtra("moduleType",SplitInfoHttpJumper.TYPE_TEAM_ANTON);
                            startActivity(intent);
                        }
                    };
                    break;
                case 2:
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ToastUtil.showMessage("暂未开放！别点了",mActivity);
                        }
                    };
                    break;
                case 3:
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            jumpToActivity(IssueActivity.class);
                        }
                    };
                    break;
                case 4:
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ToastUtil.showMessage("暂未开放！别点了",mActivity);
                        }
                    };
                    break;
                case 5:
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ToastUtil.showMessage("暂未开放！别点了",mActivity);
                        }
                    };
                    break;

            }
            convertView.setOnClickListener(onClickListener);
            // ACTION_DOWN tints the tile's background and UP, CANCEL or OUTSIDE restores white.
            // The cast requires the tile background to be a GradientDrawable.
            convertView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            ((GradientDrawable) v.getBackground()).setColor(Color.parseColor("#BBDEFB"));
                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                            ((GradientDrawable) v.getBackground()).setColor(Color.WHITE);
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the view still handles it
                    // and the click listener set above still fires.
                    return false;

                }
            });
            return convertView;
        }
    }

    /**
     * Starts the given activity from the host activity with no extras; the issue tile uses it.
     */
    void jumpToActivity(Class activity) {
        Intent intent = new Intent(mActivity, activity);
        startActivity(intent);
    }

    /**
     * Pager adapter over a fixed list of views: getCount reports Integer.MAX_VALUE so the pager
     * can keep scrolling, while getRealCount from iInfinityAdapterCount gives the true number of
     * views.
     */
    public class ImageAdapter extends PagerAdapter implements iInfinityAdapterCount {
        private ArrayList<ImageView> viewlist;

        public ImageAdapter(ArrayList<ImageView> viewlist) {
            this.viewlist = viewlist;
        }

        @Override
        public int getRealCount() {
            return this.viewlist.size();
        }

        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Each page object is the ImageView itself, because instantiateItem returns the view
            // it adds.
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView mImageView;
            // Folds a virtual position onto a real index; for example, position 7 with three views
            // gives 1. Java's % keeps the sign of the dividend, so a negative position gives a
            // negative remainder, and adding the size maps -1 to 2. An empty list makes this a
            // division by zero.
            int location = position % this.viewlist.size();
            if (location < 0) {
                location += this.viewlist.size();
            }
            mImageView = this.viewlist.get(location);
            // A view can have only one parent, and the same ImageView serves many virtual pages.
            // It is therefore detached from its current parent first, since addView would
            // otherwise throw IllegalStateException.
            ViewParent vp = mImageView.getParent();
            if (vp != null) {
                ViewGroup parent = (ViewGroup) vp;
                parent.removeView(mImageView);
            }
            container.addView(mImageView);
            return mImageView;
        }
    }



}
