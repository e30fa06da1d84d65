/*
 * Loads bitmaps for ImageViews off the calling thread, from local files or from the network
 * through a disk cache, decodes them downsampled toward the view's size and keeps weak references
 * to them in memory. Requests are pushed on a stack and handed one at a time to a HandlerThread
 * that sendRequest starts and that is quit once the stack is empty. Each result comes back to
 * mImageManagerHandler, which passes it on only if the view's tag still equals the request's url,
 * then sends the next request. Callers receive message code 0 for loaded, 1 for loading and 2 for
 * failed.
 */
package com.jalrarix.core.image;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.jalrarix.core.application.BaseApplication;
import com.jalrarix.core.constant.CorePreferences;
import com.jalrarix.core.util.FileUtil;
import com.jalrarix.core.util.store.DiskCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;
import java.util.WeakHashMap;

@SuppressLint("HandlerLeak")
public class AsyncImageLoader {
	/**
	 * These values set the cap applied at the end of computeSampleSize: LOW caps the sample size
	 * at 4, MIDDLE at 2 and HIGH at 1 (full resolution); NONE or any other value leaves it
	 * uncapped.
	 */
	public static final int IMAGE_SCALE_TYPE_NONE = -1;
	public static final int IMAGE_SCALE_TYPE_HIGH = 1;
	public static final int IMAGE_SCALE_TYPE_MIDDLE = 2;
	public static final int IMAGE_SCALE_TYPE_LOW = 3;

	/**
	 * The constructor raises this to the screen width when the screen is wider.
	 */
	public int IMAGE_MAX_SIZE = 480;
	private final int IMAGE_MAX_SCALE = 4;
	private final int IMAGE_MIDDLE_SCALE = 2;
	private final int IMAGE_HIGH_SCALE = 1;
	/**
	 * MSG_REQUEST carries an ImageRef to the loader thread, MSG_REPLY returns the decoded bitmap
	 * or null, and MSG_STOP quits the loader's looper.
	 */
	private static final int MSG_REQUEST = 1;
	private static final int MSG_REPLY = 2;
	private static final int MSG_STOP = 3;

	private Stack<ImageRef> mImageQueue = new Stack<ImageRef>();
	/**
	 * Holds requests already sent to the loader; sendRequest only sends while idle, so this holds
	 * at most one entry, and each reply removes it.
	 */
	private Queue<ImageRef> mRequestQueue = new LinkedList<ImageRef>();
	private Handler mImageLoaderHandler;
	/**
	 * Runs on the looper of the thread that built this loader, so it shares the stack, this queue
	 * and the idle flag with sendRequest on that one thread.
	 */
	private Handler mImageManagerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				switch (msg.what) {
				case MSG_REPLY:
					// Pairs this reply with the request that sendRequest added when it sent the
					// message.
					ImageRef imageRef = mRequestQueue.remove();
					if (imageRef != null && imageRef.imageView != null && imageRef.imageView.getTag() != null
							&& imageRef.url != null && msg.obj != null && msg.obj instanceof Bitmap) {
						Bitmap bitmap = (Bitmap) msg.obj;
						// Only deliver if the view is still bound to this url
						if (imageRef.url.equals(imageRef.imageView.getTag())) {
							Message message = imageRef.handler.obtainMessage(0, bitmap);
							imageRef.handler.sendMessage(message);
						}
					}
					break;
				default:
					break;
				}
			}
			mImageLoaderIdle = true;
			if (mImageLoaderHandler != null && mImageQueue.isEmpty()) {
				// 队列已空：结束加载线程，有新请求时 sendRequest 再开
				mImageLoaderHandler.sendEmptyMessage(MSG_STOP);
				// Clearing the field makes the next sendRequest start a new HandlerThread, because
				// the old looper quits when it handles MSG_STOP.
				mImageLoaderHandler = null;
			} else if (mImageLoaderHandler != null) {
				sendRequest();
			}
		}
	};
	private DiskCache mDiskCache;
	private boolean mImageLoaderIdle = true;
	/**
	 * Keys sit in a WeakHashMap and values are weak references, so an entry can vanish or yield
	 * null at any time; readers here check for null and for recycled bitmaps.
	 */
	private Map<String, WeakReference<Bitmap>> imageCache = Collections.synchronizedMap(new WeakHashMap<String, WeakReference<Bitmap>>());
	private Context context;
	private BaseApplication application;
	/**
	 * getBitMapFromStream calls this twice, once to measure and once to decode, so each call must
	 * return a new stream positioned at the start.
	 */
	public interface BitMapInputStream {
		public abstract InputStream getInputStream() throws IOException;
	}

	/**
	 * The context must be an Activity whose application is a BaseApplication; otherwise the casts
	 * throw ClassCastException.
	 */
	public AsyncImageLoader(Context context) {
		application = (BaseApplication) ((Activity) context).getApplication();
		mDiskCache = application.getDiskCache();
		this.context = context;
		// Allow images up to the screen width when it is wider than the default
		if (application.getMetrics() != null && application.getMetrics().widthPixels > IMAGE_MAX_SIZE) {
			IMAGE_MAX_SIZE = application.getMetrics().widthPixels;
		}
	}

	public BaseApplication getApplication() {
		return application;
	}

	public void setApplication(BaseApplication application) {
		this.application = application;
	}

	/**
	 * Runs synchronously on the calling thread. If the view's tag already equals this path, it
	 * returns with no callback at all. A memory-cache hit is delivered at once; a miss sends
	 * loading and then queues the request with fromNet false.
	 */
	public void loadDrawableByLocalFile(final ImageView imageView, final String localFile, final ImageViewLoadListener imageCallback, int scaleType) {
		if (imageView == null
				|| (imageView.getTag() != null && imageView.getTag().toString().equals(localFile))) {
			return;
		}
		if (localFile == null || localFile.equals("")) {
			return;
		}

		imageView.setTag(localFile);

		int w = imageView.getWidth();
		int h = imageView.getHeight();

		// A view that is not yet laid out reports 0; when both sides become -1,
		// getBitMapFromStream applies no size bound.
		if (w <= 0) {
			w = -1;
		}
		if (h <= 0) {
			h = -1;
		}

		// Created on the calling thread, so callbacks run there: what 0 means loaded, 1 loading,
		// and anything else failed.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (message.what == 0) {
					imageCallback.imageLoaded((Bitmap) message.obj, localFile);
				} else if (message.what == 1) {
					imageCallback.imageLoading();
				} else {
					imageCallback.imageLoadedFailure();
				}
			}
		};

		// If there is an image cache then to deal with
		if (imageCache.containsKey(localFile)) {
			WeakReference<Bitmap> softReference = imageCache.get(localFile);
			Bitmap bitmap = softReference.get();
			if(bitmap != null && !bitmap.isRecycled()){
				Message message = handler.obtainMessage(0, bitmap);
				handler.sendMessage(message);
				return;
			}else{
				// A cleared or recycled bitmap leaves a stale entry; removing it lets the image be
				// reloaded below.
				imageCache.remove(localFile);
			}
		}
		
		// Does not exist images cache, the background thread to download
		Message message = handler.obtainMessage(1, null);
		handler.sendMessage(message);

		ImageRef imageRef = new ImageRef(imageView, localFile, scaleType, w, h, handler, false);
		queueImage(imageRef);
	}

	/**
	 * Queues an image request, dropping any pending request for the same view.
	 * The most recently queued request is loaded first.
	 *
	 * @param imageRef
	 *            the imageRef
	 */
	public void queueImage(ImageRef imageRef) {
		Iterator<ImageRef> iterator = mImageQueue.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().imageView == imageRef.imageView) {
				iterator.remove();
			}
		}

		// If the loader is busy, this request waits until the reply handler calls sendRequest
		// again.
		mImageQueue.push(imageRef);
		sendRequest();
	}

	/**
	 * Starts the loader thread on first use, then sends at most one request and clears the idle
	 * flag, so no second request goes out before the reply arrives.
	 */
	private void sendRequest() {
		if (mImageLoaderHandler == null) {
			HandlerThread imageLoader = new HandlerThread("image_loader");
			imageLoader.start();
			mImageLoaderHandler = new ImageLoaderHandler(imageLoader.getLooper());
		}

		if (mImageLoaderIdle && mImageQueue.size() > 0) {
			ImageRef imageRef = mImageQueue.pop();

			Message message = mImageLoaderHandler.obtainMessage(MSG_REQUEST, imageRef);
			mImageLoaderHandler.sendMessage(message);
			mImageLoaderIdle = false;
			mRequestQueue.add(imageRef);
		}
	}

	/**
	 * Unlike loadDrawableByLocalFile, this does not return early when the tag already matches, it
	 * queues with fromNet true, and it runs its steps later through handler.post, so the view's
	 * size is read at that point.
	 */
	public void loadDrawable(final ImageView imageView, final String imageUrl, final ImageViewLoadListener imageCallback, final int scaleType) {
		if (imageView == null
				|| imageUrl == null || imageUrl.equals("")) {
			return;
		}

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (message.what == 0) {
					imageCallback.imageLoaded((Bitmap) message.obj, imageUrl);
				} else if (message.what == 1) {
					imageCallback.imageLoading();
				} else {
					imageCallback.imageLoadedFailure();
				}
			}
		};

		// 在调用者（UI）线程上依次排队，队列、空闲标志与加载线程只在这一个线程上改
		handler.post(new Runnable() {
			public void run() {
				imageView.setTag(imageUrl);

				int w = imageView.getWidth();
				int h = imageView.getHeight();

				if (w <= 0) {
					w = -1;
				}
				if (h <= 0) {
					h = -1;
				}

				if (imageCache.containsKey(imageUrl)) {
					WeakReference<Bitmap> softReference = imageCache.get(imageUrl);
					Bitmap bitmap = softReference.get();
					if(bitmap != null && !bitmap.isRecycled()){
						Message message = handler.obtainMessage(0, bitmap);
						handler.sendMessage(message);
						return;
					}else{
						imageCache.remove(imageUrl);
					}
				}

				// Does not exist images cache, the background thread to
				// download
				Message message = handler.obtainMessage(1, null);
				handler.sendMessage(message);

				ImageRef imageRef = new ImageRef(imageView, imageUrl, scaleType, w,h, handler,	true);
				queueImage(imageRef);
			};
		});
	}
	/**
	 * Returns the bitmap at once when the disk cache holds the image. Otherwise it returns null
	 * and downloads on a new thread, then delivers the result, possibly null, through imageLoaded.
	 * It uses neither the request stack nor the memory cache.
	 */
	public Bitmap loadDrawableFromDisk(final String imageUrl,final ImageViewLoadListener imageCallback, final int w, final int h,final int scaleType) {

		if (mDiskCache.exists(imageUrl)) {
			try {
				Bitmap b = getBitMapFromStream(new BitMapInputStream() {
					public InputStream getInputStream() throws IOException {
						return mDiskCache.getInputStream(imageUrl);
					}
				}, w, h, scaleType);
				if (b != null && !b.isRecycled()) {
					return b;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

			// 异步获取图片


			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					imageCallback.imageLoaded((Bitmap) message.obj, imageUrl);
				}
			};

		// Each miss starts its own thread, outside the single loader thread.
		new Thread() {
			public void run() {
				Bitmap b = loadImageFromUrl(imageUrl, w, h, scaleType);
				Message message = handler.obtainMessage(0, b);
				handler.sendMessage(message);
			}
		}.start();

		return null;
	}
	
	@SuppressWarnings("resource")
	public Bitmap loadImageFromUrl(final String url, final int w, final int h, final int scaleType) {
		Bitmap b = null;
		InputStream is = null;
		try {
			is = application.getApi().getWithStream(url, null);
			if(FileUtil.isSDCARDMounted()) {
				mDiskCache.store(url, new FlushedInputStream(is));
				b = getBitMapFromStream(new BitMapInputStream() {
					public InputStream getInputStream() throws IOException {
						return mDiskCache.getInputStream(url);
					}
				}, w, h, scaleType);
			}else {
				// 网络流只能读一次：先读进内存，量尺寸与解码各用一个新流
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				// The loop ends when read returns 0 or -1.
				for (int n; (n = is.read(buf)) > 0;)
					out.write(buf, 0, n);
				final byte[] data = out.toByteArray();
				b = getBitMapFromStream(new BitMapInputStream() {
					public InputStream getInputStream() throws IOException {
						return new ByteArrayInputStream(data);
					}
				}, w, h, scaleType);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return b;

	}


	/**
	 * Recycles each bitmap still reachable from the memory cache. Pending requests are discarded,
	 * but a request already sent to the loader still completes.
	 */
	public void clearCacheImage() {
		mImageQueue.clear();
		Iterator<WeakReference<Bitmap>> it = imageCache.values().iterator();
		while (it.hasNext()) {
			WeakReference<Bitmap> softReference = it.next();
			if (softReference.get() != null) {
				softReference.get().recycle();
				softReference.clear();
			}
		}
		imageCache.clear();
	}
	/**
	 * Recycles and drops the memory entry and deletes the disk copy, so the next load fetches the
	 * image again.
	 */
	public void invalidate(String imageUrl){
		WeakReference<Bitmap> softReference = imageCache.get(imageUrl);
		if (softReference != null && softReference.get() != null) {
			softReference.get().recycle();
			softReference.clear();
		}
		imageCache.remove(imageUrl);
		if(mDiskCache.exists(imageUrl)){
			mDiskCache.invalidate(imageUrl);
		}
		
	}
	/**
	 * Makes two passes: a bounds-only decode fills outWidth and outHeight, then a full decode uses
	 * the computed inSampleSize. For a 200x100 view, minSide is 100 and maxPixels is 20000. An
	 * OutOfMemoryError during decoding yields null.
	 */
	public Bitmap getBitMapFromStream(BitMapInputStream inputStream, int w, int h, int scaleType) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		
		// Get the size of the image , only get the image size without having to read the image 
		InputStream in = inputStream.getInputStream();
		BitmapFactory.decodeStream(in, null, opts);
		in.close();
		
		// -1 means unbounded; both values stay -1 only when neither w nor h is positive.
		int minSide = -1;
		int maxPixels = -1;
		if (w > 0 || h > 0) {
			minSide = Math.min(w, h);
			maxPixels = w * h;
		}
		
		// Figure out how much should be reduced
		int inSampleSize = computeSampleSize(opts, minSide, maxPixels, scaleType);
		CorePreferences.DEBUG("[AsyncImageLoader.inSampleSize]" + inSampleSize);
		opts.inSampleSize = inSampleSize;
		
		// Read the image from the data stream
		opts.inJustDecodeBounds = false;		
		Bitmap bitmap = null;
		in = inputStream.getInputStream();
		try {			
			bitmap = BitmapFactory.decodeStream(in, null, opts);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
		} finally {
			in.close();
		}	
		return bitmap;
	}
	
	/**
	 * Rounds the initial factor up to a power of two when it is at most 8, and otherwise up to a
	 * multiple of 8. For example, 3 becomes 4 and 10 becomes 16; the scale type then caps it, so
	 * MIDDLE turns 16 into 2.
	 */
	public int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels, int scaleType) {
		// Figure out how much should be reduced original image
        int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);

        // Can be reduced to a power of two greater or equal to be set to powers of 2
        // For example: 1,2,4,8,16 ...
        int roundedSize;
        if (initialSize <= 8) {
        	roundedSize = 1;
        	while (roundedSize < initialSize) {
        		roundedSize <<= 1;
        	}
        } else {
        	roundedSize = (initialSize + 7) / 8 * 8;
        }
        
        if (scaleType == IMAGE_SCALE_TYPE_LOW) {
        	// Low
			roundedSize = roundedSize > IMAGE_MAX_SCALE ? IMAGE_MAX_SCALE : roundedSize;
        } else if (scaleType == IMAGE_SCALE_TYPE_MIDDLE) {
        	// Middle
        	roundedSize = roundedSize > IMAGE_MIDDLE_SCALE ? IMAGE_MIDDLE_SCALE : roundedSize;
        } else if (scaleType == IMAGE_SCALE_TYPE_HIGH) {
        	// High
        	roundedSize = roundedSize > IMAGE_HIGH_SCALE ? IMAGE_HIGH_SCALE : roundedSize;
        }
        
        return roundedSize;
    }

    /**
     * lowerBound is the smallest factor that keeps the pixel count within maxNumOfPixels, and
     * upperBound is the largest factor that keeps both sides at least minSideLength. For a
     * 2000x1000 image and a 200x100 view, lowerBound is ceil(sqrt(2000000/20000)) = 10 and
     * upperBound is min(20, 10) = 10, so this returns 10.
     */
    private int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;

        int lowerBound = (maxNumOfPixels == -1) ? 1 :
                (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 128 :
                (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

        if (upperBound >= lowerBound) {
            if (maxNumOfPixels == -1 && minSideLength == -1) {
                return 1;
            } else if (minSideLength != -1) {
                return upperBound;
            } else {
            	return lowerBound;
            }
        } else {
        	return lowerBound;
        }
    }

	/**
	 * Runs on the image_loader thread. For each request it decodes from the disk cache, the
	 * network or a local file, stores a weak reference in the memory cache, sends code 2 to the
	 * request's handler on failure, and then replies MSG_REPLY.
	 */
	class ImageLoaderHandler extends Handler {
		public ImageLoaderHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg == null)
				return;
			switch (msg.what) {
			case MSG_REQUEST:
				Bitmap bitmap = null;
				
				if (msg.obj != null && msg.obj instanceof ImageRef) {
					ImageRef imageRef = (ImageRef) msg.obj;
					final String url = imageRef.url;
					if (url == null)
						break;
					try {
						if (imageRef.fromNet){
							// Loaded from disk or the web picture
							if (mDiskCache.exists(url)) {
								bitmap = getBitMapFromStream(new BitMapInputStream() {
									public InputStream getInputStream() throws IOException {
										return mDiskCache.getInputStream(url);
									}
								}, imageRef.width, imageRef.height, imageRef.scaleType);
								if(bitmap != null && !bitmap.isRecycled()){									
									imageCache.put(url, new WeakReference<Bitmap>(bitmap));
								}
							} else {
								bitmap = loadImageFromUrl(url, imageRef.width, imageRef.height, imageRef.scaleType);
								// A failed download stores a null reference here; readers treat
								// that as a miss and remove it.
								imageCache.put(url, new WeakReference<Bitmap>(bitmap));
							}
						} else {
							// Local image load
							bitmap = getBitMapFromStream(new BitMapInputStream() {
								public InputStream getInputStream() throws IOException {
									return new FileInputStream(url);
								}
							}, imageRef.width, imageRef.height, imageRef.scaleType);
							imageCache.put(url, new WeakReference<Bitmap>(bitmap));
						}
						if (bitmap == null) {
							// 下载或解码失败：与出错一样通知调用者
							throw new IOException("image load failed: " + url);
						}
					} catch (Exception e) {
						// On failure, notify the caller that loading failed
						Message message = imageRef.handler.obtainMessage(2, null);
						imageRef.handler.sendMessage(message);
						CorePreferences.ERROR("",e);
					}
				}
				// Processed notifies
				if (mImageManagerHandler != null) {
					// A null bitmap is sent too, so the manager still frees the in-flight slot;
					// only a non-null bitmap is passed on.
					Message message = mImageManagerHandler.obtainMessage(MSG_REPLY, bitmap);
					mImageManagerHandler.sendMessage(message);
				}

				break;
			case MSG_STOP:
				// Quitting the looper ends this thread; a later sendRequest creates a new one.
				Looper.myLooper().quit();
				break;
			}
		}
	}

	/**
	 * skip keeps calling the wrapped skip, and when that returns 0 it reads one byte to tell a
	 * stall from end of stream. It returns fewer than n bytes only at end of stream.
	 */
	static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					int by = read();
					if (by < 0) {
						break;
					} else {
						bytesSkipped = 1;
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}

	/**
	 * One queued request: width and height are -1 when unknown, handler delivers callbacks to the
	 * caller, and fromNet picks the disk-cache-and-network path over reading a local file.
	 */
	class ImageRef {
		ImageView imageView;
		String url;
		int scaleType;
		int width = 0;
		int height = 0;
		Handler handler;
		boolean fromNet;
		
		public ImageRef(ImageView imageView, String url, int scaleType, int width, int height, Handler handler, boolean fromNet) {
			this.imageView = imageView;
			this.url = url;
			this.scaleType = scaleType;
			this.width = width;
			this.height = height;
			this.handler = handler;
			this.fromNet = fromNet;
		}
	}

}
