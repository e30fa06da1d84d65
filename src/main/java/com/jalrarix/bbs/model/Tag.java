/*
 * Holds a type id and a type name, read as strings from "typeid" and "typename". Forum builds its
 * tag list from these objects, including its own fixed first entry.
 */
package com.jalrarix.bbs.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Tag implements Serializable{

	private static final long serialVersionUID = 1L;
	
	private String typeid;
	private String typename;
	
	public Tag(JSONObject json){
		try {
			if(json.has("typeid"))
				this.typeid=json.getString("typeid");
			if(json.has("typename"))
				this.typename=json.getString("typename");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getTypeid() {
		return typeid;
	}
	public String getTypename() {
		return typename;
	}

}
