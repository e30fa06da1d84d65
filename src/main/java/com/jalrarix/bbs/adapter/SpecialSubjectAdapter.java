/*
 * Subject rows: the title is prefixed "[已结束]" when isend is "1", the count gets "张", start and end
 * times are joined by " ~ ", and the large image is loaded.
 */
package com.jalrarix.bbs.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarix.bbs.model.Subject;
import com.jalrarix.core.adapter.BaseListAdapter;
import com.jalrarix.whbbs.activity.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 街拍专题（活动）列表适配器
 */
public class SpecialSubjectAdapter extends BaseListAdapter<Subject> {

	public SpecialSubjectAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (v == null)
			v = inflater.inflate(R.layout.item_special_subject, parent, false);
		// isend is compared with the string "1", so any other value, including null, leaves the
		// title without the prefix.
		Subject s = getItem(position);
		((TextView) v.findViewById(R.id.subject_title)).setText(("1".equals(s.getIsend()) ? "[已结束]" : "") + s.getTitle());
		((TextView) v.findViewById(R.id.subject_count)).setText(s.getCount() + "张");
		((TextView) v.findViewById(R.id.time)).setText(s.getStarttime() + " ~ " + s.getEndtime());
		ImageLoader.getInstance().displayImage(s.getB_image(), (ImageView) v.findViewById(R.id.subject_img));
		return v;
	}
}
