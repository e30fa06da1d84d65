/*
 * Builds a forum from JSON: its id, name, thread and post counts as strings, and child and
 * favourite flags as ints. It also builds an optional list of Tag objects from a "tags" array. A
 * second constructor makes a forum that has only a name. Posts creates one of these from its
 * "forum" object.
 */
package com.jalrarix.bbs.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Forum implements Serializable {

	private static final long serialVersionUID = 2667871954872076949L;

	private String fid;
	/**
	 * Starts as empty text, so getName does not return null when the key is missing.
	 */
	private String name="";
	private String threads;
	private String posts;
	private String todayposts;
	private int haschild;
	private int isfav;
	
	/**
	 * Stays null when the JSON has no "tags" key, and is an empty list when the array is empty.
	 */
	private ArrayList<Tag> tags;
	
	
	
	/**
	 * Every field except the name keeps its default, and tags stays null.
	 */
	public Forum(String name){
		this.name=name;
	}
	
	public Forum(JSONObject json) {
		try {
			if(json.has("fid"))
				fid=json.getString("fid");
			if(json.has("name"))
				name=json.getString("name");
			if(json.has("threads"))
				threads=json.getString("threads");
			if(json.has("posts"))
				posts=json.getString("posts");
			if(json.has("todayposts"))
				todayposts=json.getString("todayposts");
			if(json.has("haschild"))
				haschild=json.getInt("haschild");
			if(json.has("isfav"))
				isfav=json.getInt("isfav");
			if(json.has("tags")){
				tags=new ArrayList<Tag>();
				JSONArray ja=json.getJSONArray("tags");
				// When at least one tag exists, a fixed entry with typeid "0" is put first. Three
				// tags from the server therefore give a list of four, while an empty array gets no
				// extra entry.
				if(ja.length()>0){
					Tag tag=new Tag(new JSONObject("{\"typeid\":\"0\",\"typename\":\"\ufffd\ufffd\u0461\ufffd\ufffd\ufffd\ufffd\ufffd\"}"));
					tags.add(tag);
				}
				for(int i=0;i<ja.length();i++){
					tags.add(new Tag(ja.getJSONObject(i)));
				}
			}else{
				return;
			}
		} catch (JSONException e) {
			return;
		}
	}
	
	public String getFid() {
		return fid;
	}
	public String getName() {
		return name;
	}
	public String getThreads() {
		return threads;
	}

	public String getPosts() {
		return posts;
	}

	public String getTodayposts() {
		return todayposts;
	}

	public int getHaschild() {
		return haschild;
	}

	public int getIsfav() {
		return isfav;
	}

	public void setIsfav(int isfav) {
		this.isfav = isfav;
	}

	public ArrayList<Tag> getTags() {
		return tags;
	}


}
