package org.json;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's org.json variant: a JSON array over a live list.
 */
public class JSONArray {
	private List<Object> list;

	public JSONArray() {
		this(new ArrayList<Object>());
	}

	public JSONArray(List<Object> list) {
		this.list = list;
	}

	public List<Object> getList() {
		return list;
	}

	public String toString() {
		return JSONObject.write(list, null);
	}
}
