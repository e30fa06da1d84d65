/*
 * Holds one conversation entry from a message list: the other user, the pmid, the last message and
 * its time, a message count string and a read flag. The User is built from the same JSON object.
 * getTimeText formats the last time through TimeUtil.getBetween.
 */
package com.jalrarix.bbs.model;

import com.jalrarix.bbs.util.TimeUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageUser implements Serializable{
	
	private static final long serialVersionUID = 8527944187382071458L;

	private User user;
	
	private String pmid;
	private String lastmessage;
	private String lasttime;
	private String msgs;
	private int messageread;
	
	public MessageUser(JSONObject json){
		// Parsed from the same object before the try, so User's own errors do not block the fields
		// below.
		user=new User(json);
		try {
			if(json.has("pmid"))
				pmid=json.getString("pmid");
			if(json.has("lastmessage"))
				lastmessage=json.getString("lastmessage");
			if(json.has("lasttime"))
				lasttime=json.getString("lasttime");
			if(json.has("msgs"))
				msgs=json.getString("msgs");
			// messageread uses getInt, which throws on non-numeric text; because it is the last
			// key, only its own value is lost.
			if(json.has("messageread"))
				messageread=json.getInt("messageread");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getPmid() {
		return pmid;
	}

	public void setPmid(String pmid) {
		this.pmid = pmid;
	}

	public User getUser() {
		return user;
	}

	public String getLastmessage() {
		return lastmessage;
	}

	public String getLasttime() {
		return lasttime;
	}

	public String getMsgs() {
		return msgs;
	}

	public int getMessageread() {
		return messageread;
	}

	public void setMessageread(int messageread) {
		this.messageread = messageread;
	}
	
	public String getTimeText(){
		// Unlike Message, this returns null when lasttime is missing or not a whole number, so
		// callers must check for null.
		String between=null;
		try {
			between=TimeUtil.getBetween(Long.parseLong(lasttime));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return between;
	}

}
