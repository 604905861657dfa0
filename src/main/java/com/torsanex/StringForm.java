/*
 * Converts string maps and arrays to and from a text form: a one-character marker, then each item
 * as ':', its length, ':' and its text, so items may hold colons.
 */
package com.torsanex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class StringForm {
	
	private static String MarkerStringDictionary = "A";
	
	public static Map<String, String> decodeStringDictionary (String input) {
		Map<String, String> result;

		try {
			result = new HashMap<String, String>();
			// Start at 2 to skip the marker and first colon; for "A:2:ab:1:x" the first item is
			// "ab", then at jumps to 7, past the separator colon, and "x" follows.
			int at = 2;

			String key = null;
			
			while (at < input.length()) {
				int colonIndex = input.indexOf(":", at);
				String lengthStr = input.substring(at, colonIndex);
				int keyLength = Integer.parseInt(lengthStr);
				
				String keyVal = input.substring(colonIndex + 1, colonIndex + 1 + keyLength);

				at = colonIndex + 1 + keyLength + 1;

				if (key == null) {
					key = keyVal;
				}
				else {
					// Items alternate key then value; a trailing key with no value is dropped.
					result.put(key, keyVal);
					key = null;
				}
			}
		}
		catch (Exception e) {
			// Any malformed input yields a map whose only entry is "error".
			result = new HashMap<String, String>();
			result.put("error", e.toString());
		}
		
		return result;
	}
	
	public static String encodeStringDictionary (Map<String, String> input) {
		StringBuilder sb = new StringBuilder(MarkerStringDictionary);
		
		if (input != null) {
			for (Map.Entry<String, String> kv : input.entrySet()) {
				sb.append(":").append(kv.getKey().length()).append(":").append(kv.getKey());
				sb.append(":").append(kv.getValue().length()).append(":").append(kv.getValue());
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Same format as the dictionary, but parse errors are thrown to the caller.
	 */
	public static String[] decodeStringArray(String input) {
		ArrayList<String> result = new ArrayList<String>();

		int at = 2;
		while (at < input.length())
		{
			int colonIndex = input.indexOf(":", at);
			String lengthStr = input.substring(at, colonIndex);
			int keyLength = Integer.parseInt(lengthStr);
			String keyVal = input.substring(colonIndex + 1, colonIndex + 1 + keyLength);

			at = colonIndex + 1 + keyLength + 1;
			result.add(keyVal);
		}
		
		return result.toArray(new String[result.size()]);
	}

	public static boolean isNullOrEmpty(String string) {
		if (string == null || string.equals(""))
			return true;
		else
			return false;
	}
	
}
