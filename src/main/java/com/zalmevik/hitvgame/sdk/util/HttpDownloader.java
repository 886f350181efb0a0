/*
 * Downloads one file from a URL and, on success, records its local path and a caller-supplied
 * timestamp in the "ad" shared preferences, deleting the file previously stored at
 * Global.adFilePath. run derives the local path under Global.adSavePath from the URL's last
 * segment. downloadFile then streams the response into a ".tmp" sibling and renames it into place,
 * so a partly written download is never at the final path. A failure during the transfer deletes
 * the temp file and calls downloadFile again, up to three more times. The connection, stream and
 * file are kept in fields so closeStream can release them from any exit.
 */
package com.zalmevik.hitvgame.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalmevik.hitv.hicloud.util.SDKUtil;
import com.zalmevik.hitvgame.sdk.global.Global;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDownloader implements Runnable {

	private final String TAG = "HttpDownloader";

	/**
	 * Copy buffer of 4096 bytes, used for every read in downloadFile.
	 */
	private final int MAX_BUFFER_SIZE = 1024 * 4;
	private final int HTTP_RESPONSE_CODE_OK = 200;
	/**
	 * Both 200 and 206 count as success; any other status ends the attempt without a retry.
	 */
	private final int HTTP_RESPONSE_CODE_OK_ONE = 206;

	private String url;
	private URL httpUrl = null;
	private String resoucePath;
	private File resourceFile = null;
	private File tmpResourceFile = null;
	private RandomAccessFile file = null;
	private InputStream inputStream = null;
	private HttpURLConnection httpConnection = null;

	/**
	 * Counts failed attempts across the recursive downloadFile calls of this instance.
	 */
	private int retryNum = 0;
	private long timeStamp;


	@Override
	public void run() {
		// With no URL nothing is downloaded: the old file is deleted and the preferences are
		// written with resoucePath as it currently stands, which run has not set on this path,
		// plus timeStamp.
		if (SDKUtil.isEmpty(url)) {
			File oldFile = new File(Global.adFilePath);
			oldFile.delete();
			SharedPreferences mSP = Global.sdkApp.getSharedPreferences("ad", Context.MODE_APPEND);
			SharedPreferences.Editor editor = mSP.edit();
			editor.putString("adFilePath", resoucePath);
			editor.putLong("cacheTimeStamp", timeStamp);
			editor.commit();
			return;
		}

		int index = url.lastIndexOf("/");
		if (index != -1) {
			resoucePath = url.substring(index, url.length());
			resoucePath = Global.adSavePath + resoucePath;
		}

		downloadFile();
	}

	private void downloadFile() {
		Log.d(TAG,"to download ad:"+url);
		try {
			httpUrl = new URL(url);
		} catch (MalformedURLException e) {
			Log.d("HttpDownloader", "invalid url");


			return;
		}

		try {
			httpConnection = (HttpURLConnection) httpUrl.openConnection();

			httpConnection.connect();
			if (httpConnection.getResponseCode() != HTTP_RESPONSE_CODE_OK 
					&& httpConnection.getResponseCode() != HTTP_RESPONSE_CODE_OK_ONE) {
				httpConnection.disconnect();
				return;
			}

			resourceFile = new File(resoucePath);
			tmpResourceFile = new File(resoucePath + ".tmp");
			// An existing final or temp file ends the attempt. The catch block deletes the temp
			// file before retrying so that the next attempt is not stopped here.
			if (resourceFile.exists() || tmpResourceFile.exists()) {
				httpConnection.disconnect();
				return;
			}

			file = new RandomAccessFile(resoucePath + ".tmp", "rw");
			file.seek(0);

			inputStream = httpConnection.getInputStream();
			Log.d("HttpDownloader", "httpdownloader" + id + ":write resource into " + resoucePath + ".tmp file.");

			int readLen = 0;
			byte[] buffer = new byte[MAX_BUFFER_SIZE];
			while ((readLen = inputStream.read(buffer)) != -1) {
				file.write(buffer, 0, readLen);
			}

			file.close();

			// renameTo reports failure by returning false rather than throwing, so the temp file
			// is removed here and no retry follows.
			if (!tmpResourceFile.renameTo(resourceFile)) {
				tmpResourceFile.delete();
				httpConnection.disconnect();

				Log.d("HttpDownloader", "httpdownloader" + id + ": Failed to rename " + resoucePath + ".tmp to "
						+ resoucePath);
				return;
			}

			Log.d("HttpDownloader", "httpdownloader" + id + ":success to download resource files " + resoucePath);
			// The previous file is removed and the new path stored only after the rename succeeds,
			// so the stored path names a fully written file.
			File oldFile = new File(Global.adFilePath);
			oldFile.delete();
			SharedPreferences mSP = Global.sdkApp.getSharedPreferences("ad", Context.MODE_APPEND);
			SharedPreferences.Editor editor = mSP.edit();
			editor.putString("adFilePath", resoucePath);
			editor.putLong("cacheTimeStamp", timeStamp);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
			if (tmpResourceFile != null && tmpResourceFile.exists()) {
				tmpResourceFile.delete();
				tmpResourceFile = null;
			}
			try {
				closeStream(inputStream, httpConnection, file);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			// retryNum reaches 1, 2 and 3 before each recursive call, giving at most four
			// attempts; the finally block still runs after the recursion returns.
			retryNum++;
			if (retryNum <= 3) {
				Log.d("HttpDownloader", "retry download " + retryNum);
				downloadFile();
			}

			return;
		} finally {
			try {
				closeStream(inputStream, httpConnection, file);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return;
	}

	/**
	 * Disconnects first, then closes the stream and the file, each null-checked with IOExceptions
	 * logged; it is called from both the catch and the finally blocks on the same objects.
	 */
	private void closeStream(InputStream is, HttpURLConnection urlConnection, RandomAccessFile raf) {
		if (urlConnection != null) {
			urlConnection.disconnect();
		}

		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (raf != null) {
			try {
				raf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private int id;
	public HttpDownloader(String url, long timeStamp) {
		super();
		this.url = url;
		this.timeStamp = timeStamp;
	}

}
