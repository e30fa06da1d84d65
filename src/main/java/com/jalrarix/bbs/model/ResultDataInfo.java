/*
 * Wraps a server reply with a result code, a message and a raw data string. getT turns the data
 * into an object of the same class as the sample t. It does this through ReflectUtil.copy and the
 * core JSONObject, so the data is parsed only when asked for.
 */
package com.jalrarix.bbs.model;

import com.jalrarix.core.reflect.ReflectUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultDataInfo<T> implements Serializable{
	
	private String data;
	private int result;
	private String msg;
	private T t;
	
	public ResultDataInfo(JSONObject json){
		try {
			if(json.has("result"))
				this.result=json.getInt("result");
			if(json.has("msg"))
				this.msg=json.getString("msg");
			// The data is kept as a raw string; nothing here parses it until getT is called.
			if(json.has("data"))
				this.data=json.getString("data");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/** t 为 data 要转成的对象，getT 按它的类型解析 */
	public ResultDataInfo(JSONObject json, T t){
		this(json);
		this.t = t;
	}
	
	public int getResult() {
		return result;
	}
	public String getMsg() {
		return msg;
	}
	
	@SuppressWarnings("unchecked")
	public T getT() throws Exception {
		try {
			// t.getClass() chooses the target type, so t serves only as a type sample. After the
			// one-argument constructor t is null, and the resulting NullPointerException is
			// wrapped in the thrown Exception like any parse failure.
			return (T) ReflectUtil.copy(t.getClass(), new com.jalrarix.core.json.JSONObject(data));
		} catch (Exception e) {
			throw new Exception("getWithObject occurs exception", e);
		}
	}
	
	public String getData(){
		return data;
	}
	
}
