/*
 * Contract for a download that can be started or paused and queried for its state and progress.
 */
package app.tortevel.cn.colgapp.download;

public interface IDownloadController {
	
	/**pause**/
	public void pause();
	
	/**start**/
	public void start();
	
	/**暂停**/
	public boolean isPaused();
	
	public boolean isDownloadStarted();
	
	/**进度**/
	public float getProgress();
}
