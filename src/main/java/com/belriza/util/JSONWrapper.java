/*
 * Wraps an org.json JSONObject so that reads never throw: each getter catches JSONException and
 * returns null, or a caller-supplied default in the primitive overloads. The constructor swaps a
 * null object for an empty one, so every method can use mObject without a null check. Boxed
 * getters test has() first, and the primitive overloads fall back on them. Nested objects come
 * back wrapped again, while arrays are returned as raw JSONArray.
 */
package com.belriza.util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wrapper around the JSONObject that's easier to work with on Android.
 */
public class JSONWrapper {
  /**
   * Never null after construction; all getters read from it.
   */
  private JSONObject mObject;

  public JSONWrapper(JSONObject object) {
    mObject = object;
    if (object == null) {
      mObject = new JSONObject();
    }
  }

  /**
   * Has no has() check, so a missing key reaches null only through the caught exception.
   */
  public String getString(String field) {
    String s = null;
    try {
      s = mObject.getString(field);
    } catch (JSONException e) {
    }
    return s;
  }

  /**
   * Returns null both when the key is absent and when its value cannot be read as a boolean.
   */
  public Boolean getBoolean(String field) {
    Boolean b = null;

    if (mObject.has(field)) {
      try {
        b = mObject.getBoolean(field);
      } catch (JSONException e) {
      }
    }

    return b;
  }

  /**
   * Delegates to the boxed overload, so a missing key and an unreadable value both yield
   * defaultValue.
   */
  public boolean getBoolean(String field, boolean defaultValue) {
    Boolean val = getBoolean(field);
    return val != null ? val.booleanValue() : defaultValue;
  }

  public Long getLong(String field) {
    Long l = null;

    if (mObject.has(field)) {
      try {
        l = mObject.getLong(field);
      } catch (JSONException e) {
      }
    }

    return l;
  }

  public long getLong(String field, long defaultValue) {
    Long val = getLong(field);
    return val != null ? val.longValue() : defaultValue;
  }

  public Integer getInt(String field) {
    Integer i = null;

    if (mObject.has(field)) {
      try {
        i = mObject.getInt(field);
      } catch (JSONException e) {
      }
    }

    return i;
  }

  public int getInt(String field, int defaultValue) {
    Integer val = getInt(field);
    return val != null ? val.intValue() : defaultValue;
  }

  /**
   * The parameter doubles as the result and is overwritten only when the read succeeds, e.g. a
   * missing key returns defaultVal unchanged.
   */
  public double getDouble(String field, double defaultVal) {
    if (mObject.has(field)) {
      try {
        defaultVal = mObject.getDouble(field);
      } catch (JSONException e) {
      }
    }

    return defaultVal;
  }

  /**
   * Returns null when the field is missing or is not an object; otherwise the child is wrapped so
   * callers keep the same non-throwing access.
   */
  public JSONWrapper getObject(String field) {
    JSONWrapper wrapper = null;

    try {
      JSONObject obj = mObject.getJSONObject(field);
      if (obj == null) return wrapper;

      wrapper = new JSONWrapper(obj);
    } catch (JSONException e) {
    }

    return wrapper;
  }

  public JSONArray getJSONArray(String field) {
    JSONArray array = null;

    try {
      array = mObject.getJSONArray(field);
    } catch (JSONException e) {
    }

    return array;
  }

  @Override
  public String toString() {
    return mObject.toString();
  }

  /**
   * Iterates the underlying object's keys directly, so callers can pass each key back to the
   * getters above.
   */
  public Iterator<String> keys() {
    return mObject.keys();
  }
}
