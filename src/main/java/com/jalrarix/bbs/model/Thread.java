/*
 * Holds a forum thread read from a JSON object: its ids, forum name, subject, tag, author, time,
 * counts, flags and links. Fields are read in declaration order, and a missing key leaves a string
 * null or an int 0. Only replies and isfav can change after construction, through their setters.
 */
package com.jalrarix.bbs.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帖子(主题)
 */
public class Thread implements Serializable {

	private static final long serialVersionUID = 4719846310427518633L;

	private String tid;
	/**
	 * fid, isfav and power are read as ints; all the other fields are kept as strings, even the
	 * counts.
	 */
	private int fid;
	private String fname;
	private String subject;
	private String tag;
	private String author;
	private String dateline;
	private String views;
	private String replies;
	private int isfav;
	private int power;
	private String attachment;
	private String isad;
	private String link;
	private String url;

	public Thread(JSONObject json) {
		try {
			if(json.has("tid"))
				tid=json.getString("tid");
			// getInt accepts numeric strings as well. A non-numeric value throws, and the catch
			// then skips every field after this one.
			if(json.has("fid"))
				fid=json.getInt("fid");
			if(json.has("fname"))
				fname=json.getString("fname");
			if(json.has("subject"))
				subject=json.getString("subject");
			if(json.has("tag"))
				tag=json.getString("tag");
			if(json.has("author"))
				author=json.getString("author");
			if(json.has("dateline"))
				dateline=json.getString("dateline");
			if(json.has("views"))
				views=json.getString("views");
			// Kept as a String, so ThreadListAdapter can pass it straight to TextView.setText; an
			// int there would be taken as a resource id.
			if(json.has("replies"))
				replies=json.getString("replies");
			if(json.has("isfav"))
				isfav=json.getInt("isfav");
			if(json.has("power"))
				power=json.getInt("power");
			if(json.has("attachment"))
				attachment=json.getString("attachment");
			if(json.has("isad"))
				isad=json.getString("isad");
			if(json.has("link"))
				link=json.getString("link");
			if(json.has("url"))
				url=json.getString("url");
		} catch (JSONException e) {
			return;
		}
	}

	public String getTid() {
		return tid;
	}

	public int getFid() {
		return fid;
	}

	public String getFname() {
		return fname;
	}

	public String getSubject() {
		return subject;
	}

	public String getTag() {
		return tag;
	}

	public String getAuthor() {
		return author;
	}

	public String getDateline() {
		return dateline;
	}

	public String getViews() {
		return views;
	}

	public String getReplies() {
		return replies;
	}

	/**
	 * replies and isfav are the only fields with setters, so a screen can update a shown thread's
	 * reply count or favourite state in place.
	 */
	public void setReplies(String replies) {
		this.replies = replies;
	}

	public int getIsfav() {
		return isfav;
	}

	public void setIsfav(int isfav) {
		this.isfav = isfav;
	}

	public int getPower() {
		return power;
	}

	public String getAttachment() {
		return attachment;
	}

	public String getIsad() {
		return isad;
	}

	public String getLink() {
		return link;
	}

	public String getUrl() {
		return url;
	}

}
