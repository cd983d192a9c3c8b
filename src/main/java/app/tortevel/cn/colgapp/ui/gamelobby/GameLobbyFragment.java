/*
 * Lists the available games and opens a detail screen for the one tapped. onCreateView inflates
 * the layout and requests the game list; the callback parses the reply into the static bean,
 * builds an adapter over its list, and posts setAdapter to the UI thread. Each row shows a logo, a
 * name and an install button; both the logo and the button start GameDetailActivity with the
 * game's id, differing only in the startDL extra.
 */
package app.tortevel.cn.colgapp.ui.gamelobby;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.beans.GameLobbyBean;
import app.tortevel.cn.colgapp.data.GameListData;
import app.tortevel.cn.colgapp.ui.base.ActivitySafeFragment;
import app.tortevel.cn.colgapp.util.ColgNetwork;
import app.tortevel.cn.colgapp.util.HttpJumper;
import app.tortevel.cn.colgapp.util.ToastUtil;

import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class GameLobbyFragment extends ActivitySafeFragment {

    ListView gameList;
    /**
     * Static, so one parsed list is held by a bean shared by every instance of this fragment and
     * outlives any single view.
     */
    public static GameLobbyBean bean = new GameLobbyBean();

    public static GameLobbyFragment newInstance(){

        return new GameLobbyFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        basicLayout = inflater.inflate(R.layout.game_lobby, container, false);

        // The request completes later; the returned layout shows an empty list until the callback
        // sets the adapter.
        ColgNetwork.loadGetReqestToJsonString(HttpJumper.getGameList(), new ColgNetwork.NetworkCallback() {
            @Override
            public void onHttpStringRecieve(JsonObject jsonObject) {
                // A null reply only shows a toast asking the user to reload; no adapter is set, so
                // the list stays empty.
                if ( jsonObject == null)
                    ToastUtil.showMessage("返回消息为空，请重载", mActivity);
                else{
                    // Fills the shared bean and then takes its list; the adapter reads this list
                    // by position, so its size is the row count.
                    bean.parseListData(jsonObject);
                    final ArrayList<GameListData> listDatas = bean.getListData();
                    gameList = (ListView)basicLayout.findViewById(R.id.listview);
                    final BaseAdapter baseAdapter = new BaseAdapter() {
                        @Override
                        public int getCount() {
                            return listDatas.size();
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
                            final GameListData gameListData = listDatas.get(position);
                            // Rows scrolled off screen come back as convertView and are refilled,
                            // so every child view below is set again on each call.
                            if ( convertView == null){
                                convertView = mActivity.getLayoutInflater().inflate(R.layout.game_lobby_item, parent, false);
                            }
                            ImageView imageView = (ImageView) convertView.findViewById(R.id.game_logo_img);
                            // Picasso replaces any earlier request for the same ImageView, so a
                            // recycled row does not keep loading the previous game's logo.
                            Picasso.with(mActivity)
                                    .load(gameListData.head_image_url)
                                    .into(imageView);
                            // Listeners are set anew on every bind so a recycled row opens the
                            // game it now shows.
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Intent intent = new Intent(mActivity, GameDetailActivity.class);
                                    intent.putExtra("gid", gameListData.game_id);
                                    // The logo passes startDL false and the install button true,
                                    // so the same detail screen serves both entries.
                                    intent.putExtra("startDL", false);
                                    startActivityForResult(intent, 0);
                                }
                            });
                            Button gameInstall = (Button) convertView.findViewById(R.id.game_install);
                            gameInstall.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(mActivity, GameDetailActivity.class);
                                    intent.putExtra("gid", gameListData.game_id);
                                    intent.putExtra("startDL", true);
                                    startActivityForResult(intent, 0);
                                }
                            });
                            TextView textView = (TextView) convertView.findViewById(R.id.game_name);
                            textView.setText(gameListData.name);
                            return convertView;
                        }
                    };
                    // The adapter is attached on the UI thread, whichever thread runs the
                    // callback.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gameList.setAdapter(baseAdapter);
                        }
                    });
                }
            }
        }
        );
        return basicLayout;
    }
}
