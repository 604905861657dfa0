package com.torsanex;

import java.util.ArrayList;
import java.util.Map;

class Converter {
	/**
	 * Turns a map into the key-value list the messages carry; null gives null.
	 */
	static ArrayList<TorsaNexChannelGenerated.KeyValuePair> convert(Map<String, String> map) {
		if (map == null)
			return null;
		ArrayList<TorsaNexChannelGenerated.KeyValuePair> result = new ArrayList<TorsaNexChannelGenerated.KeyValuePair>();
		// Order follows the map's iteration; an empty map gives an empty list, not null.
		for (Map.Entry<String, String> entry : map.entrySet()) {
			TorsaNexChannelGenerated.KeyValuePair kv = new TorsaNexChannelGenerated.KeyValuePair();
			kv.Key = entry.getKey();
			kv.Value = entry.getValue();
			result.add(kv);
		}
		return result;
	}
}
