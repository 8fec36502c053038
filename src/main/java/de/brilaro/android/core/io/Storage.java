/*
 * Static helpers that persist typed values under string keys in one private SharedPreferences
 * file, and each setter commits synchronously. Types without a native preference slot are encoded:
 * doubles as strings, dates as epoch milliseconds, classes as their names, and DTOs as their id
 * text, with a list of them joined by ';'. The DTO readers resolve ids back through DS against a
 * supplied DataSource and return null on any failure.
 */
package de.brilaro.android.core.io;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

public class Storage {
	/**
	 * Default for string and double reads; getDoubleValue parses it to 0.0 when the key is
	 * missing.
	 */
	private static final String DEFAULT_VALUE_STRING = String.valueOf(0);
	/**
	 * Shared by the int, long, float and date reads, and widened to each return type.
	 */
	private static final int DEFAULT_VALUE = 0;
	private static final boolean DEFAULT_VALUE_BOOLEAN = false;
	private static final String PREFS_NAME = "wdyStorage";
	
	private static SharedPreferences getSP(Context c) {
		return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	private static SharedPreferences.Editor getEditor(Context c) {
		return getSP(c).edit();
	}
	
	public static void setStringValue(Context c, String value, String key) {
		SharedPreferences.Editor editor = getEditor(c);
		editor.putString(key, value);
		editor.commit();
	}
	
	public static void remove(Context c, String key) {
		SharedPreferences.Editor editor = getEditor(c);
		editor.remove(key);
		editor.commit();
	}
	
	public static String getStringValue(Context c, String key) {
		return getSP(c).getString(key, DEFAULT_VALUE_STRING);
	}

	public static String getStringValue(Context c, String key, String defaultValue) {
		return getSP(c).getString(key, defaultValue);
	}
	
	/**
	 * Stores the binary name, which Class.forName can resolve, including for nested classes,
	 * whose binary name uses '$'.
	 */
	public static void setClassValue(Context c, Class clz, String key) {
		setStringValue(c, clz.getName(), key);
	}
	
	public static Class getClassValue(Context c, String key) {
		return getClassValue(c, key, null);
	}
	
	public static Class getClassValue(Context c, String key, Class defaultValue) {
		String val = getStringValue(c, key, null);
		if(val == null)
			return defaultValue;
		
		try {
			// A stored name that no longer resolves returns null, not defaultValue.
			return Class.forName(val);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static void setFloatValue(Context c, float value, String key) {
		SharedPreferences.Editor editor = getEditor(c);
		editor.putFloat(key, value);
		editor.commit();
	}
	
	public static float getFloatValue(Context c, String key) {
		return getSP(c).getFloat(key, DEFAULT_VALUE);
	}
	
	public static float getFloatValue(Context c, String key, float defaultValue) {
		return getSP(c).getFloat(key, defaultValue);
	}
	
	public static void setBooleanValue(Context c, boolean value, String key) {
		SharedPreferences.Editor editor = getEditor(c);
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	public static boolean getBooleanValue(Context c, String key) {
		return getSP(c).getBoolean(key, DEFAULT_VALUE_BOOLEAN);
	}

	public static boolean getBooleanValue(Context c, String key, boolean defaultValue) {
		return getSP(c).getBoolean(key, defaultValue);
	}
	
	public static void setIntValue(Context c, int value, String key) {
		SharedPreferences.Editor editor = getEditor(c);
		editor.putInt(key, value);
		editor.commit();
	}
	
	public static int getIntValue(Context c, String key) {
		return getSP(c).getInt(key, DEFAULT_VALUE);
	}
	
	public static int getIntValue(Context c, String key, int defaultValue) {
		return getSP(c).getInt(key, defaultValue);
	}
	
	/**
	 * Stored as text because SharedPreferences has no double type. getDoubleValue must parse it
	 * back, so writing the same key with another setter makes that read throw.
	 */
	public static void setDoubleValue(Context c, double value, String key) {
		SharedPreferences.Editor editor = getEditor(c);
		editor.putString(key, String.valueOf(value));
		editor.commit();
	}
	
	public static double getDoubleValue(Context c, String key) {
		return Double.valueOf(getSP(c).getString(key, DEFAULT_VALUE_STRING));
	}
	
	public static void setLongValue(Context c, long value, String key) {
		SharedPreferences.Editor editor = getEditor(c);
		editor.putLong(key, value);
		editor.commit();
	}
	
	public static long getLongValue(Context c, String key) {
		return getSP(c).getLong(key, DEFAULT_VALUE);
	}
	
	public static void setDateValue(Context c, Date value, String key) {
		SharedPreferences.Editor editor = getEditor(c);
		// A null date is stored as 0, which getDateValue reads back as null; a real date at the
		// epoch instant is therefore also read as null.
		if(value == null)
			value = new Date(DEFAULT_VALUE);
		editor.putLong(key, value.getTime());
		editor.commit();
	}
	
	public static Date getDateValue(Context c, String key) {
		long stored = getSP(c).getLong(key, DEFAULT_VALUE);
		return stored == DEFAULT_VALUE ? null : new Date(stored);
	}
	
	@SuppressWarnings("unchecked")
	public static List<DTO> getDTOArrayList(Context c, String key, DataSource dataSource) {
		try {
			ArrayList<DTO> ret = new ArrayList<DTO>();	
			String sensorsStr = getStringValue(c, key, null);
			if(sensorsStr != null) {
				// Each ';'-separated token is parsed as an id and loaded; a single token that
				// fails to parse or resolve discards the whole list.
				for(String lnId : sensorsStr.split(";")) {
					ret.add( DS.get(dataSource , Id.parse(lnId).get()).get());
				}
				
				return ret;
			}
		}catch (Exception e) {
			// any failure yields null
		}
		return null;
		
	}
	
	/**
	 * Writes ids in list order. Two DTOs whose ids print as A and B give "A;B" after the trailing
	 * separator is cut, and an empty list stores the empty string.
	 */
	public static void setDTOArrayList(Context c, String key, List<DTO> dtos) {
		String sensorsStr = "";
		for(DTO lnDTO : dtos) {
			sensorsStr += lnDTO.get(DTId.class).get().toString()  + ";";
		}
		if(sensorsStr.length() > 0)
			sensorsStr = sensorsStr.substring(0, sensorsStr.length()-1); //cut last ';'
		
		setStringValue(c, sensorsStr, key);
	}
	
	@SuppressWarnings("unchecked")
	public static DTO getDTO(Context c, String key, DataSource dataSource) {
		try {
			// Reads the single id written by setVDO; a missing key passes null to Id.parse.
			return DS.get(dataSource, Id.parse(getStringValue(c, key, null)).get()).get();
		}
		catch (Exception e) {
			// any failure yields null
		}
		return null;		
	}
	
	/**
	 * Counterpart of getDTO, storing the DTO's id text under key.
	 */
	public static void setVDO(Context c, String key, DTO dto) {
		setStringValue(c, dto.get(DTId.class).get().toString(), key);
	}
	
	
}
