package app.tortevel.cn.colgapp.util;

import com.google.gson.JsonObject;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.io.File;

public class ImageUploader {
    /**
     * 信息发布的接口（SplitInfoHttpJumper的地址）下的upload
     */
    static final String UPLOAD_URL = "http://api.example/v1/render/dnf/upload";

    /**
     * 后台上传图片
     */
    public static void UPLOAD_IMAGE(String filePath) {
        File file = new File(filePath);
        RequestBody body = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("image", file.getName(), RequestBody.create(MediaType.parse("image/*"), file))
                .build();
        ColgNetwork.loadPostRequestToJsonString(UPLOAD_URL, body, new ColgNetwork.NetworkCallback() {
            @Override
            public void onHttpStringRecieve(JsonObject object) {
            }
        });
    }
}
