/*
 * Callback for reporting whether an image load succeeded or failed.
 */
package com.jalrarix.core.image;

public interface ImageLoadedCallback {
	public void imageLoadedSuccess();
	public void imageLoadedFail();
}
