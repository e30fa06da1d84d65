/*
 * Holds a service phone entry, made up of a name, a number and an address, read from a JSON
 * object. A missing key leaves its field null.
 */
package com.jalrarix.bbs.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 便民电话
 */
public class ServicePhone implements Serializable {

	private static final long serialVersionUID = 2284630951177402368L;

	private String name;
	private String phoneNo;
	private String address;

	public ServicePhone(JSONObject json) {
		try {
			if(json.has("name"))
				name=json.getString("name");
			// The JSON key is all lowercase ("phoneno"), while the field and its getter use camel
			// case.
			if(json.has("phoneno"))
				phoneNo=json.getString("phoneno");
			if(json.has("address"))
				address=json.getString("address");
		} catch (JSONException e) {
			return;
		}
	}

	public String getName() {
		return name;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public String getAddress() {
		return address;
	}

}
