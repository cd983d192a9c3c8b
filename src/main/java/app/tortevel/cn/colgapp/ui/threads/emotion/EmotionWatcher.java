/*
 * Callback that gets the asset path of the emotion GIF that was tapped.
 */
package app.tortevel.cn.colgapp.ui.threads.emotion;

public interface EmotionWatcher {
    void onItemSelected(String emotionPath);
}
