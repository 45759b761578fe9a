package com.nortazo.mango.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.nortazo.mango.MyApplication;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public final class BitmapUtils {

    /**
     * Drawables without an intrinsic size (such as a letter avatar) are drawn at this size in
     * pixels.
     */
    private static final int DEFAULT_DRAWABLE_SIZE = 128;

    /**
     * Blocking: call it off the main thread. Accepts content:// and file:// URIs, http(s) URLs and
     * plain file paths. Null when the image cannot be read.
     */
    public static Bitmap getBitmapFromUrl(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        try {
            if (url.startsWith("/")) {
                return BitmapFactory.decodeFile(url);
            }
            Uri uri = Uri.parse(url);
            if ("content".equals(uri.getScheme()) || "file".equals(uri.getScheme())) {
                try (InputStream in = MyApplication.getAppContext().getContentResolver().openInputStream(uri)) {
                    return BitmapFactory.decodeStream(in);
                }
            }
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * A copy with a ring of the given colour around it, one twentieth of the width wide (at
     * least 2 px). Meant for round avatars: the image is drawn on a filled circle of the colour.
     */
    public static Bitmap addBorder(Bitmap bitmap, int color) {
        int border = Math.max(2, bitmap.getWidth() / 20);
        int width = bitmap.getWidth() + border * 2;
        int height = bitmap.getHeight() + border * 2;
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
        canvas.drawBitmap(bitmap, border, border, null);
        return result;
    }

    /**
     * The bitmaps one under another on the given background colour (white when null), as wide
     * as the widest one and each centred.
     */
    public static Bitmap combineImageIntoOne(List<Bitmap> bitmaps, Integer backgroundColor) {
        int width = 0;
        int height = 0;
        for (Bitmap bitmap : bitmaps) {
            width = Math.max(width, bitmap.getWidth());
            height += bitmap.getHeight();
        }
        Bitmap result = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(backgroundColor == null ? Color.WHITE : backgroundColor);
        int top = 0;
        for (Bitmap bitmap : bitmaps) {
            canvas.drawBitmap(bitmap, (width - bitmap.getWidth()) / 2f, top, null);
            top += bitmap.getHeight();
        }
        return result;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : DEFAULT_DRAWABLE_SIZE;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : DEFAULT_DRAWABLE_SIZE;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The view as currently laid out, drawn into a bitmap. Null for a view with no size yet.
     */
    public static Bitmap getScreenShot(View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
