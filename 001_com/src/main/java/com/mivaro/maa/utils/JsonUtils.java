/*
 * Converts between JSON text and plain Java collections using org.json. parseJsonArray splits an
 * array of objects and hands each element to parseJsonObject, which flattens one object into a
 * key-to-value map and turns nested arrays into string arrays. In the other direction,
 * beanListToJson reads each bean's public fields through beanToMap and joins the resulting objects
 * into array text. getJsonType classifies a value by its first character, and the JsonType enum
 * carries its answer.
 */
package com.mivaro.maa.utils;

import com.mivaro.maa.log.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述:json 工具类
 * 
 */
public class JsonUtils {
	/**
	 * Canonical class name, used as the log tag by the methods here that call Logger.log.
	 */
	public static final String TAG = JsonUtils.class.getCanonicalName();

	/**
	 * 功能描述:json 转list
	 * 
	 * @param value
	 * @return list <map>
	 * @throws JSONException 
	 */
	public static List<Map<String, Object>> parseJsonArray(String value) throws JSONException {
		// Every element must be a JSON object, because getJSONObject throws JSONException on any
		// other element, so one number or string in the array aborts the whole parse. Each element
		// is serialised back to text and parsed again by parseJsonObject.
		JSONArray jsonArray = new JSONArray(value);
		List<Map<String, Object>> jsonList = new ArrayList<Map<String, Object>>();
    		for(int i = 0;i<jsonArray.length();i++){
    		    JSONObject jsonObject = jsonArray.getJSONObject(i);
    		    Map<String, Object> objectMap = parseJsonObject(jsonObject.toString());
    		    jsonList.add(objectMap);
    		}
		return jsonList;
	}

	/**
	 * 功能描述:json 转map
	 * 
	 * @param value
	 * @return map<string,object>
	 * @throws JSONException
	 */
	public static Map<String, Object> parseJsonObject(String value) throws JSONException {
		JSONObject json = new JSONObject(value);
		Iterator keyIter = json.keys();
		String key;
		String val;
		Map<String, Object> resultmap = new HashMap<String, Object>();
		while (keyIter.hasNext()) {
			key = (String) keyIter.next();
			Object valueImp = json.get(key);
			val = valueImp.toString();
			// A plain string value is stored as it is, even when it starts with '{' or '['.
			switch (valueImp instanceof String ? JsonType.JSON_TYPE_ERROR : getJsonType(val)) {
			case JSON_TYPE_OBJECT:
				// Nested objects are kept as JSONObject instances and are not converted into maps.
				resultmap.put(key, valueImp);
				break;
			case JSON_TYPE_ARRAY:
				System.out.println("arry");
				// Every array element becomes a string through String.valueOf, so
				// {"a":[1,"x",{"b":2}]} gives key a the array {"1", "x", "{\"b\":2}"}.
				JSONArray jsonArry = json.getJSONArray(key);
				String[] arry = new String[jsonArry.length()];
				for (int j = 0; j < arry.length; j++) {
					arry[j] = String.valueOf(jsonArry.opt(j));
				}
				resultmap.put(key, arry);
				Logger.log(TAG, resultmap.toString());
				break;
			default:
				// Numbers, booleans and JSONObject.NULL are stored as the parsed objects
				// themselves.
				resultmap.put(key, valueImp);
				break;
			}
		}

		return resultmap;
	}

	/**
	 * Reads only public fields, since getFields returns public fields including inherited ones but
	 * no private ones. A null field value is stored as the empty string, so every map value is a
	 * string.
	 */
	private static Map<String, String> beanToMap(Object object) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Map<String, String> map = new HashMap<String, String>();
		Field[] declaredFields = object.getClass().getFields();
		String value = null;
		for (Field field : declaredFields) {
			Object obj = field.get(object);
			value = obj == null ? "" : obj.toString();
			map.put(field.getName(), value);
		}
		return map;
	}

	public static String beanListToJson(List<?> list) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// A null list returns null, while an empty list yields "[]".
		if (null == list) {
			return null;
		}
		StringBuffer jsons = new StringBuffer();
		jsons.append("[");
		int size = list.size();
		for (int index = 0; index < size; index++) {
			Object object = list.get(index);
			// Because beanToMap turns every value into a string, a public int field count holding
			// 3 is written as "count":"3". A null element makes getClass in beanToMap throw
			// NullPointerException.
			JSONObject jsonObject = new JSONObject(beanToMap(object));
			jsons.append(jsonObject);
			// The comma goes between elements only, never after the last one.
			if (index + 1 < size) {
				jsons.append(",");
			}
		}
		jsons.append("]");
		Logger.log(TAG, "beanListToJson request json:" + jsons.toString());
		return jsons.toString();
	}

	/**
	 * JSON_TYPE_ERROR means neither object nor array, and parseJsonObject also forces it for plain
	 * string values.
	 */
	public enum JsonType {

		JSON_TYPE_OBJECT, JSON_TYPE_ARRAY, JSON_TYPE_ERROR
	}

	// 根据首字符判断json文本的类型
	private static JsonType getJsonType(String jsonText) {
		// Null or empty text is reported as JSON_TYPE_ERROR, and no whitespace is trimmed, so text
		// such as " {" also counts as an error.
		JsonType result = JsonType.JSON_TYPE_ERROR;
		if (jsonText != null && !jsonText.equals("")) {

			char firstChar = jsonText.substring(0, 1).toCharArray()[0];
			if (firstChar == '{') {
				result = JsonType.JSON_TYPE_OBJECT;
			} else if (firstChar == '[') {
				result = JsonType.JSON_TYPE_ARRAY;
			} else {
				result = JsonType.JSON_TYPE_ERROR;
			}
		}
		return result;
	}

}
