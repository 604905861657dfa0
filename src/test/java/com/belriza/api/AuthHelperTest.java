/*
 * Checks that AuthHelper.getSignedQuery sorts parameters by key, writes a list as key[] entries in
 * sorted value order and a map as key[sub], drops a File value, adds the token, and appends a
 * SHA-1 signature.
 */
package com.belriza.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class AuthHelperTest {
    @Test
    public void theQueryIsSortedFlattenedAndSignedWithTheSecret() throws Exception {
        ApiClient keystore = new ApiClient("127.0.0.1", false);
        keystore.setToken("T");
        keystore.setSecretKey("S");
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("b", 2);
        params.put("a", Arrays.asList("y", "x"));
        params.put("m", Collections.singletonMap("k", "v w"));
        params.put("upload", new File("ignored"));

        String query = AuthHelper.getSignedQuery(keystore, "/route", params);

        // The signed text is the secret and route followed by each key and value joined with no
        // separators, in sorted order. Here the list ["y", "x"] comes out as x then y.
        String signed = "S/route" + "a[]x" + "a[]y" + "b2" + "m[k]v w" + "tokenT";
        // In the query itself, the brackets are percent-encoded and the space in "v w" becomes a
        // plus.
        assertEquals("a%5B%5D=x&a%5B%5D=y&b=2&m%5Bk%5D=v+w&token=T&sig=" + AuthHelper.getSHA1Digest(signed), query);
        // Pins getSHA1Digest to the standard SHA-1 test vector for "abc", in lowercase hex.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", AuthHelper.getSHA1Digest("abc"));
    }
}
