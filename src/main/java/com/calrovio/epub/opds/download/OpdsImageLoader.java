/*
 * Shows OPDS item images in image views, using a bitmap already stored on the item or else
 * starting one background fetch per address. Fetches run on a small shared pool; each picture is
 * decoded with power-of-two subsampling toward the target size, stored on the item on the
 * handler's thread, and followed by an IMAGE_LOADED message. The requested set belongs to this
 * instance, so each address is fetched at most once per loader.
 */
package com.calrovio.epub.opds.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.calrovio.epub.reader.model.ContentItem;
import com.calrovio.epub.reader.model.DatabaseHelper;

import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Fetches the thumbnails and covers of OPDS items over HTTP, decoded no larger than needed, and
 * keeps them in the item (thumbnail, largeImage). An image already held is shown at once;
 * otherwise it is fetched in the background and IMAGE_LOADED is sent to the handler, which shows
 * it by binding the item again.
 */
public class OpdsImageLoader {
	/**
	 * Sent as an empty message, so the handler tells it apart from its other messages by this
	 * value alone.
	 */
	public static final int IMAGE_LOADED = 4567;

	/** A few shared daemon threads, so many rows do not open many connections at once. */
	private static final ExecutorService POOL = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "opds-image");
			t.setDaemon(true);
			return t;
		}
	});

	private final Context context;
	private final Handler handler;
	/** Addresses this loader has fetched or is fetching; a failed one is not tried again. */
	private final HashSet<String> requested = new HashSet<String>();

	public OpdsImageLoader(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	/**
	 * Shows item's list thumbnail in view, sized for metrics' list cover.
	 */
	public void loadThumbnail(ContentItem item, ImageView view, DatabaseHelper metrics) {
		if (item.thumbnail != null) {
			view.setImageBitmap(item.thumbnail);
			return;
		}
		// A recycled row must not keep showing another item's picture.
		view.setImageDrawable(null);
		// An empty address fetches nothing and leaves the view blank; the address must not be
		// null.
		if (!item.thumbnailUrl.isEmpty()) {
			// Without metrics the size is 0, which fetch replaces with the screen size.
			int width = (metrics != null) ? metrics.listCoverWidth : 0;
			int height = (metrics != null) ? metrics.listCoverHeight : 0;
			fetch(item, item.thumbnailUrl, width, height, false);
		}
	}

	/**
	 * Shows item's large cover image in view, sized for metrics' cover; the thumbnail stands in
	 * while there is no large image to fetch.
	 */
	public void load(ContentItem item, ImageView view, DatabaseHelper metrics) {
		if (item.largeImage != null) {
			view.setImageBitmap(item.largeImage);
			return;
		}
		if (item.thumbnail != null) {
			view.setImageBitmap(item.thumbnail);
		}
		if (!item.largeImageUrl.isEmpty()) {
			int width = (metrics != null) ? metrics.thumbCoverWidth : 0;
			int height = (metrics != null) ? metrics.thumbCoverHeight : 0;
			fetch(item, item.largeImageUrl, width, height, true);
		}
	}

	private void fetch(final ContentItem item, final String url, final int width,
			final int height, final boolean large) {
		// Set.add returns false for an address already requested, so binding the same item again
		// starts no new fetch, even while the first is still running.
		if (!requested.add(url)) {
			return;
		}
		// Without a target size, the screen width bounds the decoded picture.
		final int maxWidth = (width > 0) ? width
				: context.getResources().getDisplayMetrics().widthPixels;
		final int maxHeight = (height > 0) ? height
				: context.getResources().getDisplayMetrics().heightPixels;
		POOL.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap;
				try {
					// Exceptions from the download or the decode end the task with nothing stored
					// on the item and no message sent.
					bitmap = decode(OpdsLoader.fetch(url), maxWidth, maxHeight);
				} catch (Exception e) {
					return;
				}
				if (bitmap == null) {
					return;
				}
				// The item is set on the handler's (UI) thread, before IMAGE_LOADED is handled.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (large) {
							item.largeImage = bitmap;
						} else {
							item.thumbnail = bitmap;
						}
						handler.sendEmptyMessage(IMAGE_LOADED);
					}
				});
			}
		});
	}

	/**
	 * Decodes data, halving its size while it stays at least maxWidth x maxHeight. Null if data is
	 * no picture.
	 */
	static Bitmap decode(byte[] data, int maxWidth, int maxHeight) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
		// Bounds of zero or less mean BitmapFactory could not read an image header from the bytes.
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// Example: a 1000x1500 picture with a 240x320 target gives sample 2, then 4 (250x375 still
		// meets the target), then stops at 125 < 240, decoding at 250x375.
		while (bounds.outWidth / (sample * 2) >= maxWidth
				&& bounds.outHeight / (sample * 2) >= maxHeight) {
			sample *= 2;
		}
		// A fresh Options object, since the first one would again decode only the bounds.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
