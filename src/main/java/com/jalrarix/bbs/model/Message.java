/*
 * Holds one private message parsed from JSON: the sender as a User, the text, a dateline string,
 * an isnew flag and a pmid. getTimeText turns the dateline into display text through
 * TimeUtil.getBetween.
 */
package com.jalrarix.bbs.model;

import com.jalrarix.bbs.util.TimeUtil;
import com.jalrarix.core.constant.CorePreferences;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Serializable {

	private static final long serialVersionUID = -3445543590971975969L;

	public static final int MESSAGE_FROM=0;
	public static final int MESSAGE_TO=1;
	
	private User user;
	/**
	 * Starts as empty text, so getMessage does not return null when the key is absent.
	 */
	private String message="";
	private String dateline;
	private boolean isnew;
	private String pmid;

	public User getUser() {
		return user;
	}

	public String getMessage() {
		return message;
	}

	public String getDateline() {
		return dateline;
	}
	
	public boolean isIsnew() {
		return isnew;
	}

	public String getPmid() {
		return pmid;
	}

	public Message(JSONObject json) {
		// The sender is built from the same top-level object, so User reads keys such as uid and
		// username directly from the message JSON. It runs before the try, so its own errors do
		// not stop the message fields.
		user=new User(json);
		try {
			if(json.has("message"))
				message=json.getString("message");
			if(json.has("dateline"))
				dateline=json.getString("dateline");
			if(json.has("isnew"))
				isnew=Boolean.parseBoolean(json.getString("isnew"));
			if(json.has("pmid"))
				pmid=json.getString("pmid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getTimeText(){
		String between = "";
		try {
			// A missing dateline is null, and Long.parseLong(null) throws NumberFormatException,
			// so the method then reports the error and returns "".
			between = TimeUtil.getBetween(Long.parseLong(this.dateline));
		} catch (NumberFormatException ne) {
			CorePreferences.ERROR(ne);
		}
		return between;
	}

}
