/*
 * Shop rows with name, discount with the "折" suffix, a supplementary discount note, a summary and
 * a picture.
 */
package com.jalrarix.bbs.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarix.bbs.model.PreferentialShop;
import com.jalrarix.core.adapter.BaseListAdapter;
import com.jalrarix.whbbs.activity.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 优惠商家列表适配器
 */
public class PreferentialAdapter extends BaseListAdapter<PreferentialShop> {

	public PreferentialAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (v == null)
			v = inflater.inflate(R.layout.item_preferential, parent, false);
		// The discount value is concatenated as it is, e.g. 8.5 becomes "8.5折".
		PreferentialShop s = getItem(position);
		((TextView) v.findViewById(R.id.p_shop_name)).setText(s.getShopname());
		((TextView) v.findViewById(R.id.p_shop_discount)).setText(s.getDiscount() + "折");
		((TextView) v.findViewById(R.id.p_shop_discount_supplement)).setText(s.getDiscount_supplement());
		((TextView) v.findViewById(R.id.description)).setText(s.getSummary());
		// The image is loaded on every bind, so a recycled row shows the current shop's picture.
		ImageLoader.getInstance().displayImage(s.getPic(), (ImageView) v.findViewById(R.id.preferential_img));
		return v;
	}
}
