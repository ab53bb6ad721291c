/*
 * Reads numbers from the stats JSON by walking data, then balance, then confirmed_value, or data,
 * then the upper-cased currency, then value. Each step returns 0 when its key is absent or null or
 * the object is empty, so missing data shows as 0. Malformed JSON or a non-object value throws
 * JSONException to the caller.
 */
package com.tornenor.umiwallet;

import org.json.JSONException;
import org.json.JSONObject;

class ParseJson {
    static double getCount(String json) throws JSONException {
        JSONObject mainObject = new JSONObject(json);
        if(mainObject.isNull("data") || mainObject.length() == 0){
            return 0;
        }

        mainObject = mainObject.getJSONObject("data");
        if(mainObject.isNull("balance") || mainObject.length() == 0){
            return 0;
        }

        mainObject = mainObject.getJSONObject("balance");
        if(mainObject.isNull("confirmed_value") || mainObject.length() == 0){
            return 0;
        }

        // The raw value is scaled down by 100, so 12345 becomes 123.45.
        return mainObject.getDouble("confirmed_value") / 100;
    }

    static double getCourse(String json, String currency) throws JSONException {
        JSONObject mainObject = new JSONObject(json);
        if(mainObject.isNull("data") || mainObject.length() == 0){
            return 0;
        }

        mainObject = mainObject.getJSONObject("data");
        // The currency is upper-cased, so "usd" looks up the "USD" object.
        if(mainObject.isNull(currency.toUpperCase()) || mainObject.length() == 0){
            return 0;
        }

        mainObject = mainObject.getJSONObject(currency.toUpperCase());
        if(mainObject.isNull("value") || mainObject.length() == 0){
            return 0;
        }

        return mainObject.getDouble("value");

    }
}
