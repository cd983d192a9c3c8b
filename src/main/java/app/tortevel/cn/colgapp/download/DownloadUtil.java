/*
 * Wraps a DownloadHttpTool and turns its handler messages into OnDownloadListener callbacks, while
 * tracking which URLs are in progress. start runs ready() in the background, then on the UI thread
 * reads the file size and the bytes already done, reports downloadStart, records the URL and
 * starts the transfer. Each progress message carries a byte increment in arg1 and the URL in obj.
 * Negative what codes report error, pause or end; otherwise, reaching fileSize completes the
 * download.
 */
package app.tortevel.cn.colgapp.download;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DownloadUtil {
	/** 文件大小 */
	private int fileSize = 0;
	/** 已下载大小 */
	private int downloadedSize = 0;
	/** HttpTool */
	private DownloadHttpTool mDownloadHttpTool;

	private String currentURL;
	/** Handler */
	MyHandler mHandler;

	private OnDownloadListener onDownloadListener;

	/**
	 * Shared by all instances. A URL is added only when a listener is set and is removed on any
	 * terminal message.
	 */
	private static ArrayList<String> downloadList = new ArrayList<String>();

	public static boolean isURLDownloading(String url) {
		return downloadList.contains(url);
	}

	/**
	 * 下载工具
	 * 
	 * @param threadCount
	 *            :线程数量
	 * @param dirPath
	 *            :文件目录
	 * @param filename
	 *            :文件名
	 * @param urlstr
	 *            :网络文件路径
	 */
	public DownloadUtil(int threadCount, String dirPath, String filename,
			String urlstr, Context context) {
		this.currentURL = urlstr;
		// The handler is built with the default constructor, so it binds to the constructing
		// thread's Looper; the constructor must run on a thread that has one.
		mHandler = new MyHandler();
		mDownloadHttpTool = new DownloadHttpTool(threadCount, urlstr, dirPath,
				filename, context, mHandler);

	}

	/**
	 * 开始下载
	 */
	public void start() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				mDownloadHttpTool.ready();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				fileSize = mDownloadHttpTool.getFileSize();
				// Seeds the counter with bytes already saved, so later increments continue from
				// there. For example, with 400 of 1000 bytes done, a 100-byte message reports 500.
				downloadedSize = mDownloadHttpTool.getCompeleteSize();
				Log.w("Tag", "downloadedSize::" + downloadedSize);

				if (onDownloadListener != null) {
					onDownloadListener.downloadStart(fileSize);
					// The URL is recorded only when a listener exists.
					downloadList.add(currentURL);
				}
				mDownloadHttpTool.start();
			}
		}.execute();
	}

	/**
	 * 查看URL数据库是否存在
	 * 
	 * @return
	 */
	public List<DownloadInfo> hasURLData(String url) {
		return mDownloadHttpTool.getURLInfo(url);
	}

	/**
	 * 是否暂停
	 * 
	 * @return boolean
	 */
	public boolean isPaused() {
		return mDownloadHttpTool.isPaused();
	}

	/**
	 * 是否开始下载
	 * 
	 * @return boolean
	 */
	public boolean isDownloadStarted() {
		return mDownloadHttpTool.isDownloadStarted();
	}

	/**
	 * 暂停下载
	 */
	public void pause() {
		mDownloadHttpTool.pause();
	}

	/**
	 * 删除下载
	 */
	public void delete() {
		mDownloadHttpTool.delete();
	}

	/**
	 * 重置下载
	 */
	public void reset() {
		// Deletes the existing data, then restarts through start, which runs ready() again.
		mDownloadHttpTool.delete();
		start();
	}

	/**
	 * 定义内部Handler接收消息
	 */
	private class MyHandler extends Handler {

		public MyHandler() {
		}

		@Override
		public void handleMessage(Message msg) {

			int size = msg.arg1;
			String url = (String) msg.obj;

			synchronized (this) {
				// Every message's arg1 is added before its code is checked, including status
				// messages.
				downloadedSize += size;
			}

			if (onDownloadListener != null) {
				onDownloadListener.downloadProgress(downloadedSize);
			}

			// Both -1 and -4 report an error, -2 reports a pause and -3 reports the end. Without a
			// listener none of these branches match, so a status message falls through to the size
			// check.
			if (msg.what == -1 && onDownloadListener != null) {
				// 下载出错
				downloadList.remove(url);
				onDownloadListener.downloadError();

			} else if (msg.what == -2 && onDownloadListener != null) {
				// 暂停下载
				downloadList.remove(url);
				onDownloadListener.downloadPaused();

			} else if (msg.what == -3 && onDownloadListener != null) {
				// 下载结束
				downloadList.remove(url);
				onDownloadListener.downloadEnd();

			} else if (msg.what == -4 && onDownloadListener != null) {
				downloadList.remove(url);
				onDownloadListener.downloadError();

			}

			else if (downloadedSize >= fileSize) {
				// 1、执行下载完成的一些操作
				// 2、回调下载完成的状态
				downloadList.remove(url);
				mDownloadHttpTool.compelete();

				if (onDownloadListener != null) {
					onDownloadListener.downloadEnd();
				}

			}

		}
	}

	/**
	 * 设置下载监听
	 * 
	 * @param listener
	 *            :下载监听OnDownloadListener
	 */
	public void setOnDownloadListener(OnDownloadListener listener) {
		onDownloadListener = listener;
	}

	/**
	 * Download listener interface
	 */
	public interface OnDownloadListener {

		/**
		 * Start download.
		 * 
		 * @param fileSize
		 *            :total size of file
		 */
		void downloadStart(int fileSize);

		/**
		 * Download in progress.
		 * 
		 * @param downloadedSize
		 *            :Completed size
		 */
		void downloadProgress(int downloadedSize);

		/**
		 * Pause download.
		 */
		void downloadPaused();

		/**
		 * End download.
		 */
		void downloadEnd();

		/**
		 * Download error.
		 */
		void downloadError();
	}
}
