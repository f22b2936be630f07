/*
 * Downloads images over HTTP off the calling thread, scales them and shows them in an ImageView,
 * keeping each scaled result in a static map keyed by URL. Also offers helpers that snapshot a
 * view and encode a bitmap as PNG.
 */
package com.draviria.apple1.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;
import android.widget.ImageView;

import com.draviria.apple1.phone.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class ImageLoader {
	/**
	 * Entries leave the map only through clearCache.
	 */
	private static HashMap<String,Bitmap> bitmapCache = new HashMap<String,Bitmap>();

	public static Bitmap scaleBitmap(Context context, Bitmap org) {
		int width = Integer.valueOf(context.getString(R.string.image_size));
		int height = Integer.valueOf(context.getString(R.string.image_size));

		int orgWidth = org.getWidth();
		int orgHeight = org.getHeight();

		float widthScale = (float) width / orgWidth;
		float heightScale = (float) height / orgHeight;

		// The larger factor makes both sides at least image_size: with a size of 100, a 200x50
		// bitmap gets factors 0.5 and 2 and becomes 400x100.
		float scale = Math.max(widthScale, heightScale);

		Matrix matrix = new Matrix();
		 matrix.postScale(scale, scale);
		 return Bitmap.createBitmap(org, 0, 0, orgWidth, orgHeight, matrix, false);
	}

	public static Bitmap viewToBitmap(View v) {
		Bitmap bitmap = null;

		if (v != null) {
			v.setDrawingCacheEnabled(true);
			v.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);

			// Stays null when the view yields no drawing cache.
			if (v.getDrawingCache() != null)
				bitmap = Bitmap.createBitmap(v.getDrawingCache());

			v.buildDrawingCache();
			v.destroyDrawingCache();
			v.setDrawingCacheEnabled(false);
		}

		return bitmap;
	}
	
	public static void clearCache() {
		bitmapCache.clear();
	}

	public static void loadImage(final String url, final Context context, final ImageView imageView) {
		// A cached bitmap is set at once; otherwise the download runs on BackgroundTask.executor,
		// and the view is left unchanged if it fails.
		if (bitmapCache.containsKey(url)) {
			imageView.setImageBitmap(bitmapCache.get(url));
		} else {
			new BitmapDownloadTask(context, imageView).executeOnExecutor(BackgroundTask.executor, url);
		}
	}
	
	private static class BitmapDownloadTask extends BackgroundTask<String, Void, Bitmap> {
		private final Context context;
		private final ImageView imageView;
		
		public BitmapDownloadTask(Context context, ImageView imageView) {
			this.context = context;
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(final String... params) {
			Bitmap bmp = null;
			HttpURLConnection connection = null;
			try {
				URL url = new URL(params[0]);
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream is = connection.getInputStream();
				Bitmap origin = BitmapFactory.decodeStream(is);
				bmp = scaleBitmap(context, origin);
				// The scaled bitmap, not the downloaded original, is cached.
				bitmapCache.put(params[0], bmp);
			} catch (MalformedURLException e) {
			} catch (IOException e) {
			} catch (Exception e) {
			} catch (OutOfMemoryError e) {
				System.gc();
			} finally {
				// Closes the stream and lets go of the socket, whether or not the download worked.
				if (connection != null)
					connection.disconnect();
			}
			return bmp;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				this.imageView.setImageBitmap(result);
				this.imageView.setTag(result);
			}
		}
	}

	public static byte[] bitmapToPng(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}
}
