/*
 * Reads a string from a JSON object without throwing: a missing key, a null object or any other
 * exception yields defaultVal.
 */
package com.tellenix.eldorado.util;

import org.json.JSONObject;

public class JSONUtil
{
    public static String getString(JSONObject jsonObj, String key, String defaultVal)
    {
        String retStr = defaultVal;
        try
        {
            retStr = jsonObj.getString(key);
        }
        catch (Exception e) {}

        return retStr;
    }
}
