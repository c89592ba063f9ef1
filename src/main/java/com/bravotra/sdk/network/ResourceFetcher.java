/*
 * Downloads one image URL on an AsyncTask and hands the decoded Bitmap, or the failure, to a
 * listener. The DrawableListener overload only adapts: it wraps the caller's listener in a
 * BitmapListener and converts the Bitmap with the context's resources. The background step returns
 * either a Bitmap or an Exception as a single Object, and onPostExecute picks the callback by that
 * object's type. Each fetch starts a new task, so one fetcher can fetch its URL again.
 */
package com.bravotra.sdk.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Fetches an image over HTTP off the main thread. The listener is called on the main looper, so
 * it may touch views straight away.
 */
public class ResourceFetcher {
    Context context;
    String url;

    public ResourceFetcher(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public void fetch(final DrawableListener listener) {
        fetch(new BitmapListener() {
            @Override
            public void onSuccess(int responseCode, Bitmap bitmap, Map<String, List<String>> headers) {
                listener.onSuccess(responseCode, new BitmapDrawable(context.getResources(), bitmap), headers);
            }

            @Override
            public void onError(Exception e) {
                listener.onError(e);
            }
        });
    }

    public void fetch(final BitmapListener listener) {
        new AsyncTask<Void, Void, Object>() {
            // Set in the background and read in onPostExecute; they stay 0 and null when the
            // connection fails before any response, a case only the error path sees.
            int responseCode;
            Map<String, List<String>> headers;

            @Override
            protected Object doInBackground(Void... params) {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    responseCode = connection.getResponseCode();
                    headers = connection.getHeaderFields();
                    // Any status but 200, other 2xx codes included, becomes an IOException such as
                    // "HTTP 404 for <url>", and the body is never read.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        return new IOException("HTTP " + responseCode + " for " + url);
                    }
                    Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                    // When the body is not an image BitmapFactory can decode, the null it returns
                    // becomes an error as well.
                    return bitmap != null ? bitmap : new IOException("no image at " + url);
                } catch (Exception e) {
                    return e;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof Bitmap) {
                    listener.onSuccess(responseCode, (Bitmap) result, headers);
                } else {
                    listener.onError((Exception) result);
                }
            }
        }.execute();
    }
}
