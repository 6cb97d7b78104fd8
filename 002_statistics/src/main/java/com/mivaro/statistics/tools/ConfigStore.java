/*
 * Keeps string values by key in the app-private Properties file saved.cfg, with calls to set,
 * append to, read and remove one key. Each call loads the whole file into a fresh Properties set
 * and changes one entry in memory; each write then stores the full set back over the file.
 * Failures are absorbed: reads fall back to an empty string and writes give up quietly.
 */
package com.mivaro.statistics.tools;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * 本地配置文件saved.cfg的读写. <br>
 */
public final class ConfigStore {

	/**
	 * All values live in the app-private Properties file saved.cfg. Each write reads the whole
	 * file, changes one key and rewrites it. Readers and writers lock this instance, so no read
	 * sees a half-written file.
	 */
	private Context context;

	/**
	 * create ConfigStore.<br>
	 * @param context
	 */
	public ConfigStore(Context context) {
		this.context = context;
	}

	/**
	 * 追加保存数据，已有的值与新值以"#@#"连接.<br>
	 * 
	 * @param key
	 * @param value
	 */
	public synchronized void appendValue(String key, String value) {
		Properties props = new Properties();
		FileInputStream in = null;
		try {
			in = context.openFileInput("saved.cfg");
			props.load(in);
			// An existing value gets the new one joined with "#@#", so appending "b" to "a" stores
			// "a#@#b".
			if (props.get(key) != null) {
				String tmp = props.get(key).toString();
				props.put(key, tmp + "#@#" + value);
			} else {
				props.put(key, value);
			}
		} catch (FileNotFoundException e) {
			// No file yet means a first write; the store step below creates it.
			props.put(key, value);
		} catch (Exception e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE truncates the file, so the set written here must hold every key loaded
			// above.
			fos = context.openFileOutput("saved.cfg", Context.MODE_PRIVATE);
			props.store(fos, "");
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 保存数据.<br>
	 * 
	 * @param key
	 * @param value
	 */
	public synchronized void putValue(String key, String value) {
		Properties props = new Properties();
		FileInputStream in = null;
		try {
			in = context.openFileInput("saved.cfg");
			props.load(in);
			// Any earlier value for the key is replaced.
			props.put(key, value);
		} catch (FileNotFoundException e) {
			props.put(key, value);
		} catch (Exception e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		FileOutputStream fos = null;
		try {
			fos = context.openFileOutput("saved.cfg", Context.MODE_PRIVATE);
			props.store(fos, "");
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 获取保存的数据，读取失败时返回空字符串.<br>
	 * 
	 * @param key
	 * @return
	 */
	public synchronized String getValue(String key) {
		Properties props = new Properties();
		FileInputStream in = null;
		String value = "";
		try {
			in = context.openFileInput("saved.cfg");
			props.load(in);
			// A missing key makes get return null, and the toString failure is caught below,
			// leaving the empty default.
			value = props.get(key).toString();
		} catch (FileNotFoundException e) {
			Log.e("GeneralInformationGet", "文件不存在");
		} catch (Exception e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return value;
	}

	/**
	 * 删除保存的数据.<br>
	 * 
	 * @param key
	 */
	public synchronized void deleteValue(String key) {
		Logger.logError("deletesaveddata------:" + key);
		Properties props = new Properties();
		FileInputStream fi = null;
		FileOutputStream fos = null;
		try {
			// If the file is absent, nothing is written and the exception is only logged.
			fi = context.openFileInput("saved.cfg");
			props.load(fi);
			props.remove(key);
			// The output is opened only after a successful load, because opening it truncates the
			// file.
			fos = context.openFileOutput("saved.cfg", Context.MODE_PRIVATE);
			props.store(fos, "");
		} catch (FileNotFoundException e) {
			Logger.logError(e.toString());
		} catch (Exception e) {
			Logger.logError(e.toString());
		} finally {
			if (fi != null) {
				try {
					fi.close();
				} catch (IOException e) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
