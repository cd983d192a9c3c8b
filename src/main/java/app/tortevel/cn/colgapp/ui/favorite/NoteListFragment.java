/*
 * Fetches the notes with a GET request and lists each one's HTML text and time. Tapping a note
 * that carries notevar first asks the server for that post's position and then opens the thread
 * there. loadNotes runs once the view exists and sends the cookie from UserSettingManager. It
 * fills noteBean and, on the UI thread, creates or refreshes NoteAdapter. NoteAdapter reads rows
 * from noteBean, and NoteViewHodler binds each NoteData and sets up the two-step click: a pid
 * lookup request, then an intent carrying the tid and post position.
 */
package app.tortevel.cn.colgapp.ui.favorite;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.beans.NoteBean;
import app.tortevel.cn.colgapp.data.NoteData;
import app.tortevel.cn.colgapp.ui.LoadingScreenView;
import app.tortevel.cn.colgapp.ui.ViewThreadActivity;
import app.tortevel.cn.colgapp.ui.base.ActivitySafeFragment;
import app.tortevel.cn.colgapp.util.ColgNetwork;
import app.tortevel.cn.colgapp.util.HttpJumper;
import app.tortevel.cn.colgapp.util.JsonUtil;
import app.tortevel.cn.colgapp.util.UserSettingManager;

import com.google.gson.JsonObject;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NoteListFragment extends ActivitySafeFragment {

    public static NoteListFragment newInstance(){
        return new NoteListFragment();
    }

    RecyclerView recyclerView;
    NoteAdapter adapter ;
    LoadingScreenView loadingScreenView;

    /**
     * Filled by the network callback and read by NoteAdapter; created on the first non-null
     * response and reused afterwards.
     */
    NoteBean noteBean;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the favorite-thread layout, which supplies the recycler view with id recycler.
        basicLayout = inflater.inflate(R.layout.favorite_thread_layout,container,false);

        recyclerView = (RecyclerView) basicLayout.findViewById(R.id.recycler);
        loadingScreenView = LoadingScreenView.getInstance(R.layout.loading_screen,inflater,container);

        return basicLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Started here rather than in onCreate because the callback touches recyclerView, which is
        // only found in onCreateView.
        loadNotes();
    }

    void loadNotes(){

        ColgNetwork.loadGetReqestToJsonString(HttpJumper.getNoteListAddr(), new ColgNetwork.NetworkCallback() {
            @Override
            public void onHttpStringRecieve(JsonObject jsonObject) {
                // A null response skips the update entirely, leaving any list already shown
                // unchanged.
                if(jsonObject != null) {
                    if (noteBean == null) {
                        noteBean = new NoteBean();
                    }
                    noteBean.loadNoteData(jsonObject);

                    // Adapter creation and refreshes touch views, so they are posted to the UI
                    // thread after the bean has been refilled.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (adapter == null) {
                                adapter = new NoteAdapter();

                                recyclerView.setAdapter(adapter);
                                recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }

        },UserSettingManager.getCookie(mActivity));

    }

    class NoteAdapter extends RecyclerView.Adapter<NoteViewHodler>{

        @Override
        public NoteViewHodler onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = mActivity.getLayoutInflater().inflate(R.layout.favorite_item,parent,false);
            return new NoteViewHodler(v);
        }

        @Override
        public void onBindViewHolder(NoteViewHodler holder, int position) {
            // Rows are read straight from noteBean, which getItemCount has already checked for
            // null.
            holder.setupData(noteBean.getNoteDatas().get(position));
        }

        @Override
        public int getItemCount() {
            // Returns 0 until the first response fills noteBean, so no row is bound early.
            return noteBean != null && noteBean.getNoteDatas()!= null ? noteBean.getNoteDatas().size() : 0;
        }
    }

    class NoteViewHodler extends RecyclerView.ViewHolder {

        public NoteViewHodler(View itemView) {
            super(itemView);
        }

        public void setupData(final NoteData noteData){
            TextView favCont = (TextView) itemView.findViewById(R.id.favorite_content);
            TextView favDate = (TextView) itemView.findViewById(R.id.favorite_time);
            // dateline is given in seconds
            Timestamp timestamp = new Timestamp(Long.parseLong(noteData.dateline));
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // The seconds value was stored as if it were milliseconds, so getTime() * 1000
            // restores real milliseconds: "1500000000" becomes 1500000000000 ms.
            Date d = new Date(timestamp.getTime() * 1000);

            // Html.fromHtml renders the note's markup as styled text instead of showing raw tags.
            favCont.setText(Html.fromHtml(noteData.note));
            favDate.setText(simpleDateFormat.format(d));

            NoteData.NotevarEntity notevar = noteData.notevar;
            // Only notes with notevar get a click action, since both the pid and the tid come from
            // it.
            if(notevar != null){
                // Copied into a final local so the anonymous listener can capture it.
                final String pid = notevar.pid;
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // resolve the post position from its pid before opening the thread
                        ColgNetwork.loadGetReqestToJsonString(HttpJumper.getFromPidToPostnum(pid), new ColgNetwork.NetworkCallback() {
                            @Override
                            public void onHttpStringRecieve(JsonObject jsonObject) {
                                if(jsonObject != null) {
                                    // Turns off further clicks on this row once the lookup has
                                    // answered; a later bind that sets a listener makes the row
                                    // clickable again.
                                    itemView.setClickable(false);
                                    // Walks Variables.post.position, and any missing object along
                                    // the way leaves postNum null.
                                    JsonObject variables = JsonUtil.getJsonObjectIfExists(jsonObject, "Variables");
                                    String postNum = null;
                                    if (variables != null) {
                                        JsonObject post = JsonUtil.getJsonObjectIfExists(variables, "post");
                                        if (post != null) {
                                            postNum = post.get("position").getAsString();
                                        }
                                    }
                                    // Falls back to the first post when the response has no
                                    // Variables or no post object.
                                    if (postNum == null) {
                                        postNum = "1";
                                    }
                                    Intent intent = new Intent(mActivity, ViewThreadActivity.class);
                                    // The tid comes from the captured noteData, so the opened
                                    // thread matches the note that was tapped.
                                    intent.putExtra("jump_tid", noteData.notevar.tid);
                                    intent.putExtra("jump_postId", postNum);
                                    // A negative request code opens the thread without a result
                                    // being delivered back.
                                    mActivity.startActivityForResult(intent, -1);
                                }
                            }


                        },UserSettingManager.getCookie(mActivity));

                    }
                });
            } else {
                // a recycled row keeps no listener of the note it showed before
                itemView.setOnClickListener(null);
            }

        }
    }
}
