package com.norlelin.services.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class to parse JSON results returned by the server
 */
public class NetworkResultParser {

    /**
     * parse a JSONResult for its data
     * @return data on success, message on response code 3, else null
     */
    public static String parseJSONArray(String result) {


        // Malformed JSON, a missing response_code, or a missing data or message field all return
        // null. For example {"response_code":3,"message":"x"} returns "x".
        try {
            // parse the result
            JSONObject json = new JSONObject(result);

            // get response code
            int responseCode = json.getInt("response_code");

            if (responseCode == 0) {
                return json.getString("data");

            } else if (responseCode == 3) {
                return json.getString("message");
            } else {
                return null;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * parse a JSONResult for the actual data
     * @return data on success, message on response code 3, else null
     */
    public static String parseJSONData(String result){


        // Follows the same response-code rules as parseJSONArray. Any JSON error, including a
        // missing data or message field, returns null.
        try {
            // parse the result
            JSONObject json = new JSONObject(result);

            // get response code
            int responseCode = json.getInt("response_code");

            if (responseCode == 0) {
                return json.getString("data");

            } else if (responseCode == 3) {

                return json.getString("message");

            } else {
               // other error
                return null;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }
}
