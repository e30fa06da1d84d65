/*
 * Holds an image URL and a deadline, both kept as strings, read from the "img_url" and "deadline"
 * keys. The no-argument constructor and the setters let callers fill it without JSON.
 */
package com.jalrarix.bbs.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadingImage implements Serializable{
	
	private static final long serialVersionUID = 5025813763388080004L;
	private String imgUrl;
	private String deadline;
	
	public LoadingImage(){ }
	
	public LoadingImage(JSONObject json){
		try {
			// The JSON key is "img_url", not the field name.
			if(json.has("img_url"))
				imgUrl=json.getString("img_url");
			if(json.has("deadline"))
				deadline=json.getString("deadline");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getDeadline() {
		return deadline;
	}

	public void setDeadline(String deadline) {
		this.deadline = deadline;
	}
	
}
