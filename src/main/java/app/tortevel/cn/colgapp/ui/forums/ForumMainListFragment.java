/*
 * Shows the forums of one category as rows with name, today's post count and icon, and opens that
 * forum's thread list when a row is tapped. The fragment gets a map of forums and one category
 * whose forums list holds the map keys in display order. Each row position indexes that list, and
 * the key found there selects the ForumData from the map. The fragment is itself the click
 * listener. Each view holder remembers its bound position and reports it to onItemClick, which
 * starts ThreadListActivity with the forum's fid and name.
 */
package app.tortevel.cn.colgapp.ui.forums;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.data.CatListData;
import app.tortevel.cn.colgapp.data.ForumData;
import app.tortevel.cn.colgapp.ui.RecyclerViewOnItemClickListener;
import app.tortevel.cn.colgapp.ui.ThreadListActivity;
import app.tortevel.cn.colgapp.util.HttpJumper;

import java.util.HashMap;

public class ForumMainListFragment extends Fragment implements RecyclerViewOnItemClickListener {

    /**
     * Intent extra keys that carry the chosen forum's fid and name to ThreadListActivity.
     */
    public static String FID = "fid";
    public static String FID_NAME = "forumn_name";
    View v ;

    /**
     * Lookup from each entry of catListData.forums to its ForumData; ForumMainPage hands the same
     * map to every category page.
     */
    protected HashMap<String,ForumData> forumDatas;
    protected CatListData catListData ;

    /**
     * Stores the given map and category directly on the new fragment, which reads them when
     * binding rows and handling clicks.
     */
    public static ForumMainListFragment newInstances(HashMap<String,ForumData> forumDatas,CatListData catListData){
        ForumMainListFragment forumFragment = new ForumMainListFragment();

        forumFragment.forumDatas = forumDatas;
        forumFragment.catListData = catListData;

        return forumFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.forum_list_layout,container,false);

        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.forum_recycler);
        // A fresh adapter for each created view; its items come from catListData, with no network
        // request here.
        ForumFragmentAdapter adapter = new ForumFragmentAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onItemClick(View v, int position) {
        // position indexes catListData.forums, and the string found there is the key into
        // forumDatas: forums ["2", "5"] at position 1 looks up forumDatas.get("5").
        ForumData data = forumDatas.get(catListData.forums.get(position));

        HttpJumper.GET_THREAD_LIST_PAGE_URL(data.fid,"1");
        Intent intent = new Intent(getActivity(), ThreadListActivity.class);
        intent.putExtra(FID, data.fid);
        intent.putExtra(FID_NAME,data.name);
        startActivity(intent);
        // Slides the new screen in from the right while the current one leaves to the left.
        getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
    }

    class ForumFragmentAdapter extends RecyclerView.Adapter<ForumFragmentAdapter.ForumListViewHolder>{


        @Override
        public ForumListViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            ForumListViewHolder vh = new ForumListViewHolder(getActivity().getLayoutInflater().inflate(R.layout.forum_list_item,viewGroup,false));
            // Every holder reports its clicks to this fragment's onItemClick.
            vh.setListener(ForumMainListFragment.this);
            return vh;
        }

        @Override
        public int getItemCount() {
            // Returns 0 when no category or forum list was given, so the list stays empty.
            return catListData != null  && catListData.forums != null ? catListData.forums.size() : 0;
        }

        @Override
        public void onBindViewHolder(ForumListViewHolder forumListViewHolder, int i) {
            // Same guard as getItemCount, so binding never indexes a missing list.
            if(catListData == null || catListData.forums == null){
                return;
            }
            ForumData data = forumDatas.get(catListData.forums.get(i));
            // Skips binding when the map has no entry for this key, so no text or icon is set for
            // the row.
            if(data == null){
                return;
            }
            forumListViewHolder.setForumName(data.name);
            forumListViewHolder.setPostNum(data.todayposts);
            forumListViewHolder.setForumIcon(data.icon);

            // Stored so that the click listener, set once when the holder is created, reports the
            // position this holder currently shows.
            forumListViewHolder.position = i;
        }

        class ForumListViewHolder extends RecyclerView.ViewHolder {

            TextView forumName ;
            TextView postNum ;
            ImageView icon ;

            /**
             * Updated on every bind and read by the click listener.
             */
            public int position;

            public ForumListViewHolder(View itemView) {
                super(itemView);
                forumName = (TextView) itemView.findViewById(R.id.forum_name);
                postNum = (TextView) itemView.findViewById(R.id.post_num);
                icon = (ImageView) itemView.findViewById(R.id.forum_icon);
            }

            public void setListener(final RecyclerViewOnItemClickListener mListener) {
                itemView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The null check lets a holder exist without a listener, in which
                                // case clicks do nothing.
                                if (mListener != null)
                                    mListener.onItemClick(itemView, position);
                            }
                        }
                );
            }

            public void setForumName(String name){
                if(forumName != null){
                    forumName.setText(name);
                }
            }

            // maps the icon file name to a bundled drawable named "f" + base name
            public void setForumIcon(String name){
                // Drops the extension: "12.gif" gives "12", and a name without a dot is used
                // whole.
                String s = name.indexOf(".") < 0 ? name : name.substring(0,name.indexOf("."));
                Resources resources = getActivity().getResources();
                // getIdentifier returns 0 when no drawable has that name, such as "f12", and the
                // icon is then left unchanged.
                int resourceId = resources.getIdentifier("f"+s, "drawable",getActivity().getPackageName());
                if(icon != null && resourceId != 0){
                    icon.setImageResource(resourceId);
                }
            }

            public void setPostNum(String num){
                if(postNum != null){
                    postNum.setText(num);
                }
            }

        }
    }

}
