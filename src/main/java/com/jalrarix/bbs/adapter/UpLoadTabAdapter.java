/*
 * Shows each Atlas tag as a checkbox and keeps the ids of the checked tags in one list that all
 * rows share. Every check change sends an empty message to the handler given at construction, and
 * the owner reads the selection through getTab_checkedList or gettagIdString. The methods key,
 * label and what are protected hooks, so a subclass can reuse the same checkbox logic for other
 * item types or another message code.
 */
package com.jalrarix.bbs.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.jalrarix.bbs.model.Atlas;
import com.jalrarix.core.adapter.BaseListAdapter;
import com.jalrarix.whbbs.activity.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 上传图片时的标签多选适配器，勾选变化后向 handler 发送 what=1
 */
public class UpLoadTabAdapter extends BaseListAdapter<Atlas> {

	/**
	 * Ids are kept in the order they were checked, and the remove-then-add in the listener keeps
	 * each id in the list at most once.
	 */
	protected List<String> checked = new ArrayList<String>();
	private Handler handler;

	public UpLoadTabAdapter(Context context, Handler handler) {
		super(context);
		this.handler = handler;
	}

	/** 条目的 id（标签 id） */
	protected String key(Atlas a) {
		return a.getTagid();
	}

	/** 条目显示的名称 */
	protected String label(Atlas a) {
		return a.getTagname();
	}

	/** 勾选变化时发送的消息 what */
	protected int what() {
		return 1;
	}

	public List<String> getTab_checkedList() {
		return checked;
	}

	/** 已选 id，逗号分隔 */
	public String gettagIdString() {
		// Example: checking ids "3" and then "7" gives "3,7", and an empty selection gives an
		// empty string.
		return TextUtils.join(",", checked);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (v == null)
			v = inflater.inflate(R.layout.item_girdview_upload_tab_choice, parent, false);
		final String id = key(getItem(position));
		CheckBox box = (CheckBox) v.findViewById(R.id.tab_check);
		// The old listener is cleared before setChecked, so restoring a recycled row's state
		// cannot fire a listener still bound to another row's id.
		box.setOnCheckedChangeListener(null);
		box.setText(label(getItem(position)));
		box.setChecked(checked.contains(id));
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton b, boolean isChecked) {
				// Removing before adding means a repeated checked event never adds the same id
				// twice, and an unchecked event simply drops it.
				checked.remove(id);
				if (isChecked)
					checked.add(id);
				handler.sendEmptyMessage(what());
			}
		});
		return v;
	}
}
