/*
 * Grid of photo thumbnails: each Atlas loads its s_image address into the image view of a recycled
 * cell layout.
 */
package com.jalrarix.bbs.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalrarix.bbs.model.Atlas;
import com.jalrarix.core.adapter.BaseListAdapter;
import com.jalrarix.whbbs.activity.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 街拍图片宫格适配器，显示缩略图
 */
public class PhotoAdapter extends BaseListAdapter<Atlas> {

	public PhotoAdapter(Context context, Handler handler) {
		super(context);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (v == null)
			v = inflater.inflate(R.layout.item_girdview_photo, parent, false);
		// The image is loaded on every bind, so a recycled cell switches to the new item's
		// picture.
		ImageLoader.getInstance().displayImage(getItem(position).getS_image(), (ImageView) v.findViewById(R.id.image));
		return v;
	}
}
