/*
 * Multi-select list of activities built on UpLoadTabAdapter. Each Atlas is keyed by its activeid
 * and labelled by its titletag, and selection changes are reported to the handler with what 0.
 */
package com.jalrarix.bbs.adapter;

import android.content.Context;
import android.os.Handler;

import com.jalrarix.bbs.model.Atlas;

import java.util.List;

/**
 * 上传图片时的活动多选适配器，勾选变化后向 handler 发送 what=0
 */
public class EventTabAdapter extends UpLoadTabAdapter {

	public EventTabAdapter(Context context, Handler handler, String activeid, String activename) {
		super(context, handler);
	}

	/** 预先选中某个活动 */
	public void addCheckItem(String activeid) {
		// Guards against adding the same id twice, then redraws so the new check appears.
		if (!checked.contains(activeid))
			checked.add(activeid);
		notifyDataSetChanged();
	}

	public List<String> getEvent_checkedList() {
		// Returns the inherited list itself, not a copy, so changes the caller makes alter the
		// selection.
		return checked;
	}

	public String getEventIdString() {
		return gettagIdString();
	}

	@Override
	protected String key(Atlas a) {
		return a.getActiveid();
	}

	@Override
	protected String label(Atlas a) {
		return a.getTitletag();
	}

	@Override
	protected int what() {
		return 0;
	}
}
