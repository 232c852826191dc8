/*
 * Holds JSON values in a map, either one that json-simple parses from text or one that is passed
 * in, throws a JSONException when get or getLong is asked for a missing key, and writes the map
 * back as JSON text by walking nested maps, collections and arrays; it skips servlet request and
 * response values and writes dates as epoch milliseconds unless a date format is set.
 */
package org.json;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

/**
 * Stand-in for the platform's org.json variant: a JSON object over a live map, parsed by
 * json-simple. getMap gives that map; setDateFormat sets how dates are written by toString.
 */
public class JSONObject {
	private Map<String, Object> map;
	private String dateFormat;

	public JSONObject() {
		this.map = new LinkedHashMap<String, Object>();
	}

	@SuppressWarnings("unchecked")
	public JSONObject(String text) throws JSONException {
		try {
			Object obj = new JSONParser().parse(text);
			if (!(obj instanceof Map)) {
				throw new JSONException("不是JSON对象：" + text);
			}
			this.map = (Map<String, Object>) obj;
		} catch (JSONException e) {
			throw e;
		} catch (Exception e) {
			throw new JSONException("无效的JSON：" + text);
		}
	}

	@SuppressWarnings("unchecked")
	public JSONObject(Map<?, ?> map) {
		this.map = map == null ? new LinkedHashMap<String, Object>() : (Map<String, Object>) map;
	}

	public Map<String, Object> getMap() {
		return map;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public Object get(String key) throws JSONException {
		Object value = map.get(key);
		if (value == null) {
			throw new JSONException("JSONObject[" + key + "] not found.");
		}
		return value;
	}

	public long getLong(String key) throws JSONException {
		Object value = get(key);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		try {
			return (long) Double.parseDouble(value.toString());
		} catch (NumberFormatException e) {
			throw new JSONException("JSONObject[" + key + "] is not a number.");
		}
	}

	public String optString(String key) {
		Object value = map.get(key);
		if (value == null) {
			return "";
		}
		if (value instanceof String) {
			return (String) value;
		}
		return write(value, dateFormat);
	}

	public boolean isNull(String key) {
		return map.get(key) == null;
	}

	public boolean has(String key) {
		return map.containsKey(key);
	}

	public JSONObject put(String key, Object value) throws JSONException {
		map.put(key, value);
		return this;
	}

	public String toString() {
		return write(map, dateFormat);
	}

	private static String write(Object value, String dateFormat) {
		StringBuilder sb = new StringBuilder();
		write(sb, value, dateFormat);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object value, String dateFormat) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof JSONObject) {
			write(sb, ((JSONObject) value).map, dateFormat);
		} else if (value instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				Object v = e.getValue();
				// live page objects such as the request are not written
				if (v instanceof javax.servlet.ServletRequest || v instanceof javax.servlet.ServletResponse) {
					continue;
				}
				if (!first) {
					sb.append(',');
				}
				first = false;
				sb.append('"').append(JSONValue.escape(String.valueOf(e.getKey()))).append("\":");
				write(sb, v, dateFormat);
			}
			sb.append('}');
		} else if (value instanceof Collection || value.getClass().isArray()) {
			Iterator<?> it = value instanceof Collection ? ((Collection<?>) value).iterator() : null;
			int size = it == null ? Array.getLength(value) : -1;
			sb.append('[');
			for (int i = 0; it == null ? i < size : it.hasNext(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				write(sb, it == null ? Array.get(value, i) : it.next(), dateFormat);
			}
			sb.append(']');
		} else if (value instanceof Date) {
			if (dateFormat == null) {
				sb.append(((Date) value).getTime());
			} else {
				sb.append('"').append(new SimpleDateFormat(dateFormat).format((Date) value)).append('"');
			}
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value);
		} else {
			sb.append('"').append(JSONValue.escape(value.toString())).append('"');
		}
	}
}
