package com.tordetec.appsponsorsdk.video;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Keeps video ad files in a cache folder. On a background thread it answers from the cache, or,
 * when a cached file is required, downloads the file first (into a temporary file renamed once
 * complete). The listener is called on the main thread.
 */
public class VideoCacheHelper {
	public static final int ERROR_DOWNLOAD = 1;
	public static final int ERROR_STORAGE = 2;

	private static final int CONNECT_TIMEOUT = 10000;

	public interface IVideoCacheHelperListener {
		// The file at uri can be played
		public void onFileReadyToPlay(Uri uri);

		// The file is in the cache
		public void onFileReady();

		// The file is not cached and no download was asked for
		public void onNoCacheFileFound();

		// The download failed
		public void onCacheError(int errorCode);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public VideoCacheHelper(String url, IVideoCacheHelperListener listener, boolean requireCache) {
		this(url, listener, requireCache, true);
	}

	/**
	 * Starts the work at once; latencyCheckOkay is the caller's own streaming decision and does
	 * not change how the cache answers.
	 */
	public VideoCacheHelper(final String url, final IVideoCacheHelperListener listener, final boolean requireCache, boolean latencyCheckOkay) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File file = getCacheFile(url);
				if (file.exists()) {
					ready(listener, file);
				} else if (!requireCache) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onNoCacheFileFound();
						}
					});
				} else {
					final int error = download(url, file);
					if (error == 0) {
						ready(listener, file);
					} else {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								listener.onCacheError(error);
							}
						});
					}
				}
			}
		}).start();
	}

	private void ready(final IVideoCacheHelperListener listener, final File file) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onFileReady();
				listener.onFileReadyToPlay(Uri.fromFile(file));
			}
		});
	}

	/**
	 * @return 0, or the error code of the failure
	 */
	private static int download(String url, File file) {
		File folder = file.getParentFile();
		File temp = new File(folder, file.getName() + ".tmp");
		if (!folder.isDirectory() && !folder.mkdirs()) {
			return ERROR_STORAGE;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return ERROR_DOWNLOAD;
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
				in.close();
			}
		} catch (Exception e) {
			temp.delete();
			return ERROR_DOWNLOAD;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return temp.renameTo(file) ? 0 : ERROR_STORAGE;
	}

	private static File getCacheFile(String url) {
		File folder = new File(System.getProperty("java.io.tmpdir"), "tordetec_video");
		try {
			StringBuilder name = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"))) {
				name.append(String.format("%02x", b));
			}
			return new File(folder, name.toString());
		} catch (Exception e) {
			return new File(folder, Integer.toHexString(url.hashCode()));
		}
	}
}
