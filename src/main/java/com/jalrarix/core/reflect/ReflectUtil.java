/*
 * Builds a bean by instantiating the class through its no-argument constructor and copying each
 * JSON key that matches a declared field name. Only int, long, float, double, boolean and String
 * fields are set, and String fields take any JSON value's text, so 12 becomes "12". Other types,
 * static or final fields, and absent or JSON-null keys keep their defaults.
 */
package com.jalrarix.core.reflect;

import com.jalrarix.core.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * 反射工具:把 JSON 的同名键值填入 bean 的字段
 */
public class ReflectUtil {

	public static Object copy(Class<?> clazz, JSONObject json) throws Exception {
		Object bean = clazz.getDeclaredConstructor().newInstance();
		// getDeclaredFields covers only fields of clazz itself, so inherited fields are never
		// filled.
		for (Field f : clazz.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()) || !json.has(f.getName()) || json.isNull(f.getName()))
				continue;
			f.setAccessible(true);
			String name = f.getName();
			Class<?> t = f.getType();
			if (t == int.class)
				f.set(bean, json.getInt(name));
			else if (t == long.class)
				f.set(bean, json.getLong(name));
			else if (t == float.class)
				f.set(bean, (float) json.getDouble(name));
			else if (t == double.class)
				f.set(bean, json.getDouble(name));
			else if (t == boolean.class)
				f.set(bean, json.getBoolean(name));
			else if (t == String.class)
				f.set(bean, json.get(name).toString());
		}
		return bean;
	}
}
