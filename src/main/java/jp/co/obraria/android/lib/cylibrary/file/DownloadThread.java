package jp.co.obraria.android.lib.cylibrary.file;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.obraria.android.lib.cylibrary.log.DLog;

/**
 * Downloads a URL (HTTP GET) to a file path on its own thread. The body is written to
 * path + ".part" and renamed to path only when the whole body has arrived, so an HTTP error, an
 * IOException, cancel() or interrupt() leaves no file at path.
 */
public class DownloadThread extends Thread {

	private static final String TAG = "DownloadThread";
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	private final String mUrl;
	private final String mPath;
	private volatile boolean mCancelled = false;

	public DownloadThread(Context context, String url, String path) {
		mUrl = url;
		mPath = path;
	}

	public void cancel() {
		mCancelled = true;
		interrupt();
	}

	@Override
	public void run() {
		File partFile = new File(mPath + ".part");
		boolean done = false;
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			connection = (HttpURLConnection) new URL(mUrl).openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			int statusCode = connection.getResponseCode();
			if (statusCode != HttpURLConnection.HTTP_OK) {
				DLog.e(TAG, "download failed. status = " + statusCode + ", url = " + mUrl);
				return;
			}
			in = connection.getInputStream();
			out = new FileOutputStream(partFile);
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) != -1) {
				if (isCancelled()) {
					return;
				}
				out.write(buffer, 0, length);
			}
			out.close();
			out = null;
			if (isCancelled()) {
				return;
			}
			File file = new File(mPath);
			file.delete();
			done = partFile.renameTo(file);
		} catch (IOException e) {
			DLog.e(TAG, "download failed. " + e + ", url = " + mUrl);
		} finally {
			close(out);
			close(in);
			if (connection != null) {
				connection.disconnect();
			}
			if (!done) {
				partFile.delete();
			}
		}
	}

	private boolean isCancelled() {
		return mCancelled || isInterrupted();
	}

	private static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing more to do with a stream we are dropping
			}
		}
	}
}
