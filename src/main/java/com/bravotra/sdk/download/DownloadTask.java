/*
 * Downloads one URL to a local file on the AsyncTask background thread. The parameter array holds
 * the URL first and the target path second. downloadFile streams the response body into that path
 * in 4096-byte chunks and returns the path, or an empty string when the status is not 200 or an
 * exception interrupts the copy. The streams and the connection are closed in finally whatever the
 * outcome.
 */
package com.bravotra.sdk.download;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask {
    Context context;
    String filePath="";
    public DownloadTask(Context context) {
        this.context = context;
    }
    protected String downloadFile(String... urls) {
        HttpURLConnection connection = null;
        OutputStream output = null;
        InputStream input = null;
        try {
            URL url = new URL(urls[0]);

            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // A non-200 status writes nothing and leaves filePath at its initial empty string,
            // which is then returned.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("","bad connection");
            } else {
                input = connection.getInputStream();
                // filePath is set before the output stream opens so the catch block can delete a
                // partly written file.
                filePath=urls[1];
                output = new FileOutputStream(urls[1]);
                byte data[] = new byte[4096];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
            }
        } catch (Exception e) {
            // A partial file is no cached copy.
            new File(filePath).delete();
            filePath = "";
            Log.d("","download task");
        } catch (Throwable t) {
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (Exception e) {         }
            if (connection != null)
                connection.disconnect();
        }
        Log.d("",filePath+" cached");
        return filePath;
    }
    @Override
    protected Object doInBackground(Object[] params) {
        return downloadFile((String[]) params);
    }
}
