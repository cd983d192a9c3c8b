/*
 * Shows one game's description and a looping pager of its images. newInstance packs the
 * description and game id into arguments, onCreate reads them back, and onCreateView sets the text
 * and requests the game's image list. When the reply's REV flag is true, one placeholder ImageView
 * is built per DATA entry and handed to ImageAdapter. The adapter shares imgJsonArray with the
 * fragment: each page fetches its picture with Picasso only when the pager asks for it, reading
 * the address at the same index as its view.
 */
package app.tortevel.cn.colgapp.ui.gamelobby;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.ui.base.ActivitySafeFragment;
import app.tortevel.cn.colgapp.util.ColgNetwork;
import app.tortevel.cn.colgapp.util.HttpJumper;
import app.tortevel.cn.colgapp.util.JsonUtil;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

public class GameDetailFragment extends ActivitySafeFragment {

    String gamedescribe;
    /**
     * Selects which game's images are requested in onCreateView.
     */
    String gid;
    AutoScrollViewPager viewPager;
    TextView descbText;
    /**
     * Image addresses from the reply's DATA array; ImageAdapter indexes it in step with its view
     * list, so both keep the same length and order.
     */
    JsonArray imgJsonArray;

    /**
     * Values travel in arguments rather than fields so onCreate can read them back after the
     * system recreates the fragment.
     */
    public static GameDetailFragment newInstance(String descb,String gid) {
        GameDetailFragment fragment = new GameDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("gamedescribe", descb);
        bundle.putString("gid", gid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gamedescribe = getArguments().getString("gamedescribe");
        gid = getArguments().getString("gid");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        basicLayout = inflater.inflate(R.layout.game_descib_fragment, container, false);

        viewPager = (AutoScrollViewPager) basicLayout.findViewById(R.id.view_pager);
        descbText = (TextView)basicLayout.findViewById(R.id.game_descb_text);
        descbText.setText(gamedescribe);

        // The request completes later, so the view returned below starts with only the text and a
        // pager with no adapter.
        ColgNetwork.loadGetReqestToJsonString(HttpJumper.getGameImgs(gid), new ColgNetwork.NetworkCallback() {
            @Override
            public void onHttpStringRecieve(JsonObject jsonObject) {
                // Posted to the UI thread so that views are created and the adapter is set there,
                // whichever thread delivers the callback.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null reply or a false REV leaves the pager without an adapter.
                        if ( jsonObject != null){
                            boolean rev = JsonUtil.getBooleanIfExists(jsonObject, "REV");
                            if ( rev ){
                                imgJsonArray = jsonObject.getAsJsonArray("DATA");
                                ArrayList<ImageView> arrayList = new ArrayList<ImageView>();
                                // One placeholder view per address; real bitmaps replace them
                                // lazily in instantiateItem.
                                for (int i = 0 ; i < imgJsonArray.size() ; i++){
                                    ImageView img = new ImageView(mActivity);
                                    img.setLayoutParams(new ViewPager.LayoutParams());
                                    img.setScaleType(ImageView.ScaleType.FIT_XY);
                                    img.setImageResource(R.drawable.avatar_placeholder);
                                    img.setScaleType(ImageView.ScaleType.CENTER);
                                    arrayList.add(img);
                                }
                                viewPager.setAdapter(new ImageAdapter(arrayList));
                            }
                        }
                    }
                });

            }
        });




        return basicLayout;
    }

    private class ImageAdapter extends PagerAdapter {

        /**
         * One view per image, reused for every pager position that maps to it.
         */
        public ArrayList<ImageView> viewlist;

        public ImageAdapter(ArrayList<ImageView> viewlist){
            super();
            this.viewlist = viewlist;
        }

        @Override
        public int getCount() {
            // The huge count lets the user keep swiping past the last image; an empty list reports
            // zero, so instantiateItem is not reached where the modulo would divide by zero.
            return viewlist.isEmpty() ? 0 : Integer.MAX_VALUE;
        }

        // 来判断显示的是否是同一张图片，这里我们将两个参数相比较返回即可
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        // Views are reused across positions, so nothing is removed here
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            /**
             * 当前的position要取模我们自己的图片的总数
             */
            position = position % viewlist.size();
            // With 3 images, position 7 maps to 7 % 3 = 1, the second image; Java's remainder
            // keeps the left side's sign, so a negative result is shifted up, e.g. -1 becomes 2.
            if (position < 0) {
                position = viewlist.size() + position;
            }
            ImageView view = viewlist.get(position);
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

                    // The bitmap is set on the UI thread, wherever Picasso delivers it; on failure
                    // the placeholder stays.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(bitmap);


                        }
                    });

                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
            view.setTag(target); // Picasso holds its target weakly: the page keeps it until the picture comes
            // The address is read at the folded position, the same index used to pick the view.
            Picasso.with(mActivity)
                    .load(imgJsonArray.get(position).getAsString())
                    .into(target);

            /**
             * 如果View已经在之前添加到了一个父组件，那么就需要先移除掉
             * 如果你不移除这个view,那么当ImageView即将加入到ViewPager中是时候，
             * 会出现：The specified child already has a parent. You must call removeView()异常。
             */
            ViewParent vp = view.getParent();
            if (vp != null) {
                ViewGroup parent = (ViewGroup) vp;
                parent.removeView(view);
            }
            container.addView(view);
            // The view itself is the page key that isViewFromObject compares against.
            return view;
        }
    }
}
