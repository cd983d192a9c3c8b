package app.tortevel.cn.colgapp.util;

import app.tortevel.cn.colgapp.splitinfo.SplitInfoHttpJumper;

import com.google.gson.JsonObject;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.io.File;

public class ImageUploader {
    /**
     * 后台上传图片（信息发布的接口下的upload）
     */
    public static void UPLOAD_IMAGE(String filePath) {
        File file = new File(filePath);
        // The field name "image" is what the upload endpoint receives. The file is read only when
        // the request body is written, not here.
        RequestBody body = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("image", file.getName(), RequestBody.create(MediaType.parse("image/*"), file))
                .build();
        // The response is not looked at. The upload runs in the background without a result for
        // the caller.
        ColgNetwork.loadPostRequestToJsonString(SplitInfoHttpJumper.getUploadURL(), body, new ColgNetwork.NetworkCallback() {
            @Override
            public void onHttpStringRecieve(JsonObject object) {
            }
        });
    }
}
