/*
 * Keeps downloaded files in the app cache directory, each named by the lowercase hex MD5 of its
 * URL string. cacheAll reads the "cacheables" JSON array and starts a DownloadTask for each URL
 * whose hashed file is absent. getCachedPath later hashes a URL the same way and returns the path
 * only if that file exists, so both sides must pass identical URL text.
 */
package com.bravotra.sdk.cache;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bravotra.sdk.download.DownloadTask;

public class CacheManager extends CacheTask {
    protected CacheManager(Context context) {
        super(context);
    }

    /**
     * Returns the cache path for url when its hashed file is already on disk, otherwise null.
     */
    public static String getCachedPath(Context context, String url) {
        String result=null;
        String hash = hashString(url);
        if (hash == null) {
            Log.d("", "parse video url");
        } else {
            String videoPath = context.getCacheDir() + "/" + hash;
            if (fileExists(videoPath)) {
                result=videoPath;
            }
        }
        return result;
    }
    public static void cacheAll(Context context,JSONObject cacheables) {
        try {
            JSONArray cacheablesUrls = cacheables.getJSONArray("cacheables");
            if (cacheablesUrls.length()==0) {
                Log.d("","cacheables empty");
                return;
            }
            for (int i = 0; i < cacheablesUrls.length(); i++) {
                String hash = hashString(cacheablesUrls.getString(i));
                String videoPath =context.getCacheDir() + "/" + hash;
                if (!fileExists(videoPath)) {
                    DownloadTask videoDownload = new DownloadTask(context);
                    // The URL and target path are DownloadTask's two parameters, in that order; it
                    // runs asynchronously, so this loop does not wait for any download.
                    videoDownload.execute(new String[]{cacheablesUrls.getString(i), videoPath});
                }
            }
        }catch (JSONException e) {
            // A missing "cacheables" key or a non-string entry ends the loop here, while downloads
            // already started keep running.
            Log.d("","handle cacheables");
        }
    }

    @Override
    public void execute2() {

    }

    public static boolean fileExists(String videoPath) {
        try {
            File file = new File(videoPath);
            return file.exists();
        } catch (Exception e1) {
            Log.d("", "video exists");
        } catch (Throwable e2) {
            Log.d("", "video exists");
        }
        return false;
    }

    public static final String hashString(String input) {

        try {

            MessageDigest digest = MessageDigest

                    .getInstance("MD5");
            digest.update(input.getBytes());

            byte[] messageDigest = digest.digest();

            StringBuilder hexString = new StringBuilder();

            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a signed byte into 0 to 255, so byte -1 gives "ff"
                // rather than "ffffffff". The loop below pads 10 from "a" to "0a", so the 16
                // digest bytes always give 32 characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }

            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            Log.d("","");
        }
        return "";
    }
}
