/*
 * Thumbnail strip in which each item is an image address loaded into a square, centre-cropped
 * ImageView.
 */
package com.jalrarix.bbs.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import com.jalrarix.core.adapter.BaseListAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 看大图页底部的缩略图条（Gallery），数据为图片地址
 */
public class ImageAdapter extends BaseListAdapter<String> {

	public ImageAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// A recycled view is reused as it is. Only a new view gets the 60 dp square Gallery size,
		// e.g. 120 px per side at density 2.0.
		ImageView img = (ImageView) v;
		if (img == null) {
			int size = (int) (60 * context.getResources().getDisplayMetrics().density);
			img = new ImageView(context);
			img.setLayoutParams(new Gallery.LayoutParams(size, size));
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		ImageLoader.getInstance().displayImage(getItem(position), img);
		return img;
	}
}
