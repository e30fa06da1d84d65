/*
 * Callbacks for a load: loading started, bitmap with its url, and failure.
 */
package com.jalrarix.core.image;

import android.graphics.Bitmap;

public interface ImageViewLoadListener {
	
	
	public void imageLoading();
	public void imageLoaded(Bitmap bitmap, String imageUrl);
	public void imageLoadedFailure();
}
