/*
 * Builds the issue-posting screen. The image button opens a full-screen popup that offers a camera
 * shot, a gallery pick or cancel. Each choice starts an activity with its own request code, and
 * onActivityResult uses that code to pick a branch. The camera branch saves the returned thumbnail
 * to a fixed file and shows a half-size copy on the image button. The gallery branch hands the
 * picked file's path to ImageUploader and shows the decoded image.
 */
package app.tortevel.cn.colgapp.splitinfo.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.ui.base.ActivitySafeFragment;
import app.tortevel.cn.colgapp.util.CommonUtil;
import app.tortevel.cn.colgapp.util.ImageUploader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IssueInfoFragment extends ActivitySafeFragment {
    /**
     * Assigned in onCreateView and later given the chosen picture in onActivityResult, so results
     * depend on the view having been created.
     */
    ImageButton imageButton ;

    Button takePic;
    Button fromLocal;
    Button cancel;

    /**
     * Divisor for the camera preview size: a 160x120 thumbnail is shown at 80x60.
     */
    private int SCALE = 2;

    public static IssueInfoFragment newInstance() {
        return new IssueInfoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // basicLayout is kept in a field because the click listeners and showBtmMenu use it later,
        // as the lookup root and as the popup anchor.
        basicLayout = inflater.inflate(R.layout.is_issue_info_fragment, container, false);

        Button button = (Button) basicLayout.findViewById(R.id.is_issue_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText titleText = (EditText)basicLayout.findViewById(R.id.is_issue_title_text);
                titleText.getText().toString();
                EditText levelText = (EditText)basicLayout.findViewById(R.id.is_issue_level_text);
                titleText.getText().toString();
                EditText zoneText = (EditText)basicLayout.findViewById(R.id.is_issue_zone_text);
                titleText.getText().toString();
                EditText svrText = (EditText)basicLayout.findViewById(R.id.is_issue_svr_text);
                titleText.getText().toString();
                EditText descText = (EditText)basicLayout.findViewById(R.id.is_issue_des_text);
                titleText.getText().toString();
            }
        });

        // Tapping the image button is the only path into the add-picture menu.
        imageButton = (ImageButton) basicLayout.findViewById(R.id.is_issue_add_pic_btn);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               showBtmMenu();
            }
        });
        return basicLayout;
    }

    /**
     * Inflates a new menu view on every call, so takePic, fromLocal and cancel always point at the
     * newest popup's buttons.
     */
    void showBtmMenu(){
        View v = mActivity.getLayoutInflater().inflate(R.layout.is_add_img_option_window, null);
        takePic = (Button) v.findViewById(R.id.is_take_pic_btn);
        fromLocal = (Button) v.findViewById(R.id.is_from_gallery_btn);
        cancel = (Button) v.findViewById(R.id.is_cancel_btn);

        // The popup is full screen. Being focusable and touchable outside lets it close on a back
        // press or an outside touch, and a background drawable is set together with these.
        final PopupWindow popupWindow = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        ColorDrawable dw = new ColorDrawable(0x0b00ffff);
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);

        // Each option starts its activity before dismissing, and its result arrives later in
        // onActivityResult.
        takePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doTakePhoto();
                popupWindow.dismiss();
            }
        });

        fromLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fromLoacal();
                popupWindow.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // Anchored to this fragment's root view and placed at the bottom; the animation style set
        // above drives how it appears.
        popupWindow.showAtLocation(basicLayout, Gravity.BOTTOM, 0, 0);
    }

    /**
     * The two request codes tell onActivityResult whether a result came from the camera or from
     * the gallery.
     */
    final static int VIEW_PHOTO = 11;
    final static int CAMERA_SHOOT = 22;

    /**
     * No output URI is given, so the camera returns only a small bitmap in the "data" extra, which
     * onActivityResult reads.
     */
    private void doTakePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, CAMERA_SHOOT);
    }

    /**
     * Creates /sdcard/imgcache/, then writes btp as a quality-100 JPEG to image.jpg at the
     * external storage root. It returns that file's absolute path even if opening the stream
     * fails.
     */
    public static String savaPhotoToLocal(Intent data,Bitmap btp){
        File rootdir = Environment.getExternalStorageDirectory();
        rootdir.getPath();
        String filePath = null;
        File file = new File("/sdcard/imgcache/");
        file.mkdirs();// 创建文件夹
        File tempFile = new File(Environment.getExternalStorageDirectory(), "image.jpg");
        filePath = tempFile.getAbsolutePath();
        try {
            FileOutputStream fileOut = new FileOutputStream(tempFile);
            btp.compress(Bitmap.CompressFormat.JPEG, 100, fileOut);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return filePath;
    }

    /**
     * Asks for any image type; the chosen item's Uri comes back under VIEW_PHOTO.
     */
    void fromLoacal(){
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, VIEW_PHOTO);
    }

    /**
     * The scale factors are target size over source size. For a 200x100 bitmap and a 100x50
     * target, both are 0.5. The last createBitmap argument turns on filtering for smoother
     * scaling.
     */
    public Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidht = ((float) width / w);
        float scaleHeight = ((float) height / h);
        matrix.postScale(scaleWidht, scaleHeight);
        Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        return newbmp;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Dispatches on the request code alone; the camera and gallery branches share no state
        // except imageButton.
        if (requestCode == CAMERA_SHOOT) {
            // The camera branch needs mounted external storage and a non-null result Intent,
            // because the bitmap is read from its extras.
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)&&data!=null) {

                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                File file = new File("/sdcard/pintu/");
                file.mkdirs();
                // A fixed name, so every camera shot overwrites /sdcard/pintu/cacheimg.jpg.
                String filename = file.getPath() + "/cacheimg" + ".jpg";

                FileOutputStream fout = null;
                try {
                    fout = new FileOutputStream(filename);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                } catch (final FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fout != null) {
                            fout.flush();
                            fout.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Integer division halves each side: a 161x121 thumbnail becomes 80x60.
                Bitmap newBitmap = zoomBitmap(bitmap, bitmap.getWidth() / SCALE, bitmap.getHeight() / SCALE);
                imageButton.setImageBitmap(newBitmap); //将图像显示在ImageView控件上
                // The original is recycled only after the scaled copy exists, since only the copy
                // is displayed.
                bitmap.recycle();//释放位图资源
            }
        } else if (requestCode == VIEW_PHOTO) {
            if(data!=null) {
                Uri uri = data.getData();

                // The Uri is converted to a file system path before upload, and the upload starts
                // before the image is decoded for display.
                ImageUploader.UPLOAD_IMAGE(CommonUtil.getRealPathFromUri(mActivity,uri));

                Bundle extras = data.getExtras();
                Bitmap bitmap = null;

                // If opening the stream fails, the exception is printed and imageStream stays null
                // when it is passed to decodeStream.
                InputStream imageStream = null;
                try {
                    imageStream = mActivity.getContentResolver().openInputStream(uri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                bitmap = BitmapFactory.decodeStream(imageStream);

                // Unlike the camera branch, the gallery image is shown at its decoded size,
                // without zoomBitmap.
                imageButton.setImageBitmap(bitmap); //将图像显示在ImageView控件上
            }
        }

    }
}
