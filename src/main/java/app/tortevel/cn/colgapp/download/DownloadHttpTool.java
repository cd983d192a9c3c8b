/*
 * Downloads one URL into a file as parallel byte ranges and can resume after a restart. ready()
 * runs first, off the main thread, and either restores the saved ranges or asks the server for the
 * length, sizes the file and splits it. start() then runs one DownloadThread per range. Each
 * thread writes at its own offset and, under the tool's lock, stores progress in SharedPreferences
 * for a later ready(). The session counter ties threads to one start: pause, delete or a failure
 * bumps it, and older threads stop at their next block.
 */
package app.tortevel.cn.colgapp.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 多线程断点续传：文件分成threadCount段，每段一个线程以HTTP Range下载，
 * 各段进度以url为键存于SharedPreferences，下次可续传。
 * 每写入一块向Handler发消息：arg1为字节数，obj为url；what为-1出错，-2暂停。
 */
public class DownloadHttpTool {
    private static final String PREF_NAME = "download_info";

    private final int threadCount;
    private final String urlstr;
    private final File file;
    private final SharedPreferences prefs;
    private final Handler mHandler;
    /**
     * Ranges in file order; the last one ends at fileSize - 1, which is how ready() recovers the
     * size from saved data.
     */
    private List<DownloadInfo> downloadInfos;
    private int fileSize;
    /**
     * Bytes already on disk when ready() finished; it is not updated while threads write, so live
     * progress comes only through the handler's arg1.
     */
    private int compeleteSize;

    /** 每次开始、暂停加一，旧一轮的线程见到不同即停止 */
    private int session;
    /**
     * Threads of the current session; pause() zeroes it, and a finishing thread counts down only
     * if its session is still current.
     */
    private int runningThreads;
    private boolean paused;

    public DownloadHttpTool(int threadCount, String urlstr, String dirPath, String filename,
                            Context context, Handler handler) {
        this.threadCount = threadCount;
        this.urlstr = urlstr;
        this.file = new File(dirPath, filename);
        this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.mHandler = handler;
    }

    /**
     * 后台调用：有保存的分段且文件还在则续传，否则取文件长度、建文件并分段
     */
    public void ready() {
        compeleteSize = 0;
        downloadInfos = getURLInfo(urlstr);
        // A saved list whose file is gone is not trusted, and the download starts over from a
        // fresh split.
        if (downloadInfos.size() > 0 && file.exists()) {
            // Example: saved ranges ending at 332, 665 and 999 give a size of 1000.
            fileSize = downloadInfos.get(downloadInfos.size() - 1).endPos + 1;
            for (DownloadInfo info : downloadInfos) {
                compeleteSize += info.compeleteSize;
            }
            return;
        }
        downloadInfos = new ArrayList<DownloadInfo>();
        fileSize = 0;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urlstr).openConnection();
            connection.setConnectTimeout(5000);
            // A length of -1 (unknown) or 0 leaves downloadInfos empty, which start() reports as
            // error -1.
            int length = connection.getContentLength();
            connection.disconnect();
            if (length <= 0) {
                return;
            }
            file.getParentFile().mkdirs();
            RandomAccessFile accessFile = new RandomAccessFile(file, "rw");
            try {
                // Sizing the file up front lets each thread seek straight to its own offset.
                accessFile.setLength(length);
            } finally {
                accessFile.close();
            }
            // Example: 1000 bytes over 3 threads gives range 333 and segments 0-332, 333-665 and
            // 666-999; the last segment takes the remainder.
            int range = length / threadCount;
            for (int i = 0; i < threadCount; i++) {
                downloadInfos.add(new DownloadInfo(i * range, i == threadCount - 1 ? length - 1 : (i + 1) * range - 1, 0));
            }
            fileSize = length;
            save(downloadInfos);
        } catch (IOException e) {
            e.printStackTrace();
            // Leaves the list empty so start() reports -1 instead of starting threads.
            downloadInfos.clear();
        }
    }

    /**
     * 主线程调用：每个分段开一个线程；ready()未能分段时报错
     */
    public synchronized void start() {
        // Also hit when start() runs before ready().
        if (downloadInfos == null || downloadInfos.isEmpty()) {
            mHandler.obtainMessage(-1, 0, 0, urlstr).sendToTarget();
            return;
        }
        // A new session number makes threads left from an earlier start stop at their next block.
        session++;
        paused = false;
        runningThreads = downloadInfos.size();
        for (DownloadInfo info : downloadInfos) {
            new DownloadThread(info, downloadInfos, session).start();
        }
    }

    public int getFileSize() {
        return fileSize;
    }

    public int getCompeleteSize() {
        return compeleteSize;
    }

    /**
     * 保存的分段（未开始或已完成时为空表）
     */
    public List<DownloadInfo> getURLInfo(String url) {
        List<DownloadInfo> list = new ArrayList<DownloadInfo>();
        String saved = prefs.getString(url, "");
        // Stored form is startPos:endPos:compeleteSize for each range, each followed by a comma;
        // the empty default gives an empty list. Example: "0:332:100,333:665:0," gives two ranges.
        for (String part : saved.split(",")) {
            if (part.length() > 0) {
                String[] pos = part.split(":");
                list.add(new DownloadInfo(Integer.parseInt(pos[0]), Integer.parseInt(pos[1]), Integer.parseInt(pos[2])));
            }
        }
        return list;
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    public synchronized boolean isDownloadStarted() {
        return runningThreads > 0;
    }

    public synchronized void pause() {
        session++;
        paused = true;
        // Zeroing here makes isDownloadStarted() false at once, before the old threads notice the
        // new session.
        runningThreads = 0;
    }

    /**
     * 停止并删除记录和文件
     */
    public synchronized void delete() {
        pause();
        prefs.edit().remove(urlstr).apply();
        file.delete();
    }

    /**
     * 下载完成后清除记录
     */
    public synchronized void compelete() {
        // Only the saved ranges are cleared; the downloaded file stays.
        prefs.edit().remove(urlstr).apply();
    }

    private void save(List<DownloadInfo> infos) {
        StringBuilder saved = new StringBuilder();
        for (DownloadInfo info : infos) {
            // Must stay in the exact format that getURLInfo splits and parses.
            saved.append(info.startPos).append(':').append(info.endPos).append(':').append(info.compeleteSize).append(',');
        }
        prefs.edit().putString(urlstr, saved.toString()).apply();
    }

    private class DownloadThread extends Thread {
        private final DownloadInfo info;
        private final List<DownloadInfo> infos;
        private final int mySession;

        DownloadThread(DownloadInfo info, List<DownloadInfo> infos, int mySession) {
            this.info = info;
            this.infos = infos;
            this.mySession = mySession;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            RandomAccessFile accessFile = null;
            try {
                // Resume point is the range start plus bytes already written; a finished range
                // skips the request and just counts down.
                int from = info.startPos + info.compeleteSize;
                if (from <= info.endPos) {
                    connection = (HttpURLConnection) new URL(urlstr).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setRequestProperty("Range", "bytes=" + from + "-" + info.endPos);
                    int code = connection.getResponseCode();
                    // A 206 is required, except that a plain 200 is accepted when this range is
                    // the whole file from byte 0, as a server ignoring Range would send.
                    if (code != HttpURLConnection.HTTP_PARTIAL && !(code == HttpURLConnection.HTTP_OK
                            && from == 0 && info.endPos == fileSize - 1)) {
                        throw new IOException("HTTP " + code + " for the range of " + urlstr);
                    }
                    InputStream is = connection.getInputStream();
                    accessFile = new RandomAccessFile(file, "rw");
                    accessFile.seek(from);
                    byte[] buffer = new byte[8192];
                    int length;
                    while ((length = is.read(buffer)) != -1) {
                        // The session check, write, count and save share one lock, so pause() or
                        // delete() cannot fall between them and the stored count matches the bytes
                        // written.
                        synchronized (DownloadHttpTool.this) {
                            if (session != mySession) {
                                mHandler.obtainMessage(-2, 0, 0, urlstr).sendToTarget();
                                return;
                            }
                            accessFile.write(buffer, 0, length);
                            info.compeleteSize += length;
                            // The whole list is saved after every block, which keeps the stored
                            // progress current for a later ready().
                            save(infos);
                        }
                        // Sent outside the lock; arg1 is this block's byte count so the receiver
                        // can add blocks up.
                        mHandler.obtainMessage(1, length, 0, urlstr).sendToTarget();
                    }
                }
                // A thread from an old session must not count down the runningThreads of a newer
                // start.
                synchronized (DownloadHttpTool.this) {
                    if (session == mySession) {
                        runningThreads--;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                synchronized (DownloadHttpTool.this) {
                    // Only the current session reacts: pause() stops every thread of this start,
                    // so error -1 is sent once per session.
                    if (session == mySession) {
                        pause();
                        mHandler.obtainMessage(-1, 0, 0, urlstr).sendToTarget();
                    }
                }
            } finally {
                if (accessFile != null) {
                    try {
                        accessFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
