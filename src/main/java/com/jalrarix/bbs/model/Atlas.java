/*
 * Holds one tagged item parsed from a JSON object: a content id, an image reference, a tag id and
 * name, an active id and a title tag, plus a selection flag. The constructor copies each key that
 * is present as a string, and absent keys leave their fields null. The check flag never comes from
 * JSON and changes only through its setter, so it stays false until a caller marks the item.
 */
package com.jalrarix.bbs.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Atlas implements Serializable{
		private static final long serialVersionUID = -4744036789020061896L;

		private String contentid;
		private String s_image;
		private String tagid;
		private String tagname;
		private String activeid;
		private String titletag;
		/**
		 * Selection state kept only on this object, not read from JSON; it starts false.
		 */
		private boolean isCheck;
		
		public boolean isCheck() {
			return isCheck;
		}

		public void setCheck(boolean isCheck) {
			this.isCheck = isCheck;
		}

		public String getActiveid() {
			return activeid;
		}

		public void setActiveid(String activeid) {
			this.activeid = activeid;
		}

		public String getTitletag() {
			return titletag;
		}

		public void setTitletag(String titletag) {
			this.titletag = titletag;
		}

		public String getTagid() {
			return tagid;
		}

		public void setTagid(String tagid) {
			this.tagid = tagid;
		}

		public String getTagname() {
			return tagname;
		}

		public void setTagname(String tagname) {
			this.tagname = tagname;
		}

		public String getContentid() {
			return contentid;
		}

		public void setContentid(String contentid) {
			this.contentid = contentid;
		}

		public String getS_image() {
			return s_image;
		}

		public void setS_image(String s_image) {
			this.s_image = s_image;
		}

		private static final String webUrlPrefix="http://bbs.forum.example/showthread.php?threadid=";
		
		public Atlas(JSONObject json) {
			// Keys are read in this order, so a JSONException on one key skips every key after it;
			// fields already set keep their values, and the error is only printed.
			try {
				if(json.has("contentid"))
					contentid=json.getString("contentid");
				if(json.has("s_image"))
					s_image=json.getString("s_image");
				if(json.has("tagid"))
					tagid=json.getString("tagid");
				if(json.has("tagname"))
					tagname=json.getString("tagname");
				if(json.has("activeid"))
					activeid=json.getString("activeid");
				if(json.has("titletag"))
					titletag=json.getString("titletag");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
}
