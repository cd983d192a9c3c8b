/*
 * Hosts the emotion picker: a row of radio tabs, one per emotion set, above a container that shows
 * one EmotionViewPager at a time. Tapping tab i swaps in a new pager for the set at ordinal i. The
 * fragment also listens on the local broadcast bus for the "emotion_selected" action that
 * EmotionGridView sends when a GIF is tapped. It passes that intent's "emotionPath" extra to the
 * EmotionWatcher given by newInstance or setOnEmotionSelectedListener.
 */
package app.tortevel.cn.colgapp.ui.threads.emotion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.tortevel.cn.colgapp.R;

public class EmotionFragment extends Fragment{
    /**
     * The watcher is held in a plain field, not in the fragment's arguments, so it is only set on
     * the instance built here.
     */
    public static EmotionFragment newInstance(EmotionWatcher onEmotionSelected) {
        EmotionFragment ef = new EmotionFragment();
        ef.setOnEmotionSelectedListener(onEmotionSelected);
        return ef;
    }

    /**
     * Indexed by radio button position, so the tab layout must have no more than five children.
     * Label i, EmotionType.values()[i] and EmotionViewPager's folder i line up by position alone,
     * because only the ordinal is passed on.
     */
    private static String[] emotionNames = {
        "柏夫与菲比", "等等", "旺狗", "洋葱头", "悠嘻猴"
    };

    public enum EmotionType {
        BOFU_FEIBI, DENGDENG, YOUXIHOU, WANGGOU, YANGCONGTOU
    }

    EmotionWatcher onEmotionSelectedListener;

    RadioGroup radioGroup;

    public void setOnEmotionSelectedListener(EmotionWatcher onEmotionSelectedListener) {
        this.onEmotionSelectedListener = onEmotionSelectedListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver field is set when the fragment is constructed, so it already exists here;
        // it stays registered until onDestroy unregisters the same instance.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("emotion_selected"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("emotion_selected")) {
                // Selections that arrive before a watcher is set are dropped.
                if (onEmotionSelectedListener != null) {
                    String s = intent.getStringExtra("emotionPath");
                    onEmotionSelectedListener.onItemSelected(s);
                }
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.emotion_container, container, false);

        // Shows the first set at once, before the tabs are wired. It matches the first button
        // being toggled below.
        showEmotion(EmotionType.BOFU_FEIBI);

        radioGroup = v.findViewById(R.id.emotion_tab_radiogroup);
        int size = radioGroup.getChildCount();
        for (int i = 0; i < size; i++) {
            RadioButton button = (RadioButton) radioGroup.getChildAt(i);
            if (i == 0) {
                button.toggle();
            }
            button.setText(emotionNames[i]);
            // Final copy of the loop index so the click handler can pick the enum constant for
            // this tab.
            final int t = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showEmotion(EmotionType.values()[t]);
                        }
                    });
                }
            });
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

    }

    /**
     * Builds a fresh pager each time. It uses getFragmentManager(), the manager holding this
     * fragment, to replace R.id.emotion_container, fading the old pager out and the new one in.
     */
    void showEmotion(EmotionType type) {
        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.emotion_container, EmotionViewPager.newInstance(type, getActivity()))
                .commit();
    }


}
