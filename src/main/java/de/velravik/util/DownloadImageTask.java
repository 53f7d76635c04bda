/*
 * Fetches one bitmap over HTTP on a background thread. Back on the UI thread, it puts the bitmap
 * into the optional ImageView and reports it to the optional listener. Only the first URL given to
 * execute is used.
 */
package de.velravik.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads an image from a URL in the background, shows it in the given ImageView (if any) and
 * hands it to the listener (null when the download failed).
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap>
{
	/**
	 * Told when the download has finished.
	 */
	public interface DownloadImageTaskListener
	{
		void finished(Bitmap result);
	}

	private final ImageView imageView;
	private final DownloadImageTaskListener listener;

	public DownloadImageTask(DownloadImageTaskListener listener)
	{
		this(null, listener);
	}

	public DownloadImageTask(ImageView imageView, DownloadImageTaskListener listener)
	{
		this.imageView = imageView;
		this.listener = listener;
	}

	@Override
	protected Bitmap doInBackground(String... urls)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) new URL(urls[0]).openConnection();
			// Allows 15 s to connect and 15 s for each read; a timeout lands in the catch and
			// gives a null result.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			InputStream in = conn.getInputStream();
			// decodeStream returns null for data that is not an image, which then takes the same
			// path as a failed download.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e)
		{
			Log.w("DownloadImageTask", "download failed: " + urls[0] + " " + e);
			return null;
		} finally
		{
			if (conn != null)
				conn.disconnect();
		}
	}

	@Override
	protected void onPostExecute(Bitmap result)
	{
		// A null result leaves the view's current image in place, but the listener is still called
		// with null.
		if (imageView != null && result != null)
			imageView.setImageBitmap(result);
		if (listener != null)
			listener.finished(result);
	}
}
