/*
 * Holds one topic or activity entry parsed from JSON. Every value is kept as a string, including
 * counts, flags, start and end times and image references. The constructor copies each key that is
 * present into the field of the same name. Keys that are absent leave their fields null, and the
 * setters let other code replace any value afterwards.
 */
package com.jalrarix.bbs.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Subject implements Serializable{
		private static final long serialVersionUID = -4744036789020061896L;

		private String tagname;
		private String dateline;
		private String username;
		private String content;
		/**
		 * A single string, not a list; any splitting into several images is left to callers.
		 */
		private String images;
		/**
		 * Flags such as this one, isend, isagree and isauthor are held as text, so callers compare
		 * strings rather than booleans or numbers, and must allow for null when the key was
		 * missing.
		 */
		private String isneedmobile; 
		private String titletag;
		private String isend;
		private String isagree;
		private String b_image;
		private String userid;
		/**
		 * commentnum, agree and count are counts kept as text; turning them into numbers is up to
		 * callers, and a missing key leaves null rather than 0.
		 */
		private String commentnum;
		private String agree;
		private String isauthor;
		private String activename;
		/**
		 * starttime and endtime are copied unchanged; this class neither parses nor compares them.
		 */
		private String starttime;
		private String endtime;
		private String activeid;
		private String title;
		private String count;
		/**
		 * Unlike Forum, tags here stays one string and is not turned into Tag objects.
		 */
		private String tags;
		/**
		 * The JSON key is "content_id" with an underscore, while Atlas reads "contentid" into its
		 * own field.
		 */
		private String content_id;
		
		public String getTags() {
			return tags;
		}

		public void setTags(String tags) {
			this.tags = tags;
		}

		public String getDateline() {
			return dateline;
		}

		public void setDateline(String dateline) {
			this.dateline = dateline;
		}

		public String getContent_id() {
			return content_id;
		}

		public void setContent_id(String content_id) {
			this.content_id = content_id;
		}

		public String getActiveid() {
			return activeid;
		}

		public void setActiveid(String activeid) {
			this.activeid = activeid;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public String getStarttime() {
			return starttime;
		}

		public void setStarttime(String starttime) {
			this.starttime = starttime;
		}

		public String getEndtime() {
			return endtime;
		}

		public void setEndtime(String endtime) {
			this.endtime = endtime;
		}

		public String getImages() {
			return images;
		}

		public void setImages(String images) {
			this.images = images;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getCount() {
			return count;
		}

		public void setCount(String count) {
			this.count = count;
		}

		public String getIsneedmobile() {
			return isneedmobile;
		}

		public void setIsneedmobile(String isneedmobile) {
			this.isneedmobile = isneedmobile;
		}

		public String getIsauthor() {
			return isauthor;
		}

		public void setIsauthor(String isauthor) {
			this.isauthor = isauthor;
		}

		public String getTitletag() {
			return titletag;
		}

		public void setTitletag(String titletag) {
			this.titletag = titletag;
		}

		public String getIsend() {
			return isend;
		}

		public void setIsend(String isend) {
			this.isend = isend;
		}

		public String getIsagree() {
			return isagree;
		}

		public void setIsagree(String isagree) {
			this.isagree = isagree;
		}

		public String getB_image() {
			return b_image;
		}

		public void setB_image(String b_image) {
			this.b_image = b_image;
		}

		public String getUserid() {
			return userid;
		}

		public void setUserid(String userid) {
			this.userid = userid;
		}

		public String getCommentnum() {
			return commentnum;
		}

		public void setCommentnum(String commentnum) {
			this.commentnum = commentnum;
		}

		public String getAgree() {
			return agree;
		}

		public void setAgree(String agree) {
			this.agree = agree;
		}

		public String getTagname() {
			return tagname;
		}

		public void setTagname(String tagname) {
			this.tagname = tagname;
		}

		public String getActivename() {
			return activename;
		}

		public void setActivename(String activename) {
			this.activename = activename;
		}

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		private static final String webUrlPrefix="http://bbs.forum.example/showthread.php?threadid=";
		
		public Subject(JSONObject json) {
			// Every key is read with getString in this fixed order, so a JSONException on one key
			// skips every key after it. Fields set before the failure keep their values, and the
			// error is only printed, so a partly filled Subject still comes back to the caller.
			try {
				if(json.has("isneedmobile"))
					isneedmobile=json.getString("isneedmobile");
				if(json.has("titletag"))
					titletag=json.getString("titletag");
				if(json.has("isend"))
					isend=json.getString("isend");
				if(json.has("isagree"))
					isagree=json.getString("isagree");
				if(json.has("b_image"))
					b_image=json.getString("b_image");
				if(json.has("userid"))
					userid=json.getString("userid");
				if(json.has("commentnum"))
					commentnum=json.getString("commentnum");
				if(json.has("agree"))
					agree=json.getString("agree");
				if(json.has("tagname"))
					tagname=json.getString("tagname");
				if(json.has("activename"))
					activename=json.getString("activename");
				// content is read here and again further down from the same key, so both reads
				// store the same value.
				if(json.has("content"))
					content=json.getString("content");
				if(json.has("starttime"))
					starttime=json.getString("starttime");
				if(json.has("endtime"))
					endtime=json.getString("endtime");
				if(json.has("content"))
					content=json.getString("content");
				if(json.has("activeid"))
					activeid=json.getString("activeid");
				if(json.has("images"))
					images=json.getString("images");
				if(json.has("title"))
					title=json.getString("title");
				if(json.has("count"))
					count=json.getString("count");
				if(json.has("tags"))
					tags=json.getString("tags");
				// dateline stays text here, unlike Post, which reads its dateline as a long.
				if(json.has("dateline"))
					dateline=json.getString("dateline");
				if(json.has("content_id"))
					content_id=json.getString("content_id");
				// username is the last key read, so an error on any earlier key leaves it null.
				if(json.has("username"))
					username=json.getString("username");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
}
