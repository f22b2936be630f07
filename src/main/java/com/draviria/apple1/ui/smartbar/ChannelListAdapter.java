/*
 * Binds rows of a channel cursor into list items that show a logo or, when the row has no logo
 * bytes, a text label. Logos are decoded off the UI thread by LogoLoadTask and kept in a shared
 * BitmapLruCache keyed by the row's _id, so a later bind of the same channel draws straight from
 * the cache. The logo view's tag holds its in-flight load task, so a recycled row can cancel it.
 * Column indexes are re-read whenever the cursor changes.
 */
package com.draviria.apple1.ui.smartbar;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.apple1.account.BackgroundTask;
import com.draviria.apple1.account.BitmapLruCache;
import com.draviria.apple1.analytics.AnalyticsTracker;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.service.RemoteService;

public class ChannelListAdapter extends CursorAdapter {

	/**
	 * Cached lookups for an inflated item, stored as the item view's tag by newView and read back
	 * in bindView.
	 */
	static class ChannelViewHolder {
		ImageView logoView;
		TextView nameView;
	}

	/**
	 * Decodes one logo blob in the background and stores it in logoCache. It shows the logo only
	 * if this task is still the one tagged on the image view, so a row rebound to another channel
	 * meanwhile never gets a stale logo.
	 */
	public class LogoLoadTask extends BackgroundTask<byte[], Void, Bitmap> {

		private final ImageView logoImage;
		private final long channelId;
		private final View placeholderView;

		public LogoLoadTask(final ImageView logoImage, final View placeholderView, final long channelId) {
			this.logoImage = logoImage;
			this.placeholderView = placeholderView;
			this.channelId = channelId;
		}

		@Override
		protected Bitmap doInBackground(final byte[]... params) {
			byte[] data = params[0];
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			// The cache write happens even when the result will not be shown, so the next bind of
			// this channel finds the bitmap ready.
			logoCache.put(channelId, bitmap);
			return bitmap;
		}

		@Override
		protected void onPreExecute() {
			logoImage.setTag(this);
		}

		@Override
		protected void onPostExecute(final Bitmap result) {
			if (logoImage.getTag() == this) {
				logoImage.setVisibility(View.VISIBLE);
				placeholderView.setVisibility(View.INVISIBLE);
				logoImage.setImageBitmap(result);
				logoImage.setTag(null);
			}
		}

	}

	private Context context;

	private int idColumn;

	private int channelIdColumn;

	private int logoColumn;

	private int listNumberColumn;

	private final BitmapLruCache logoCache;

	private RemoteService channelClickListener;

	public ChannelListAdapter(final Context context, final Cursor cursor, final BitmapLruCache logoCache) {
		super(context, cursor);
		this.logoCache = logoCache;
		this.context = context;
		updateColumnIndexes(cursor);
	}

	/**
	 * getColumnIndex returns -1 for a missing column. The indexes are read from the constructor's
	 * cursor and from each changeCursor.
	 */
	private void updateColumnIndexes(final Cursor cursor) {
		if (cursor != null) {
			idColumn = cursor.getColumnIndex("_id");
			logoColumn = cursor.getColumnIndex("channel_logo");
			channelIdColumn = cursor.getColumnIndex("channel_id");
			listNumberColumn = cursor.getColumnIndex("channel_list_number");
		}
	}

	/**
	 * @param channelClickListener
	 *            the channelClickListener to set
	 */
	public void setChannelClickListener(final RemoteService channelClickListener) {
		this.channelClickListener = channelClickListener;
	}

	@Override
	public void bindView(final View view, final Context mcontext, final Cursor cursor) {

		ChannelViewHolder holder = (ChannelViewHolder) view.getTag();
		long channelId = cursor.getInt(idColumn);
		// A task still tagged here belongs to whatever channel this recycled view showed before,
		// so it is asked to cancel before the new binding starts.
		LogoLoadTask loadTask = (LogoLoadTask) holder.logoView.getTag();
		if (loadTask != null) {
			loadTask.cancel(false);
		}
		Bitmap cachedValue = (Bitmap) logoCache.get(channelId);
		if (cachedValue != null) {
			holder.logoView.setVisibility(View.VISIBLE);
			holder.logoView.setImageBitmap(cachedValue);
			holder.nameView.setVisibility(View.INVISIBLE);
		} else {
			// Without a cached bitmap, logo bytes start a background decode, while a null blob
			// falls back to showing the text from the channel_id column in place of a logo.
			byte[] blob = cursor.getBlob(logoColumn);
			if (blob != null) {
				loadTask = new LogoLoadTask(holder.logoView, holder.nameView, channelId);
				holder.logoView.setTag(loadTask);
				loadTask.executeOnExecutor(BackgroundTask.executor, blob);
			} else {
				holder.logoView.setVisibility(View.INVISIBLE);
				holder.nameView.setVisibility(View.VISIBLE);
				String channelName = cursor.getString(channelIdColumn);
				holder.nameView.setText(channelName);
			}
		}
		// Every bind moves the shared cursor, so the row position is captured now and restored
		// inside the click handler before channel_list_number is read.
		final int position = cursor.getPosition();
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cursor.moveToPosition(position);
				AnalyticsTracker.logSmartBar();
				channelClickListener.tuneChannel(context, cursor.getString(listNumberColumn));
			}
		});

	}

	@Override
	public void changeCursor(final Cursor cursor) {
		// Indexes are refreshed before the superclass swaps cursors, so no bind on the new cursor
		// uses column positions from the old one.
		updateColumnIndexes(cursor);
		super.changeCursor(cursor);
	}

	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.smart_action_bar_channel_item, null);
		ChannelViewHolder holder = new ChannelViewHolder();
		holder.nameView = (TextView) view.findViewById(R.id.channel_name);
		holder.logoView = (ImageView) view.findViewById(R.id.channel_logo);
		view.setTag(holder);
		return view;
	}

}
