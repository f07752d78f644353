package com.galratec.async;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.galratec.wpd_media.LOG;
import com.galratec.wpd_media.MainActivity;
import com.galratec.wpd_media.R;
import com.galratec.wpd_media.UsefulClass;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Loads pictures into ImageViews on a small pool of background threads. Device pictures
 * (isWPD) come over HTTP from MainActivity.wpdUrl + the UTF-8 encoded path and are kept in the
 * file cache; local ones are read from their files. Bitmaps are sampled down to about the size
 * given to the constructor and kept in the memory cache under the caller's key.
 * 
 * While locked, loads wait. After lock, unlock lets through only the positions inside the last
 * load limit; restore lets through every position again. A result is shown only if its view
 * still belongs to the position it was asked for (id for grid cells, tag for pages), since grid
 * and pager views are reused.
 */
public class AsyncImageLoader {
	private static final String TAG = "AsyncImageLoader";

	public MemoryCache memoryCache;
	public FileCache fileCache;

	private Context context;
	private int size;
	private UsefulClass useful = new UsefulClass();
	private ExecutorService executorService = Executors.newFixedThreadPool(3);
	private Handler handler = new Handler();

	private final Object lock = new Object();
	private boolean allowLoad = true;
	private boolean firstLoad = true;
	private boolean isClosed = false;
	private int startLoadLimit = 0;
	private int stopLoadLimit = 0;

	public AsyncImageLoader(Context context, int size) {
		this.context = context;
		this.size = size;
		memoryCache = new MemoryCache(context);
		fileCache = new FileCache(context);
	}

	/**
	 * Grid thumbnail. type 1 photo, 2 album art of a local song (key "albumId,path"), 3 local
	 * video, 5 local .apk. Until it is loaded, and when it cannot be, the view shows the default
	 * icon of the type. The view's id must be position.
	 */
	public void LoadUrlPic(final String key, final int type, final boolean isWPD, final int position,
			final ImageView imageView, final ProgressBar progressBar, final long fileSize) {
		Bitmap bitmap = memoryCache.get(key);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			imageView.setVisibility(View.VISIBLE);
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
			return;
		}

		// A reused view must not keep the picture of the position it showed before.
		imageView.setImageDrawable(getDefaultIcon(type));
		imageView.setVisibility(View.VISIBLE);
		if (progressBar != null)
			progressBar.setVisibility(View.VISIBLE);

		executorService.submit(new Runnable() {
			public void run() {
				if (!waitForLoad(position))
					return;
				final Bitmap bmp = loadBitmap(key, type, isWPD, fileSize);
				if (bmp != null)
					memoryCache.put(key, bmp);
				handler.post(new Runnable() {
					public void run() {
						if (imageView.getId() != position)
							return;
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
						if (bmp != null)
							imageView.setImageBitmap(bmp);
					}
				});
			}
		});
	}

	/**
	 * Full-size page of a photo with pinch zoom. imageView (the placeholder) and progressBar show
	 * while it loads; a loaded picture goes to imagePinch, whose tag must be position. name is
	 * only used in the log; dm is not needed, as the picture is sampled to the constructor's size.
	 */
	public void LoadUrlPic(final String key, final String name, DisplayMetrics dm, final boolean isWPD,
			final int position, final ImageView imagePinch, final PhotoViewAttacher attacher,
			final ImageView imageView, final ProgressBar progressBar, final long fileSize) {
		Bitmap bitmap = memoryCache.get(key);
		if (bitmap != null) {
			imagePinch.setImageBitmap(bitmap);
			attacher.update();
			imageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			return;
		}

		imageView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);

		executorService.submit(new Runnable() {
			public void run() {
				if (!waitForLoad(position))
					return;
				final Bitmap bmp = loadBitmap(key, 1, isWPD, fileSize);
				if (bmp != null)
					memoryCache.put(key, bmp);
				else
					LOG.e(TAG, "load failed: " + name);
				handler.post(new Runnable() {
					public void run() {
						if (!Integer.valueOf(position).equals(imagePinch.getTag()))
							return;
						progressBar.setVisibility(View.GONE);
						if (bmp != null) {
							imagePinch.setImageBitmap(bmp);
							attacher.update();
							imageView.setVisibility(View.GONE);
						}
					}
				});
			}
		});
	}

	/**
	 * Holds the loads that have not started yet, until unlock or restore.
	 */
	public void lock() {
		synchronized (lock) {
			allowLoad = false;
			firstLoad = false;
		}
	}

	public void unlock() {
		synchronized (lock) {
			allowLoad = true;
			lock.notifyAll();
		}
	}

	/**
	 * Positions start to end (both included) are loaded after unlock; others are dropped.
	 */
	public void setLoadLimit(int start, int end) {
		synchronized (lock) {
			startLoadLimit = start;
			stopLoadLimit = end;
		}
	}

	/**
	 * Lets every load through again, as before the first lock.
	 */
	public void restore() {
		synchronized (lock) {
			allowLoad = true;
			firstLoad = true;
			lock.notifyAll();
		}
	}

	/**
	 * Stops the threads; the loader is not used after this.
	 */
	public void close() {
		synchronized (lock) {
			isClosed = true;
			lock.notifyAll();
		}
		executorService.shutdownNow();
	}

	public void cleanMemoryCache() {
		memoryCache.clear();
	}

	/**
	 * Drops (and recycles) the cached bitmap of key.
	 */
	public void cleanMemoryOne(String key) {
		memoryCache.clearOne(key);
	}

	/**
	 * For a deleted picture: drops it from the memory and the file cache.
	 */
	public void cleanOne(String key, boolean isWPD) {
		memoryCache.clearOne(key);
		fileCache.clearOne(key, isWPD);
	}

	/**
	 * Waits while locked. Returns whether the load of position may go ahead.
	 */
	private boolean waitForLoad(int position) {
		synchronized (lock) {
			while (!allowLoad && !isClosed) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					return false;
				}
			}
			if (isClosed)
				return false;
			return firstLoad || (position >= startLoadLimit && position <= stopLoadLimit);
		}
	}

	private Drawable getDefaultIcon(int type) {
		switch (type) {
		case 2:
			return context.getResources().getDrawable(R.drawable.ic_file_music);
		case 3:
			return context.getResources().getDrawable(R.drawable.ic_file_video);
		case 5:
			return context.getResources().getDrawable(R.drawable.ic_file_others);
		default:
			return null;
		}
	}

	/**
	 * Returns null when the picture cannot be had.
	 */
	private Bitmap loadBitmap(String key, int type, boolean isWPD, long fileSize) {
		try {
			if (isWPD) {
				String url = MainActivity.wpdUrl + useful.getUTF8Path(key);
				File f = fileCache.getFile(url);
				// A cached copy of another length is of an older file with the same path.
				if (!f.exists() || f.length() != fileSize)
					download(url, f);
				return decodeFile(f);
			}

			switch (type) {
			case 2:
				long albumId = Long.parseLong(key.substring(0, key.indexOf(",")));
				return decodeUri(ContentUris.withAppendedId(
						Uri.parse("content://media/external/audio/albumart"), albumId));
			case 3:
				return ThumbnailUtils.createVideoThumbnail(key, MediaStore.Images.Thumbnails.MINI_KIND);
			case 5:
				return getApkIcon(key);
			default:
				return decodeFile(new File(key));
			}
		} catch (Exception e) {
			LOG.e(TAG, "load " + key + ": " + e.toString());
			return null;
		}
	}

	private void download(String url, File f) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		InputStream is = conn.getInputStream();
		OutputStream os = new FileOutputStream(f);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = is.read(buffer)) != -1)
				os.write(buffer, 0, count);
		} finally {
			os.close();
			is.close();
			conn.disconnect();
		}
	}

	/**
	 * Halves the picture while both sides stay at least size. For example 4000x3000 with size
	 * 640 decodes at 1000x750.
	 */
	private int getSampleSize(BitmapFactory.Options bounds) {
		int width = bounds.outWidth;
		int height = bounds.outHeight;
		int scale = 1;
		while (width / 2 >= size && height / 2 >= size) {
			width /= 2;
			height /= 2;
			scale *= 2;
		}
		return scale;
	}

	private Bitmap decodeFile(File f) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), o);
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = getSampleSize(o);
		return BitmapFactory.decodeFile(f.getPath(), o2);
	}

	private Bitmap decodeUri(Uri uri) throws IOException {
		ContentResolver resolver = context.getContentResolver();
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		InputStream is = resolver.openInputStream(uri);
		BitmapFactory.decodeStream(is, null, o);
		is.close();
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = getSampleSize(o);
		is = resolver.openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, o2);
		is.close();
		return bitmap;
	}

	private Bitmap getApkIcon(String path) {
		PackageManager pm = context.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(path, 0);
		if (info == null)
			return null;
		// Without the source paths, loadIcon cannot read the icon out of the archive.
		info.applicationInfo.sourceDir = path;
		info.applicationInfo.publicSourceDir = path;
		Drawable icon = info.applicationInfo.loadIcon(pm);
		Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		icon.draw(canvas);
		return bitmap;
	}
}
