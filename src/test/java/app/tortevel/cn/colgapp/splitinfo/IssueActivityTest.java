/*
 * Robolectric test of IssueActivity with StubServer. It checks the form's title and publish
 * button, then picks a picture through the add-picture popup's gallery entry. It hands the
 * activity a file as the pick result and waits until the split info site records a new upload.
 * Finally it closes the screen with the toolbar arrow.
 */
package app.tortevel.cn.colgapp.splitinfo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.StubServer;
import colg.stub.SplitInfoSite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Split info, 发布信息: the form opens; a picture picked from the gallery is uploaded to the stand-in; the arrow closes it. */
@RunWith(RobolectricTestRunner.class)
public class IssueActivityTest {
    SplitInfoSite site;

    @Before
    public void server() throws Exception {
        site = StubServer.start().splitInfo;
    }

    @Test
    public void opensTheFormAndUploadsAPictureFromTheGallery() throws Exception {
        IssueActivity activity = Robolectric.buildActivity(IssueActivity.class).setup().get();
        assertEquals("发布信息", activity.getSupportActionBar().getTitle());
        assertTrue(StubServer.texts(activity).contains("发布"));

        activity.findViewById(R.id.is_issue_add_pic_btn).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.is_from_gallery_btn).performClick();
        // The gallery entry starts an ACTION_PICK activity for a result; its intent is needed
        // below to send the result back.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // Writes a 2048-byte file of zeros to the cache directory as the picked image.
        File picture = new File(activity.getCacheDir(), "pick.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        out.write(new byte[2048]);
        out.close();
        // Counting uploads first lets the wait look for a new one, whatever earlier runs left on
        // the site.
        final int before = site.uploads().size();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        StubServer.waitUntil(() -> site.uploads().size() > before);
        List<Integer> uploads = site.uploads();
        // uploads holds one integer per upload. The newest one must be larger than the picked
        // file's 2048 bytes.
        assertTrue(uploads.get(uploads.size() - 1) > 2048);

        ISMyFavActivityTest.tapArrow(activity);
        assertTrue(activity.isFinishing());
    }
}
