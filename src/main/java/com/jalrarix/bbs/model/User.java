/*
 * Holds a user's profile and session data parsed from JSON, or built from a few given values by
 * the other constructors. Message and MessageUser pass it their whole JSON object, so it picks up
 * only the user keys present there. Most fields have getters only; result and mobile can also be
 * changed afterwards. Numeric values use ints, while counts such as credits and points stay as
 * strings.
 */
package com.jalrarix.bbs.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {

	private static final long serialVersionUID = 9219228374093780988L;

	private String uid;
	private String username;
	private String mobile;
	private String avatar;
	/**
	 * Stays 0 when the key is missing or not a number.
	 */
	private int gender;
	private int regdate;
	private int result;
	private String session_key;
	private int groupid;
	private String lastpost;
	private int posts;
	private String oltime;
	private String credits;
	private String points;
	private String email;
	private String bday;
	private String bio;
	private String area;
	private int favthreads;
	private int favforums;
	private int msgs;
	private int power;
	private int ismobile;
	private String password;
	
	public User(JSONObject json) {
		try {
			// Keys are read in this fixed order, and a failing getInt or getString ends parsing
			// with later fields left at their defaults. For example, a non-numeric "posts" leaves
			// every field from oltime through mobile unset, and the error is only printed.
			if(json.has("uid"))
				this.uid=json.getString("uid");
			if(json.has("username"))
				this.username=(json.getString("username"));
			if(json.has("gender"))
				this.gender=json.optInt("gender");
			if(json.has("regdate"))
				this.regdate=json.getInt("regdate");
			if(json.has("result"))
				this.result=json.getInt("result");
			if(json.has("groupid"))
				this.groupid=json.getInt("groupid");
			if(json.has("session_key"))
				this.session_key=json.getString("session_key");
			if(json.has("lastpost"))
				this.lastpost=json.getString("lastpost");
			if(json.has("posts"))
				this.posts=json.getInt("posts");
			if(json.has("oltime"))
				this.oltime=json.getString("oltime");
			if(json.has("credits"))
				this.credits=json.getString("credits");
			if(json.has("points"))
				this.points=json.getString("points");
			if(json.has("email"))
				this.email=json.getString("email");
			if(json.has("bday"))
				this.bday=json.getString("bday");
			if(json.has("bio"))
				this.bio=json.getString("bio");
			if(json.has("avatar"))
				this.avatar=json.getString("avatar");
			if(json.has("area"))
				this.area=json.getString("area");
			if(json.has("favthreads"))
				this.favthreads=json.getInt("favthreads");
			if(json.has("favforums"))
				this.favforums=json.getInt("favforums");
			if(json.has("msgs"))
				this.msgs=json.getInt("msgs");
			if(json.has("power"))
				this.power=json.getInt("power");
			if(json.has("ismobile"))
				this.ismobile=json.getInt("ismobile");
			if(json.has("password"))
				this.password=json.getString("password");
			if(json.has("mobile"))
				this.mobile=json.getString("mobile");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Builds a user with only an id, a name and an avatar; every other field keeps its default.
	 */
	public User(String uid,String username, String avatar) {
		this.uid=uid;
		this.username=username;
		this.avatar=avatar;
	}
	/**
	 * All text fields are null and all numbers are 0.
	 */
	public User(){
	}
	/**
	 * Carries only a result code, with every other field at its default.
	 */
	public User(int result){
		this.result=result;
	}
	public String getUid() {
		return uid;
	}
	public String getUsername() {
		return username;
	}
	public int getGender() {
		return gender;
	}
	public int getRegdate() {
		return regdate;
	}
	public int getResult() {
		return result;
	}
	public String getSession_key() {
		return session_key;
	}
	public int getGroupid() {
		return groupid;
	}
	public String getLastpost() {
		return lastpost;
	}
	public int getPosts() {
		return posts;
	}
	public String getOltime() {
		return oltime;
	}
	public String getCredits() {
		return credits;
	}
	public String getEmail() {
		return email;
	}
	public String getBday() {
		return bday;
	}
	public String getBio() {
		return bio;
	}
	public String getAvatar() {
		return avatar;
	}
	public String getArea() {
		return area;
	}
	public int getFavthreads() {
		return favthreads;
	}
	public int getFavforums() {
		return favforums;
	}
	public int getMsgs() {
		return msgs;
	}
	public int getPower() {
		return power;
	}
	public int getIsmobile() {
		return ismobile;
	}
	public String getPoints() {
		return points;
	}
	/**
	 * Lets callers change the result code after construction.
	 */
	public void setResult(int result) {
		this.result = result;
	}
	public String getPassword() {
		return password;
	}
	public String getMobile() {
		return mobile;
	}
	/**
	 * mobile can be replaced after parsing; it is the only text field with a setter.
	 */
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	
}
