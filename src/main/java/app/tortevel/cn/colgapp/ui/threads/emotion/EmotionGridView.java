/*
 * Shows one page of emotion GIFs as a grid. Each cell decodes its GIF from the asset path at its
 * position in drawablePath. A tap on a cell sends a local broadcast with action "emotion_selected"
 * and the cell's path in the "emotionPath" extra. EmotionFragment's receiver turns that broadcast
 * into a watcher callback.
 */
package app.tortevel.cn.colgapp.ui.threads.emotion;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.util.CommonUtil;

import java.io.IOException;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class EmotionGridView extends Fragment{

    /**
     * Asset-relative paths such as "folder/file", one per grid cell. The cell count is this list's
     * size.
     */
    ArrayList<String> drawablePath = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static EmotionGridView newInstance(ArrayList<String> drawables) {
        EmotionGridView view = new EmotionGridView();
        // Stores the caller's list itself, not a copy, so later changes to that list change the
        // grid.
        view.setAssetPathes(drawables);
        return view;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        GridView v = (GridView) inflater.inflate(R.layout.emotion_gif_layout, container, false);

        v.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return drawablePath.size();
            }

            @Override
            public Object getItem(int position) {
                // Cells carry no item objects or ids; everything a cell needs is looked up by
                // position in drawablePath.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Each call decodes a new GifDrawable and a new view; convertView is never reused.
                // If decoding throws, drawable stays null and the cell is shown without an image.
                GifDrawable drawable = null;
                try {
                    drawable = new GifDrawable(getActivity().getAssets(), drawablePath.get(position));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                GifImageView view = new GifImageView(getActivity());
                CommonUtil.buttonEffect(view);
                view.setImageDrawable(drawable);

                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Fixed 120 by 120 pixels, overriding the WRAP_CONTENT passed to the constructor.
                layoutParams.width = 120;
                layoutParams.height = 120;
                view.setLayoutParams(layoutParams);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        // position is final, so each cell's listener sends the path it was built
                        // for.
                        intent.putExtra("emotionPath",drawablePath.get(position));
                        intent.setAction("emotion_selected");
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    }
                });
                return view;
            }
        });

        return v;
    }

    public void setAssetPathes(ArrayList<String> drawables) {
        this.drawablePath = drawables;
    }
}
