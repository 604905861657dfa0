package com.belriza.api;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class AuthHelper {
	/** Builds a URL signed with the given ApiKeystore.
	 * 
	 * @param keystore The ApiKeystore to use for signing
	 * @param baseURL The base URL
	 * @param route The path of the route, appended to the base url.
	 * @return the Signed Url
	 * 
	 */
	public static String getSignedUrl(ApiKeystore keystore, String baseURL, String route) throws UnsupportedEncodingException {
		return getSignedUrl(keystore, baseURL, route, null);
	}

	/** Builds a URL signed with the given ApiKeystore.
	 * 
	 * @param keystore The ApiKeystore to use for signing
	 * @param baseURL The base URL
	 * @param route The path of the route, appended to the base url.
	 * @param params The parameters that were sent to the route
	 * @return The signed URl
	 * 
	 */
	public static String getSignedUrl(ApiKeystore keystore, String baseURL, String route, Map<String, Object> params) throws UnsupportedEncodingException {
		return baseURL + route + "?" + getSignedQuery(keystore, route, params);
	}
			
	/** Builds the signed url query component using the given ApiKeystore.
	 * 
	 * @param keystore The ApiKeystore to use for signing
	 * @param route The route to use for signing (is appended to the sig string)
	 * @param params The parameters that were sent to the route
	 * @return The Query String
	 * 
	 */
	public static String getSignedQuery(ApiKeystore keystore, String route, Map<String, Object> params)
			throws UnsupportedEncodingException {
		// Query and signature are both built from this one sorted list, so the pairs the server
		// receives are exactly the ones that were signed.
		List<String[]> allParams = new ArrayList<String[]>();
		StringBuffer queryString = new StringBuffer();
		
		if(params != null) {
			for (String key : params.keySet()) {
				Object obj = params.get(key);

				// Collapse into String/String pairs, dealing with arrays and dictionaries accordingly
				if (obj instanceof File) {
					// Files are skipped
					continue;
				} else if (obj instanceof List) {
					// Each list element becomes its own "key[]" pair. Every element must be
					// non-null, because toString is called on it.
					List<Object> list = (List<Object>) obj;
					for (Object keyObject : list) {
						// Example: tags=[b, a] yields "tags[]"="b" and "tags[]"="a"; the sort
						// later puts "a" first.
						String[] newParams = { key + "[]", keyObject.toString() };
						allParams.add(newParams);
					}
				} else if (obj instanceof Map) {
					Map<String, Object> map = (Map<String,Object>)obj;
					for (String keyObject : map.keySet()) {
						 // A nested map becomes "key[subkey]" pairs, one level deep; each nested
						 // value must be non-null.
						 String[] newParams = { String.format("%s[%s]", key, keyObject), map.get(keyObject).toString() };
						 allParams.add(newParams);
					}
				} else {
					// Null top-level values are dropped, so they are neither sent nor signed.
					if(obj != null) {
						String[] newParam = { key, obj.toString() };
						allParams.add(newParam);
					}
				}
			}
		}
		
		{
			// The token is always added, so the query has at least one pair before "&sig=" and
			// never starts with "&".
			String[] newToken = { "token", keystore.getToken() };
			allParams.add(newToken);
		}
		
		// Sort according to our rules
		Comparator<String[]> comparator = new Comparator<String[]>() {
			@Override
			public int compare(String[] array1, String[] array2) {
				if (array1[0].equals(array2[0])) { // If the keys are the same, compare the value
					return array1[1].compareTo(array2[1]);
				} else {
					return array1[0].compareTo(array2[0]); // Otherwise, compare the key
				}
			}
		};
		Collections.sort(allParams, comparator);
		
		// Build sigString, and add each key/value to query string
		boolean hasEntries = false;
		StringBuffer sigString = new StringBuffer();
		// Signature input is secret, then route, then each raw key and value with no separators or
		// encoding. Example: secret "s", route "/r", pairs a=1 and token=t give "s/ra1tokent".
		sigString.append(keystore.getSecretKey());
		sigString.append(route);
		for (String[] keyValuePair : allParams) {
			sigString.append(keyValuePair[0]);
			sigString.append(keyValuePair[1]);
			
			// Append key/value pair to query string
			if (hasEntries) { queryString.append("&"); }
			// Only the query string is URL-encoded; URLEncoder turns a space into "+".
			queryString.append(URLEncoder.encode(keyValuePair[0],"UTF-8"));
			queryString.append("=");
			queryString.append(URLEncoder.encode(keyValuePair[1],"UTF-8"));
			hasEntries = true;
		}
		
		// SHA1 the digest and add it to the query string
		queryString.append("&sig=");
		queryString.append(getSHA1Digest(sigString.toString()));
		return queryString.toString();
	}



	/**
	 * Generates a SHA-1 hash for the string provided.
	 * @param string String to hash, encoded as UTF-8.
	 * @return The hex string SHA-1 representation of the original string.
	 */
	public static String getSHA1Digest(String string) {
		String result = null;

		try {
			// UTF-8 is a charset every Java platform must support, so the catch is not expected to
			// run; if it did, null would be returned.
			result = AuthHelper.getSHA1Digest(string.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e) {
		}

		return result;
	}



	/**
	 * Generates a SHA-1 hash for the bytes passed in.
	 * @param bytes Bytes to hash.
	 * @return The hex string SHA-1 representation of the original bytes.
	 */
	public static String getSHA1Digest(byte[] bytes) {
		String result = null;

		try {
			// SHA-1 is an algorithm every Java platform must provide; null is returned only if the
			// lookup fails.
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			result = byteArrayToHexString(md.digest(bytes));
		}
		catch (NoSuchAlgorithmException e) {
		}

		return result;
	}



	public static String byteArrayToHexString(byte[] b) {
		String result = "";
		for (int i = 0; i < b.length; i++) {
			// Adding 0x100 forces three hex digits and substring(1) keeps the low two, preserving
			// a leading zero. Example: 0x0a gives 266, "10a", then "0a"; -1 gives 255+256=511,
			// "1ff", then "ff". SHA-1 yields 40 characters.
			result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
		}
		return result;
	}

}
