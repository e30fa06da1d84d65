package com.jalrarix.bbs.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片评论
 */
public class Comment implements Serializable {

	private static final long serialVersionUID = -6120495278310945127L;

	private String userid;
	private String username;
	private String avatar;
	private String content;
	private String dateline;

	/**
	 * Reads the comment's author id, name, avatar, text and time, in that order. Each key is
	 * optional, and a missing key leaves its field null. If a read throws, the catch returns at
	 * once, so every field after the failing one stays unset.
	 */
	public Comment(JSONObject json) {
		try {
			if(json.has("userid"))
				userid=json.getString("userid");
			if(json.has("username"))
				username=json.getString("username");
			if(json.has("avatar"))
				avatar=json.getString("avatar");
			if(json.has("content"))
				content=json.getString("content");
			if(json.has("dateline"))
				dateline=json.getString("dateline");
		} catch (JSONException e) {
			return;
		}
	}

	public String getUserid() {
		return userid;
	}

	public String getUsername() {
		return username;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getContent() {
		return content;
	}

	public String getDateline() {
		return dateline;
	}

}
