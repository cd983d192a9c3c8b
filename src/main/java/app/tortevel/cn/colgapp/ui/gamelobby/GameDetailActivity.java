/*
 * Shows one game's details, identified by the gid extra, and manages downloading its APK. onCreate
 * fetches the detail JSON. On success it builds a DownloadUtil for a file on external storage and
 * reads any saved progress for the download URL. Then, on the UI thread, it sets up the download
 * buttons, the header and three tabs. The DownloadUtil and the handler sit in static fields, so
 * all instances share them, and onDestroy pauses the download. The listener set in start writes
 * currentProgress and totalSize, and startDownload polls them every 500 ms to update the progress
 * button.
 */
package app.tortevel.cn.colgapp.ui.gamelobby;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.data.GameDetailData;
import app.tortevel.cn.colgapp.download.DownloadInfo;
import app.tortevel.cn.colgapp.download.DownloadUtil;
import app.tortevel.cn.colgapp.ui.customui.CusotmTab;
import app.tortevel.cn.colgapp.ui.customui.FragmentChanger;
import app.tortevel.cn.colgapp.util.ColgNetwork;
import app.tortevel.cn.colgapp.util.CommonUtil;
import app.tortevel.cn.colgapp.util.HttpJumper;
import app.tortevel.cn.colgapp.util.ToastUtil;

import com.dd.processbutton.iml.SubmitProcessButton;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class GameDetailActivity extends AppCompatActivity implements View.OnClickListener {

    TextView gameName;
    TextView gameDev;
    TextView gameSize;
    CusotmTab customTab;
    /**
     * Byte counts from a saved record or from the download listener; getProgress divides the
     * second by the first.
     */
    int totalSize;
    int currentProgress;
    int mProgress;
    GameDetailData gameDetailData;
    SubmitProcessButton downloadBtn;
    /**
     * Set from the startDL extra. When true, the download begins on its own once the buttons are
     * set up, and the flag is then cleared so this happens once.
     */
    boolean startDL;
    Fragment currentFragment;
    ImageButton backBtn;
    ImageButton imageButton;

    /**
     * Created in onCreate with the no-argument constructor, so posted progress updates run on the
     * main thread.
     */
    static Handler handler;
    private static DownloadUtil mDownloadUtil;
    String titles[] ={"详情","评论","相关 "};

    /**
     * Fraction already downloaded according to a saved record. It stays 0 when there is none,
     * which selects the fresh-download path in setupDownloadButton.
     */
    float cpRatio=0;
    String filePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtil.applyTheme(this);
        setContentView(R.layout.game_detail_layout);
        final String gid=getIntent().getStringExtra("gid");
        startDL=getIntent().getBooleanExtra("startDL",false);
        gameName=(TextView)findViewById(R.id.game_name);
        gameDev=(TextView)findViewById(R.id.game_developer);
        gameSize=(TextView)findViewById(R.id.game_apk_size);
        customTab=(CusotmTab)findViewById(R.id.customTab);
        backBtn=(ImageButton)findViewById(R.id.backbtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        customTab.setOnTabClickListener(this);
        customTab.setTabs(titles);
        handler=new Handler();

        ColgNetwork.loadGetReqestToJsonString(HttpJumper.getGameDetail(gid), new ColgNetwork.NetworkCallback() {
            @Override
            public void onHttpStringRecieve(JsonObject jsonObject) {
                // Nothing on the screen is filled in unless REV is a JSON primitive that reads as
                // true.
                JsonElement ele = jsonObject.get("REV");
                if(ele!=null&&ele.isJsonPrimitive()){

                    JsonPrimitive prim=ele.getAsJsonPrimitive();

                    boolean rev=prim.getAsBoolean();
                    if(rev){
                        JsonObject obj=jsonObject.getAsJsonObject("DATA");
                        gameDetailData=new GameDetailData();

                        gameDetailData.copyFromJson(obj);
                        //生成的文件名
                        final String fileName = gameDetailData.name+".apk";

                        final String urlString=gameDetailData.download_url;

                        // The APK is saved as the game name plus .apk in the ADownLoadTest folder
                        // at the root of external storage.
                        final String localPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/ADownLoadTest";
                        filePath =localPath +"/"+fileName;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Created on the UI thread and stored statically, replacing any
                                // earlier instance.
                                mDownloadUtil=new DownloadUtil(1, localPath, fileName, urlString,GameDetailActivity.this);
                                List<DownloadInfo> list = mDownloadUtil.hasURLData(urlString);
                                // A saved record for this URL gives bytes done and total. For
                                // example, 5,000,000 of 20,000,000 gives cpRatio 0.25, shown as
                                // 25%.
                                if(list.size()>0){
                                    DownloadInfo downloadInfo=list.get(0);
                                    currentProgress=downloadInfo.getCompeleteSize();
                                    totalSize = downloadInfo.getEndPos();
                                    cpRatio=(float)currentProgress/totalSize;
                                }
                                // file_size must parse as an integer count of bytes; it is
                                // compared with the length of an existing file.
                                setupDownloadButton(cpRatio, filePath, Integer.parseInt(gameDetailData.file_size));


                                ImageView img =(ImageView)findViewById(R.id.game_icon);
                                TextView gamename =(TextView)findViewById(R.id.game_name);
                                TextView gamesize =(TextView)findViewById(R.id.game_apk_size);
                                Picasso.with(GameDetailActivity.this).load(gameDetailData.icon_big_url).into(img);
                                gamename.setText(gameDetailData.name);
                                // Integer division truncates to whole megabytes. For example,
                                // 52,428,800 bytes shows 50 MB, and anything under 1,048,576 bytes
                                // shows 0 MB.
                                int fSize=Integer.parseInt(gameDetailData.file_size)/1024/1024;
                                gamesize.setText(fSize+" MB");
                                // Tabs map by index to the detail, comments and about fragments,
                                // in the order of titles, and currentFragment keeps the last one
                                // created. The comments tab gets the id from the detail data
                                // rather than gid.
                                customTab.setFragments(new FragmentChanger(getSupportFragmentManager(),R.id.container) {
                                    @Override
                                    public Fragment initiateFragment(int position) {
                                        switch (position){
                                            case 0: currentFragment= GameDetailFragment.newInstance(gameDetailData.description, gid); break;
                                            case 1: currentFragment= GameCommentFragment.newInstance(gameDetailData.id); break;
                                            case 2: currentFragment=GameAboutFragment.newInstance();break;
                                        }
                                        return currentFragment;
                                    }
                                });
                            }
                        });

                    }
                }
            }
        });

    }
    /**
     * Chooses between the plain download button and the progress button. With saved progress, the
     * progress button shows it with a resume icon. Without saved progress, an existing file of
     * exactly fileSize bytes counts as finished, and any other existing file is deleted before a
     * fresh download is offered.
     */
    void setupDownloadButton(float cprogress, String filepath, int fileSize){
        imageButton=(ImageButton)findViewById(R.id.game_download_btn);
        //download button
        downloadBtn =(SubmitProcessButton)findViewById(R.id.downloadbtn);
        if(cprogress>0){//has a previous download record, show download button is ok
            imageButton.setVisibility(View.GONE);
            downloadBtn.setVisibility(View.VISIBLE);
            // Converts the ratio to a whole percent; for example, 0.256 becomes 25.
            int pgs=(int)(cprogress*100);
            downloadBtn.setProgress(pgs);
            downloadBtn.setText(pgs+"%");
            downloadBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.download_resume,0,0,0);
            if(startDL){
                startDL=false;
                downloadBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.download_pause,0,0,0);
                startDownload();
            }
        }else{
            boolean fileOpt=true;
            File file=new File(filepath);
            if(file.exists()) {
                if (file.length() == fileSize) {
                    //already downloaded
                    downloadComplete(filepath);
                    fileOpt = false;
                } else {
                    file.delete();
                }
            }

            if(fileOpt){
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imageButton.setVisibility(View.GONE);
                        downloadBtn.setVisibility(View.VISIBLE);
                        downloadBtn.setText("0%");
                        startDownload();//updateui
                    }
                });
                if(startDL){
                    startDL=false;
                    imageButton.setVisibility(View.GONE);
                    downloadBtn.setVisibility(View.VISIBLE);
                    downloadBtn.setText("0%");
                    startDownload();
                }
            }
        }
        // If no transfer is running, a click starts one and shows the pause icon; otherwise it
        // pauses and shows the resume icon.
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isDownloadStarted()){
                    downloadBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.download_pause,0,0,0);
                    startDownload();
                }else{
                    downloadBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.download_resume,0,0,0);
                    pause();
                }

            }
        });



    }
    public void onClick(View v) {

    }
    /**
     * Pauses any running transfer when the screen is destroyed.
     */
    protected void onDestroy() {
        super.onDestroy();
        if(mDownloadUtil!=null){
            mDownloadUtil.pause();
        }

    }

    /**
     * Swaps the progress button for the plain button, which now opens the saved APK with an
     * ACTION_VIEW intent using the package-archive MIME type.
     */
    protected void downloadComplete(final String filePath) {
        downloadBtn.setVisibility(View.GONE);
        imageButton.setVisibility(View.VISIBLE);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
                startActivity(intent);
            }
        });
    }


//Download part

    void startDownload(){

        // Starts the transfer, then redraws the percentage from getProgress every 500 ms. Polling
        // stops once the transfer is paused or at 100%. For example, 10,000,000 of 20,000,000
        // bytes shows 50% and schedules another check.
        start();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mProgress=(int)(getProgress()*100);
                downloadBtn.setText(mProgress+"%");
                downloadBtn.setProgress(mProgress);
                if(!isPaused()&&mProgress<100){
                    handler.postDelayed(this,500);
                }
            }
        },500);

    }


    /**
     * Registers a listener that stores the total and completed sizes and calls downloadComplete at
     * the end. On error it calls delete and shows a retry toast. It then starts the transfer, and
     * any exception is printed and not rethrown.
     */
    public void start(){
        try {
            mDownloadUtil.setOnDownloadListener(new DownloadUtil.OnDownloadListener() {
                public void downloadStart(int total) {
                    totalSize=total;
                }
                public void downloadProgress(int completesize){
                    currentProgress=completesize;
                }
                public void downloadEnd() {
                    downloadComplete(filePath);
                }
                public void downloadError(){
                    mDownloadUtil.delete();//delete incomplete file when error occured
                    ToastUtil.showMessage("错误出现，请重试", GameDetailActivity.this);
                }

                public void downloadPaused() {
                }
            });
            mDownloadUtil.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Pauses only when a DownloadUtil exists and is not already paused.
     */
    public void pause(){
        if(mDownloadUtil!=null){
            if(!mDownloadUtil.isPaused()){
                System.out.println("暂停");
                mDownloadUtil.pause();
            }
        }
    }
    /**
     * Fraction done, from the latest values the listener stored.
     */
    public float getProgress(){
        return (float)currentProgress/totalSize;
    }
    /**
     * A missing DownloadUtil counts as paused, which also ends startDownload's polling.
     */
    public boolean isPaused(){
        return mDownloadUtil==null||mDownloadUtil.isPaused();
    }
    /**
     * Requires mDownloadUtil to exist. The click listener that calls this is set in
     * setupDownloadButton, which runs only after the DownloadUtil is created.
     */
    public boolean isDownloadStarted(){
        return mDownloadUtil.isDownloadStarted();
    }
}
