/*
 * Shows each uploaded image URI as a thumbnail in a horizontal strip, loaded through Universal
 * Image Loader. Each delete button reports its row to the owner's handler; the adapter itself
 * never changes its own data.
 */
package com.jalrarix.bbs.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalrarix.core.adapter.BaseListAdapter;
import com.jalrarix.whbbs.activity.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 发帖时已上传图片的横条适配器；点删除向 handler 发消息，arg2 为图片序号
 */
public class WritePicGalleryAdapter extends BaseListAdapter<String> {

	private Handler handler;

	public WritePicGalleryAdapter(Context context, Handler handler) {
		super(context);
		this.handler = handler;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		if (v == null)
			v = inflater.inflate(R.layout.item_gallery_write_pic, parent, false);
		ImageLoader.getInstance().displayImage(getItem(position), (ImageView) v.findViewById(R.id.iv_pic));
		v.findViewById(R.id.img_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View b) {
				// The message has what 0, arg1 0 and arg2 set to the position captured when this
				// row was bound. The receiver must remove that index and refresh the strip itself.
				handler.sendMessage(handler.obtainMessage(0, 0, position));
			}
		});
		return v;
	}
}
