/*
 * Scales a bitmap to fit inside the screen size given at construction, keeping the aspect ratio
 * and enlarging small images too.
 */
package app.tortevel.cn.colgapp.effect;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * 将头条图片等比缩放至屏幕宽度，过高时以屏幕高度为限（MIUI下adjustViewBounds无效）
 */
public class NewsItemImageTransformationForMIUI implements Transformation {
    private final int screenWidth;
    private final int screenHeight;

    public NewsItemImageTransformationForMIUI(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // The smaller factor wins: a 500x2000 image on a 1000x1600 screen takes 0.8 and becomes
        // 400x1600.
        float scale = Math.min((float) screenWidth / source.getWidth(), (float) screenHeight / source.getHeight());
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        // When nothing changes Picasso gets the same bitmap back, and it must not be recycled.
        if (width == source.getWidth() && height == source.getHeight()) {
            return source;
        }
        Bitmap output = Bitmap.createScaledBitmap(source, width, height, true);
        // createScaledBitmap can return the source itself, which must stay alive.
        if (output != source) {
            source.recycle();
        }
        return output;
    }

    @Override
    public String key() {
        // The screen size is part of the key, so results cached for other sizes are not reused.
        return "newsItemForMIUI(" + screenWidth + "x" + screenHeight + ")";
    }
}
