/*
 * Holds one post parsed from JSON: ids, subject, message, quote, position and a numeric dateline,
 * plus an Author read from the same object. The list of image URLs is never read from JSON.
 * Callers fill it through addImageUrl, which keeps each URL once. getPositionName and getTimeText
 * pass the raw position and dateline to TextUtil and TimeUtil for display.
 */
package com.jalrarix.bbs.model;

import com.jalrarix.bbs.util.TextUtil;
import com.jalrarix.bbs.util.TimeUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Post implements Serializable {

	private static final long serialVersionUID = 2361187385171435213L;
	
	private String tid;
	private String pid;
	private String subject;
	private String message;
	private String totals;
	private String position;
	/**
	 * Stays 0 when the key is absent, and getTimeText then passes 0 to TimeUtil.getBetween.
	 */
	private long dateline;
	private String quote;
	private Author author;
	/**
	 * Starts empty, so getImageUrls never returns null.
	 */
	private List<String> imageUrls = new ArrayList<String>();
	
	
	public Post(JSONObject json) {
		// Built before the try, so an error in the author's keys does not stop the post fields.
		author=new Author(json);
		try {
			if(json.has("tid"))
				tid=json.getString("tid");
			if(json.has("pid"))
				pid=json.getString("pid");
			if(json.has("subject"))
				subject=json.getString("subject");
			if(json.has("message"))
				message=json.getString("message");
			if(json.has("totals"))
				totals=json.getString("totals");
			if(json.has("position"))
				position=json.getString("position");
			if(json.has("dateline"))
				dateline=json.getLong("dateline");
			if(json.has("quote"))
				quote=json.getString("quote");
		} catch (JSONException e) {
			return;
		}
	}

	public String getTid() {
		return tid;
	}

	public String getPid() {
		return pid;
	}

	public String getSubject() {
		return subject;
	}

	public String getMessage() {
		return message;
	}

	public String getTotals() {
		return totals;
	}

	public String getPosition() {
		return position;
	}

	public Author getAuthor() {
		return author;
	}

	public long getDateline() {
		return dateline;
	}
	
	public String getPositionName() {
		return TextUtil.getPostionAlias(position);
	}
	
	public String getTimeText() {
		return TimeUtil.getBetween(dateline);
	}

	public String getQuote() {
		return quote;
	}
	
	public List<String> getImageUrls() {
		return imageUrls;
	}

	/**
	 * 添加图片URL
	 * @param imageUrl
	 */
	public void addImageUrl(String imageUrl){
		// contains scans the whole list, so each call takes time linear in its size; a repeated
		// URL is ignored, and URLs stay in the order they were first added.
		if(!imageUrls.contains(imageUrl))
			imageUrls.add(imageUrl);
	}
	
}
