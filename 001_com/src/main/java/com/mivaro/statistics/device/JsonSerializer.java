/*
 * Converts an arbitrary Java object into a JSON string by reflection, streaming it through a
 * single JSONStringer. writeValue dispatches on the runtime class. Arrays and collections become
 * JSON arrays and maps become JSON objects, with their elements recursing back into writeValue.
 * Booleans, numbers and strings are written as plain values, and any other object becomes a JSON
 * object built from its getters. Exceptions are printed rather than thrown to the caller.
 */
package com.mivaro.statistics.device;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 使用反射机制进行json对象转换的类
 */
public final class JsonSerializer
{

	private static String TAG = "JSONUtils";

	/**
	 * 把Java对象换换成json
	 */
	public static String toJson(Object obj)
	{
		JSONStringer stringer = new JSONStringer();
		writeValue(stringer, obj);
		return stringer.toString();
	}

	private static void writeValue(JSONStringer stringer, Object obj)
	{
		// A Java null, such as a null getter result, is written as JSON null.
		if (obj instanceof JSONObject ? (JSONObject.NULL.equals(obj))
				: (obj == null))
		{
			try
			{
				stringer.value(null);
				return;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				return;
			}
		}
		boolean isObjType = false;

		Class<?> _class = obj.getClass();
		if (_class != null)
		{
			// True means the value is written as a plain value or container; false sends it down
			// the bean path below, which reads getters.
			isObjType = ((isBooleanType(_class)) || (isNumberType(_class))
					|| (isStringType(_class)) || isArrayType(_class)
					|| isCollectionType(_class) || isMapType(_class)) ? true
							: false;
		}
		if (!isObjType)
		{
			Class<?> myclass = obj.getClass();
			try
			{
				stringer.object();
				Method[] methods = myclass.getDeclaredMethods();
				Field[] fields = myclass.getDeclaredFields();
				// Only fields declared on the object's own class are visited; inherited fields are
				// not.
				for (Field field : fields)
				{
					try
					{
						String fieldType = field.getType().getSimpleName();
						String fieldName = field.getName();
						// Builds the JavaBean getter name, so field "userId" gives "getUserId".
						// Fields without such a declared method, including booleans that use "is"
						// accessors, are skipped.
						String getterName = "get" + fieldName.substring(0, 1).toUpperCase()
								+ fieldName.substring(1);
						if (!hasMethod(methods, getterName))
						{
							continue;
						}
						// getMethod finds only public no-argument methods, so a declared but
						// non-public getter throws and the catch below skips the field.
						Method method = myclass.getMethod(getterName);
						Object fieldValue = method.invoke(obj);
						String result = null;
						// Matches by simple type name, so any class named Date takes this branch;
						// SimpleDateFormat formats in the default time zone.
						if ("Date".equals(fieldType))
						{
							SimpleDateFormat formatter = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss", Locale.US);
							result = formatter.format((Date) fieldValue);
						}
						else
						{
							// Every bean property is written as a string, so a getter returning
							// the int 5 produces "5", not 5.
							result = fieldValue == null ? null
									: String.valueOf(fieldValue);
						}
						stringer.key(field.getName());
						// result is a String or null, so this recursion ends in the null or
						// plain-value branch.
						writeValue(stringer, result);
					}
					catch (Exception e)
					{
						continue;
					}
				}
				stringer.endObject();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return;
		}
		if (isArrayType(_class))
		{
			writeArray(stringer, obj);
		}
		else if (isCollectionType(_class))
		{
			writeCollection(stringer, (Collection<?>) obj);
		}
		else if (isMapType(_class))
		{
			writeMap(stringer, (Map<?, ?>) obj);
		}
		else
		{
			try
			{
				stringer.value(obj);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	private static void writeArray(JSONStringer stringer, Object array)
	{
		try
		{
			stringer.array();
			for (int i = 0; i < Array.getLength(array); i++)
			{
				Object obj = Array.get(array, i);
				writeValue(stringer, obj);
			}
			stringer.endArray();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static void writeCollection(JSONStringer stringer,
			Collection<?> collection)
	{
		try
		{
			stringer.array();
			for (Object obj : collection)
			{
				writeValue(stringer, obj);
			}

			stringer.endArray();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static void writeMap(JSONStringer stringer, Map<?, ?> map)
	{
		try
		{
			stringer.object();
			Object obj = null;

			for (Map.Entry<?, ?> entry : map.entrySet())
			{
				obj = entry.getValue();

				// Map keys are written as their String form.
				stringer.key(String.valueOf(entry.getKey()));
				writeValue(stringer, obj);
			}
			stringer.endObject();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Matches by name only, ignoring parameter lists, so a get method that takes arguments also
	 * passes here and is then filtered out by getMethod.
	 */
	private static boolean hasMethod(Method[] filedmethods, String args)
	{
		boolean flag = false;
		for (Method info : filedmethods)
		{
			String infoMethodName = info.getName();
			if (args.equals(infoMethodName))
			{
				flag = true;
				break;
			}
		}
		return flag;
	}

	private static boolean isStringType(Class<?> cls)
	{
		if (cls == null)
		{
			return false;
		}
		// char and Character are treated as strings rather than numbers.
		return String.class.isAssignableFrom(cls)
				|| char.class.isAssignableFrom(cls)
				|| Character.class.isAssignableFrom(cls);
	}

	private static boolean isBooleanType(Class<?> cls)
	{
		if (cls == null)
		{
			return false;
		}
		return boolean.class.isAssignableFrom(cls)
				|| Boolean.class.isAssignableFrom(cls);
	}

	private static boolean isNumberType(Class<?> cls)
	{
		if (cls == null)
		{
			return false;
		}
		// obj.getClass() never returns a primitive class, so runtime values arrive boxed and are
		// matched through Number.
		return byte.class.isAssignableFrom(cls)
				|| short.class.isAssignableFrom(cls)
				|| int.class.isAssignableFrom(cls)
				|| long.class.isAssignableFrom(cls)
				|| float.class.isAssignableFrom(cls)
				|| double.class.isAssignableFrom(cls)
				|| Number.class.isAssignableFrom(cls);
	}

	private static boolean isArrayType(Class<?> cls)
	{
		if (cls == null)
		{
			return false;
		}
		return cls.isArray();
	}

	private static boolean isCollectionType(Class<?> cls)
	{
		if (cls == null)
		{
			return false;
		}
		return java.util.Collection.class.isAssignableFrom(cls);
	}

	private static boolean isMapType(Class<?> cls)
	{
		if (cls == null)
		{
			return false;
		}
		return java.util.Map.class.isAssignableFrom(cls);
	}
}
