/*
 * Splits one emotion set's asset folder into pages of up to eight GIF paths and shows them in a
 * ViewPager, one EmotionGridView per page. newInstance maps the EmotionType ordinal to a folder in
 * path and fills drawables before the view exists. onCreateView then builds the pager and adds one
 * indicator image per page.
 */
package app.tortevel.cn.colgapp.ui.threads.emotion;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.tortevel.cn.colgapp.R;

import java.io.IOException;
import java.util.ArrayList;

public class EmotionViewPager extends Fragment{

    /**
     * Asset folder names, indexed by EmotionType ordinal; the order must match the tab order in
     * EmotionFragment.
     */
    private static String[] path = new String[]{
        "bofu_feibi", "dengdeng", "wanggou", "yangcongtou", "youxihou"
    };

    GridView gridView;

    /**
     * Outer list holds pages; each inner list holds up to eight "folder/file" asset paths for one
     * grid.
     */
    ArrayList<ArrayList<String>> drawables = new ArrayList<>();

    public static EmotionViewPager newInstance(EmotionFragment.EmotionType emotionType, Context context) {
        int type = emotionType.ordinal();
        EmotionViewPager emotionFragment = new EmotionViewPager();
        emotionFragment.initResources(type, context);
        return emotionFragment;
    }

    /**
     * Example: 19 files give 19 / 8 = 2.375, and the ceiling gives 3 pages of 8, 8 and 3 paths. An
     * empty folder gives no pages. If listing throws, drawables stays empty and the pager shows
     * nothing.
     */
    void initResources(int type, Context context) {
        try {
            String[] images = context.getAssets().list(path[type]);

            int gridSize = 8;
            double dLength = images.length;
            double mMaxPage = dLength / gridSize;
            int listSize = (int) Math.ceil(mMaxPage);
            for (int i = 0; i < listSize; i++){
                ArrayList<String> list = new ArrayList<>();
                for (int j = 0; j < gridSize; j++) {
                    int index = i * gridSize + j;
                    // Stops filling the last, partial page once the index passes the final file.
                    if (index >= dLength) {
                        break;
                    }
                    String img = images[index];
                    // The folder prefix is needed because AssetManager.list returns bare file
                    // names, while GifDrawable opens the path from the assets root.
                    String p = path[type] + "/" + img;
                    list.add(p);
                }
                drawables.add(list);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.emotion_content_fragment, container, false);

        ViewPager viewPager = v.findViewById(R.id.gif_viewpager);
        viewPager.setAdapter(new PagerAdapter(getChildFragmentManager()));

        int pagerSize = drawables.size();
        LinearLayout layout = v.findViewById(R.id.gif_pager_indicator);

        // Every indicator uses the normal image; the page change listener below does not update
        // them.
        for (int i = 0; i < pagerSize; i++) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setImageBitmap(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.emotion_page_indicator_normal));
            layout.addView(imageView);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return v;
    }

    class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A new grid is built for the page's list, which is passed as the same list object,
            // not a copy.
            return EmotionGridView.newInstance(drawables.get(position));
        }

        @Override
        public int getCount() {
            return drawables.size();
        }
    }
}
