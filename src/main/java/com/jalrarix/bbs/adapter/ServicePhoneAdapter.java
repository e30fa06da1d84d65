/*
 * Service phone rows showing name, number and address. A recycled row is reused when one is
 * available, and every field is overwritten on each bind.
 */
package com.jalrarix.bbs.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrarix.bbs.model.ServicePhone;
import com.jalrarix.core.adapter.BaseListAdapter;
import com.jalrarix.whbbs.activity.R;

/**
 * 便民电话列表适配器
 */
public class ServicePhoneAdapter extends BaseListAdapter<ServicePhone> {

	public ServicePhoneAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (v == null)
			v = inflater.inflate(R.layout.item_service_phone, parent, false);
		ServicePhone p = getItem(position);
		((TextView) v.findViewById(R.id.phone_name)).setText(p.getName());
		((TextView) v.findViewById(R.id.phone_no)).setText(p.getPhoneNo());
		((TextView) v.findViewById(R.id.txt_addr)).setText(p.getAddress());
		return v;
	}
}
