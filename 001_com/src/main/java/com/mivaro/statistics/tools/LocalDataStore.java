/*
 * A key/value store and a capped per-dataType record store, both reached through a content
 * provider. A lazily built singleton holds the ContentResolver, and each instance method reads or
 * writes either the key-value table or the remain-data table through it. Appended values are
 * joined with the #@# separator. insertCapped deletes the oldest row of a dataType before
 * inserting once that dataType already has 50 rows. If the singleton was built with a null
 * Context, the resolver stays null and the resolver-based methods do nothing, returning a default,
 * -1 or null.
 */
package com.mivaro.statistics.tools;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.mivaro.statistics.database.DbContract;
import com.mivaro.statistics.contentprovider.StatisticContentProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 本地缓存操作类
 * 
 */
public class LocalDataStore {
	/**
	 * volatile so that the double-checked locking in getInstance hands other threads a fully built
	 * object.
	 */
	private static volatile LocalDataStore instance = null;
	private ContentResolver resolver;

	private LocalDataStore(Context context) {
		if (context != null) {
			StatisticContentProvider.initAuthority(context);
			resolver = context.getContentResolver();
		}
	}

	/**
	 * Only the first call's Context is used and later ones are ignored. A null context on that
	 * first call leaves the store without a resolver for the rest of the process.
	 */
	public static LocalDataStore getInstance(Context context) {
		if (instance == null) {
			synchronized (LocalDataStore.class) {
				if (instance == null) {
					instance = new LocalDataStore(context);
				}
			}
		}
		return instance;
	}

	/**
	 * append数据，向值之后继续添加上新值
	 * 
	 * @param key
	 * @param value
	 */
	public final void appendValue(String key, String value) {
		// Example: if "a" is stored and value is "b", it saves "a#@#b". If nothing is stored, it
		// saves "b" alone.
		String cacheObj = queryValue(key, "");
		StringBuffer localCache = new StringBuffer();
		if (!TextUtils.isEmpty(cacheObj)) {
			localCache.append(cacheObj);
			localCache.append("#@#");
			localCache.append(value);
			value = localCache.toString();
		}
		// The buffer is reused for the log line only after the joined value has been taken out of
		// it.
		localCache.delete(0, localCache.length());
		localCache.append("save append key:").append(key).append('=')
				.append(value);
		StatLogger.logDebug(localCache.toString());

		// Both append and overwrite write through insertValue without deleting first, so replacing
		// the earlier row for the key is left to the provider's insert.
		insertValue(key, value);
	}

	/**
	 * 覆盖上次的值
	 * 
	 * @param key
	 * @param value
	 */
	public final void overwriteValue(String key, String value) {
		StringBuffer localCache = new StringBuffer();

		localCache.append("save cover key:").append(key).append('=')
				.append(value);
		StatLogger.logDebug(localCache.toString());

		insertValue(key, value);
	}

	public final String getValue(String key) {
		// Returns an empty string, not null, when the key is missing or the query fails.
		String value = queryValue(key, "");
		StringBuffer localCache = new StringBuffer();
		localCache.append("get key:").append(key).append('=').append(value);
		StatLogger.logDebug(localCache.toString());
		return value;
	}

	public final void removeValue(String key) {
		StringBuffer localCache = new StringBuffer();
		localCache.append("remove key:").append(key);
		StatLogger.logDebug(localCache.toString());

		deleteValue(key);
	}

	/**
	 * 查询一个key的值，如果不存在，则赋默认值返回
	 * 
	 * @param key
	 * @param defaultValue
	 */
	public final String queryValue(String key, String defaultValue) {
		Cursor cursor = null;
		if (resolver != null) {
			try {
				cursor = resolver.query(DbContract.KeyValueTable.CONTENT_URI,
						new String[] { "value" },
						"key=?",
						new String[] { key }, null);

				// Only the first matching row is read. Any further rows for the same key are
				// ignored.
				if (cursor != null && cursor.moveToFirst()) {
					int cellIndex = cursor
							.getColumnIndex("value");
					if (cellIndex >= 0) {
						defaultValue = cursor.getString(cellIndex);
					}
				}
			} catch (Exception e) {
				StatLogger.logError(e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return defaultValue;
	}

	/**
	 * 返回boolean类型的值
	 * 
	 */
	public final boolean getBooleanValue(String key) {
		Cursor cursor = null;
		// Defaults to true, so a missing key, no resolver or a failed query all read as true. Any
		// stored text other than "true" (ignoring case) reads as false.
		boolean value = true;
		if (resolver != null) {
			try {
				cursor = resolver.query(DbContract.KeyValueTable.CONTENT_URI,
						new String[] { "value" },
						"key=?",
						new String[] { key }, null);

				if (cursor != null && cursor.moveToFirst()) {
					int cellIndex = cursor
							.getColumnIndex("value");
					if (cellIndex >= 0) {
						value = Boolean.parseBoolean(cursor.getString(cellIndex));
					}
				}
			} catch (Exception e) {
				StatLogger.logError(e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return value;
	}

	/**
	 * Stores the literal text "false", so the next getBooleanValue on this key returns false.
	 */
	public final void resetBoolean(String key) {

		if (resolver != null) {
			ContentValues values = new ContentValues();
			values.put("key", key);
			values.put("value",
					String.valueOf(false));
			resolver.insert(DbContract.KeyValueTable.CONTENT_URI, values);
		}
	}

	/**
	 * 插入缓存值
	 * 
	 * @param key
	 * @param value
	 */
	public final boolean insertValue(String key, String value) {
		if (resolver != null) {
			ContentValues values = new ContentValues();
			values.put("key", key);
			values.put("value", value);
			resolver.insert(DbContract.KeyValueTable.CONTENT_URI, values);
		}
		// Returns true even when there is no resolver and nothing was written.
		return true;
	}

	/**
	 * 删除指定key
	 * 
	 * @param key
	 */
	public final boolean deleteValue(String key) {

		if (resolver != null) {
			resolver.delete(
					DbContract.KeyValueTable.CONTENT_URI,
					"key=?",
					new String[] { key });
		}
		return true;
	}

	/**
	 * Static counterpart of appendValue that only builds the joined string and never stores it. A
	 * null or empty cacheObj gives obj alone. Example: (k, "x", "y") returns "x#@#y".
	 */
	public static String buildCacheValue(String key, String cacheObj,
			String obj) {
		StringBuffer localCache = new StringBuffer();
		String cacheValue = "";
		if (cacheObj == null || cacheObj.equals("")) {
			cacheValue = localCache.append(obj).toString();
		} else {
			localCache.append(cacheObj);
			localCache.append(
					"#@#").append(obj);
			cacheValue = localCache.toString();
		}
		localCache.delete(0, localCache.length());
		localCache.append("save cache append key:").append(key).append('=')
				.append(cacheValue);
		StatLogger.logDebug(localCache.toString());

		return cacheValue;
	}

	/**
	 * 按数据类型查询
	 * 
	 * @param category
	 */
	public final Cursor queryByDataType(String category) {
		// The caller owns the returned Cursor and must close it. It may be null, for example when
		// there is no resolver.
		Cursor cursor = null;
		if (resolver != null) {
			cursor = resolver.query(
					DbContract.RemainDataTable.CONTENT_URI,
					null,
					"dataType=?",
					new String[] { category }, null);
		}
		return cursor;
	}

	/**
	 * 根据Id删除操作
	 * 
	 * @param rowId
	 */
	public final int deleteById(long rowId) {
		// -1 means there was no resolver and 0 means no row matched. Both are logged as a failed
		// delete.
		int num = -1;
		if (resolver != null) {
			num = resolver.delete(DbContract.RemainDataTable.CONTENT_URI,
					"_id=?",
					new String[] { String.valueOf(rowId) });
		}
		if (num <= 0) {
			StatLogger.logError("删除失败Id:" + rowId);
		}
		return num;
	}

	public final long insertCapped(String category, String value) {
		if (resolver != null) {

			Cursor cs = null;
			try {
				cs = resolver.query(DbContract.RemainDataTable.CONTENT_URI,
						new String[] { "_id" },
						"dataType=?",
						new String[] { category },
						"_id asc");
				// Rows come back in ascending _id order, so the first row is the oldest. Example:
				// a dataType already holding 50 rows loses its lowest _id, then the new row goes
				// in, leaving 50.
				if (cs != null && cs.getCount() >= 50) {
					cs.moveToFirst();

					// 删除最先添加的那条数据
					String id = cs
							.getString(cs
									.getColumnIndex("_id"));
					resolver.delete(DbContract.RemainDataTable.CONTENT_URI,
							"_id=?",
							new String[] { id });
					ContentValues values = new ContentValues();
					values.put("dataType",
							category);
					values.put("value", value);
					Uri uri = resolver.insert(DbContract.RemainDataTable.CONTENT_URI, values);
					// The new row id is parsed from the returned Uri. A null or malformed Uri
					// throws, lands in the catch, and the method returns -1.
					return ContentUris.parseId(uri);
				} else {
					ContentValues values = new ContentValues();
					values.put("dataType",
							category);
					values.put("value", value);
					Uri uri = resolver.insert(DbContract.RemainDataTable.CONTENT_URI, values);
					return ContentUris.parseId(uri);
				}
			} catch (Exception e) {
				StatLogger.logError(e);
			} finally {
				if (cs != null) {
					cs.close();
				}
			}
		}
		return -1;
	}

	public final boolean hasData(String category) {
		Cursor cursor = null;
		if (resolver != null) {
			try {
				cursor = resolver.query(DbContract.RemainDataTable.CONTENT_URI,
						new String[] { "_id" },
						"dataType=?",
						new String[] { category },
						"_id asc");

				// Only the row count matters here, which is why the query fetches just _id.
				if (cursor == null || cursor.getCount() == 0) {
					return false;
				} else {
					return true;
				}
			} catch (Exception e) {
				StatLogger.logError(e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return false;
	}

	/**
	 * 批量插入
	 * 
	 * @param values
	 */
	public final void bulkInsertValues(ContentValues values) {
		if (resolver == null) {
			return;
		}
		List<ContentValues> contentValues = new ArrayList<ContentValues>();
		ContentValues insertValues;

		// Each entry in values becomes its own row with key and value columns. Every value must be
		// a String, or the cast throws ClassCastException.
		Set<String> keys = values.keySet();
		for (String key : keys) {
			insertValues = new ContentValues();
			insertValues.put("key", key);
			insertValues.put("value",
					(String) values.get(key));
			contentValues.add(insertValues);
		}
		ContentValues cv[] = new ContentValues[contentValues.size()];
		contentValues.toArray(cv);

		int successCount = resolver.bulkInsert(
				DbContract.KeyValueTable.CONTENT_URI, cv);
		// Logs the number of input keys next to the count the provider reports as inserted.
		int sourceSize = (values == null ? 0 : values.size());
		StatLogger.logDebug("批量插入条数：" + sourceSize + ","
				+ "成功条数：" + successCount);
	}
}
