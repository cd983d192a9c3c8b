/*
 * Tracks the load-more state of a list and reflects it in a single footer view created by
 * inflateLoadMoreView. Status changes set the footer's progress bar and text, and the error state
 * turns the text into a retry button. The status setters do nothing until the footer exists.
 */
package app.tortevel.cn.colgapp.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;

public class PullLoadMoreManager {



	/**
	 * Stored for callers through the getter and setter and never read inside this class.
	 */
	boolean reachTopMark = false;

	/**
	 * Current status of the list view.
	 */
	PullUpStatus currentStatus;

	View statusView;

	public enum PullUpStatus
	{
		idle,
		no_more,
		loading,
		complete,
		error
	}

	public View inflateLoadMoreView( LayoutInflater inflater) {
		// Keeps the inflated footer so later status calls can update it.
		return statusView = inflater.inflate(R.layout.list_item_footer, null);
	}


	/**
	 * Updates the footer view for the given status.
	 * @param status
	 */
	public void setCurrentStatus(PullUpStatus status) {

		// Without a footer the status is not recorded either, so isLoading and isNoMore keep their
		// old answers.
		if( statusView == null )
			return;

		currentStatus = status;

		// idle and complete only change the stored status. error here shows the loading text,
		// unlike setStatusError, which shows the retry text.
		switch( currentStatus )
		{
			case no_more:
				setNoMoreText();
				break;
			case error:
			case loading:
				setLoadingText();
				statusView.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * Set the reach top mark.
	 */
	public void setReachTopMark(boolean reachTopMark) {
		this.reachTopMark = reachTopMark;
	}


	/**
	 * Shows the spinner and clears any retry listener left by setStatusError.
	 */
	void setLoadingText() {
		
		if( statusView == null )
			return;
		
		View progressBar = statusView.findViewById(R.id.progressbar);
		if (progressBar == null)
			return;
		
		progressBar.setVisibility(View.VISIBLE);
		TextView tv = (TextView) statusView.findViewById(R.id.progress_text);
		tv.setText("loading");
		tv.setOnClickListener(null);
	}
	
	void setNoMoreText() {
		
		if( statusView == null )
			return;
		
		View progressBar = statusView.findViewById(R.id.progressbar);
		if (progressBar == null)
			return;
		
		progressBar.setVisibility(View.GONE);
		TextView tv = (TextView) statusView.findViewById(R.id.progress_text);
		tv.setText(R.string.last_page);
		tv.setOnClickListener(null);
	}
	
	public void setStatusError(View.OnClickListener onClickListener) {
		
		if( statusView == null )
			return;
		
		// The status is recorded before the progress-bar check, so it holds even if the footer
		// lacks that view.
		currentStatus = PullUpStatus.error;
		
		View progressBar = statusView.findViewById(R.id.progressbar);
		if (progressBar == null)
			return;
		
		progressBar.setVisibility(View.GONE);
		TextView tv = (TextView) statusView.findViewById(R.id.progress_text);
		tv.setText("网络超时，点击重试");

		tv.setOnClickListener(onClickListener);
	}

	/**
	 * See if the reach top mark has been set.
	 * 
	 * @return See above.
	 */
	public boolean getReachTopMark() {
		return reachTopMark;
	}


	/**
	 * Unlike the setters, this requires the footer to have been inflated.
	 */
	public void setViewVisibility(int visible) {
		statusView.setVisibility(visible);
	}
	
	public boolean isLoading()
	{
		return currentStatus==PullUpStatus.loading;
	}
	public boolean isNoMore()
	{
		return currentStatus==PullUpStatus.no_more;
	}

}
