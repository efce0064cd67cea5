/*
 * Decodes image files on a two-thread pool into a shared, memory-bounded cache and posts each
 * result to the main thread. The view's tag is the handshake: each fetchImage call overwrites it,
 * so a recycled list item ignores a late result for the path it showed before.
 */
package com.ixbevia.faceshot.ModifyData;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads thumbnails off the UI thread into list items. Shot files stored through
 * Constants.encryptFile are decrypted in memory when a plain decode fails.
 */
public class ImageLoader {
	private static final ExecutorService executor = Executors.newFixedThreadPool(2);
	/**
	 * The budget is a sixteenth of the maximum heap, counted in bitmap bytes through sizeOf, so
	 * large thumbnails evict earlier ones sooner.
	 */
	private static final LruCache<String, Bitmap> cache =
			new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 16)) {
				@Override
				protected int sizeOf(String key, Bitmap value) {
					return value.getByteCount();
				}
			};

	/** Sets the image at path, subsampled to about size px, on target; the view's tag names the path it waits for. */
	public static void fetchImage(final String path, final ImageView target, final int size) {
		// The key holds size and modification time, so a rewritten file or another thumbnail size
		// misses the cache.
		final String key = path + "#" + size + "#" + new File(path).lastModified();
		target.setTag(path);
		Bitmap cached = cache.get(key);
		if (cached != null) {
			target.setImageBitmap(cached);
			return;
		}
		// Clears the old picture so a recycled view shows nothing while its new image decodes.
		target.setImageDrawable(null);
		executor.execute(() -> {
			final Bitmap bitmap = decode(path, size);
			if (bitmap != null) cache.put(key, bitmap);
			new Handler(Looper.getMainLooper()).post(() -> {
				if (bitmap != null && path.equals(target.getTag())) target.setImageBitmap(bitmap);
			});
		});
	}

	private static Bitmap decode(String path, int size) {
		byte[] data;
		try (FileInputStream in = new FileInputStream(path)) {
			data = new byte[(int) in.getChannel().size()];
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) break;
				read += n;
			}
		} catch (IOException e) {
			return null;
		}
		Bitmap bitmap = decodeSampled(data, size);
		// cryptBytes runs over the whole buffer and the same array is decoded again, so this path
		// reads the file but never writes it.
		if (bitmap == null) {
			Constants.cryptBytes(data, data.length);
			bitmap = decodeSampled(data, size);
		}
		return bitmap;
	}

	private static Bitmap decodeSampled(byte[] data, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) return null;
		// Doubles sample while halving again still leaves the long side at least size: a 4000 x
		// 3000 file with size 500 stops at 8 and decodes to 500 x 375.
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= size) sample *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
