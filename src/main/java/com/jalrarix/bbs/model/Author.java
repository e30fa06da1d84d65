/*
 * Reads an author's numeric id, name and avatar from a JSON object. Missing keys leave the
 * defaults: 0 for the id and null for the text fields.
 */
package com.jalrarix.bbs.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Author implements Serializable{

	private static final long serialVersionUID = 6735526633118373429L;

	private int authorid;
	private String author;
	private String avatar;
	
	public Author(JSONObject json){
		try {
			// getInt throws on a non-numeric value, which skips the name and avatar that follow.
			if(json.has("authorid"))
				this.authorid=(json.getInt("authorid"));
			if(json.has("author"))
				this.author=(json.getString("author"));
			if(json.has("avatar"))
				this.avatar=(json.getString("avatar"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getAuthorid() {
		return authorid;
	}

	public String getAuthor() {
		return author;
	}

	public String getAvatar() {
		return avatar;
	}


}
