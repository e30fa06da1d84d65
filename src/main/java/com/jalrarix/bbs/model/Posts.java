/*
 * Parses one page of posts: a total count, a favourite flag, the forum the posts belong to, and a
 * list of Post objects built from the "posts" array in order. Each nested object is handed to the
 * Forum or Post constructor.
 */
package com.jalrarix.bbs.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Posts implements Serializable {

	private static final long serialVersionUID = 1L;

	private int total;

	private int isfav;

	private Forum forum;

	/**
	 * Created here, so getPosts never returns null, even when "posts" is missing or parsing fails.
	 */
	private List<Post> posts = new ArrayList<Post>();

	public int getTotal() {
		return total;
	}

	public int getIsfav() {
		return isfav;
	}

	public List<Post> getPosts() {
		return posts;
	}

	public Forum getForum() {
		return forum;
	}

	public Posts(JSONObject json) {
		try {
			if (json.has("total"))
				total = json.getInt("total");
			if (json.has("forum"))
				forum = new Forum(json.getJSONObject("forum"));
			if (json.has("isfav"))
				isfav = json.getInt("isfav");
			if (json.has("posts")) {
				JSONArray ja = json.getJSONArray("posts");
				// An element that is not an object throws and ends the loop, keeping the posts
				// added before it.
				for (int i = 0; i < ja.length(); i++) {
					posts.add(new Post(ja.getJSONObject(i)));
				}
			} else {
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
