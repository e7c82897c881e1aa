package com.torlavio.di3xian.c.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

/**
 * Loads images over HTTP into image views. The default image shows at once and stays when the
 * url is empty or the download fails.
 */
public class WebImage {

    private static WebImage instance;

    private final AsyncHttpClient client = new AsyncHttpClient();

    public static synchronized WebImage getInstance(Context context) {
        if (instance == null) {
            instance = new WebImage();
        }
        return instance;
    }

    public void setImageUrl(final ImageView imageView, int defaultResId, final String url) {
        if (defaultResId != 0) {
            imageView.setImageResource(defaultResId);
        }
        // The tag marks the url this view waits for, so a recycled row ignores an older download.
        imageView.setTag(url);
        if (StringUtils.isBlank(url)) {
            return;
        }
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                Bitmap bitmap = body == null ? null : BitmapFactory.decodeByteArray(body, 0, body.length);
                if (bitmap != null && url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
            }
        });
    }
}
