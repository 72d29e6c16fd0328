package com.bj.json;

import com.bj.db.DBUtils;
import com.welritro.customerkeeper.DateHelper;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns objects into JSON by reflection. Each field annotated with JsonField becomes one key of
 * that name; other fields are left out.
 */
public class JsonUtils {

	/**
	 * One JSON object per list element, in list order. Dates are written as yyyy-MM-dd HH:mm:ss
	 * text, numbers and booleans as they are, anything else as its text. A null value is written
	 * as "", so every key is present for the server to read back.
	 */
	public static JSONArray getJSONArrayByList(List list) throws JSONException {
		JSONArray array = new JSONArray();
		for (Object obj : list) {
			array.put(getJSONObject(obj));
		}
		return array;
	}

	private static JSONObject getJSONObject(Object obj) throws JSONException {
		JSONObject json = new JSONObject();
		for (Field field : DBUtils.getFields(obj.getClass(), JsonField.class)) {
			String key = field.getAnnotation(JsonField.class).name();
			Object value;
			try {
				value = field.get(obj);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			if (value == null) {
				json.put(key, "");
			} else if (value instanceof Date) {
				json.put(key, DateHelper.formatDate((Date) value));
			} else if (value instanceof Number || value instanceof Boolean) {
				json.put(key, value);
			} else {
				json.put(key, value.toString());
			}
		}
		return json;
	}
}
