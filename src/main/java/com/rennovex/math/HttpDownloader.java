package com.rennovex.math;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载文件: fetches a URL into a folder.
 */
public class HttpDownloader {
    private static final String TAG = "HttpDownloader";

    /**
     * Saves the reply body of url as fileName (the url's own file name when empty) in the folder
     * dir (made if missing).
     * Returns 0 on success and -1 on failure.
     */
    public int downlaodFile(String url, String dir, String fileName) {
        HttpURLConnection conn = null;
        InputStream input = null;
        FileOutputStream output = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "download failed: " + conn.getResponseCode());
                return -1;
            }
            new File(dir).mkdirs();
            input = conn.getInputStream();
            output = new FileOutputStream(new File(dir, fileName.isEmpty() ? new File(new URL(url).getPath()).getName() : fileName));
            byte[] buffer = new byte[4 * 1024];
            int len;
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
            return 0;
        } catch (Exception e) {
            Log.e(TAG, "download failed: " + e);
            return -1;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (Exception e) {
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
