package com.norlelin.services.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.util.Log;

import com.norlelin.listener.NetworkResponseListener;
import com.norlelin.utils.SharedPreferenceUtils;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The network call helper class
 * <br\> contain methods for performing GET & POST request
 */
public class NetworkCall {

    /**
     * Do a GET request
     * @param context Application context
     * @param urlString url to fetch from. Must give string
     * @param queryMap A HashMap containing query parameters to the Request
     * @param listener Custom network response listener {@link NetworkResponseListener}
     */
    public static void doGetRequest(@NonNull final Context context , @NonNull String urlString, Map<String, String> queryMap, final boolean useSession, @NonNull final NetworkResponseListener listener){
        // Checked before anything is built, so an offline caller gets exactly one onFailure and no
        // request is made.
        if (!isNetworkAvailable(context)) {
            listener.onFailure("Internet not available");
            return;
        }

        // generate request
        final Request request = generateGETRequest(context , urlString, queryMap, useSession);

        // create a client
        OkHttpClient client = new OkHttpClient();

        // make request async using client
        client.newCall(request).enqueue(new Callback() {

            // OkHttp calls these methods on its own worker thread, not the main thread, so
            // listeners must switch threads before touching views.
            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
                listener.onFailure("Unable to connect to server. Please try again later");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                handleResponse(context, response, useSession, listener);
            }

        });

    }

    /**
     * Sends a document-list request to urlString. The saved session id travels as a sessionid cookie
     * here, not as the sessionid header that generateHeader adds.
     */
    public static void doGetRequestWithCookies(@NonNull final Context context , @NonNull String urlString, Map<String, String> queryMap, final boolean tokenreq, @NonNull final NetworkResponseListener listener){
        if (!isNetworkAvailable(context)) {
            listener.onFailure("Internet not available");
            return;
        }

        OkHttpClient client = new OkHttpClient();

        String sessionID = new SharedPreferenceUtils().getSessionID(context);
        // The caller's URL and query parameters are used, as in generateGETRequest.
        HttpUrl.Builder httpBuilder = HttpUrl.parse(urlString).newBuilder();
        if (queryMap != null) {
            for (String key: queryMap.keySet()) {
                httpBuilder.addQueryParameter(key, queryMap.get(key));
            }
        }
        Request request = new Request.Builder()
                .url(httpBuilder.build().toString())
                .get()
                .addHeader("accept", "application/json")
                .addHeader("Cookie", "sessionid="+sessionID)
                .addHeader("cache-control", "no-cache")
                .addHeader("postman-token", "f92a170b-09cf-f828-11a5-bc9e3f855c59")
                .build();

        // make request async using client
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
                listener.onFailure("Unable to connect to server. Please try again later");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    // A response body can be read only once, so it is kept in a local variable for
                    // both logging and the listener.
                    final String resultResponse = response.body().string();
                    if (tokenreq) {
                        SharedPreferenceUtils sharedPreferenceUtils = new SharedPreferenceUtils();
                        // only log whether a session id exists, never its value
                        Log.d("SessionID" , sharedPreferenceUtils.getSessionID(context) != null ? "present" : "missing");
                    }

                    Log.d("Response" , response.toString());
                    Log.d("Response Body" , resultResponse);

                    listener.onResponse(resultResponse);
                } else {
                    // A status of 500 or above is read from the network response, which is the
                    // reply received from the server.
                    response.body().close();
                    if (response.networkResponse().code() >= 500) {
                        listener.onFailure("Unable to connect to the server please try again.");
                    } else {
                        // A 401 counts as an auth failure whether it shows on the final response
                        // or on the network response.
                        if (response.code() == 401 || response.networkResponse().code() == 401) {
                            Log.e("Response", "onAuthFailure");
                            listener.onAuthFailure();
                        } else {
                            listener.onFailure("Unable to connect to the server please try again.");
                        }
                    }
                }
            }

        });

    }

    /**
     * allows uploading multiple files in a single param
     * @param fieldName fieldName of the files
     * @param fileNames array of filenames with extensions
     * @param files array of files to upload
     * @param fields other fields being uploaded
     * @param listener custom network response listener
     */
    public static void doMultipartArrayRequest(@NonNull final Context context, @NonNull String urlString,
                                               final String fieldName,
                                               final ArrayList<String> fileNames,
                                               final ArrayList<File> files,
                                               Map<String, String> fields,
                                               final boolean useSession,
                                               final NetworkResponseListener listener) {
        // An offline device gets one onFailure and nothing is uploaded.
        if (!isNetworkAvailable(context)) {
            listener.onFailure("Internet not available");
            return;
        }

        // generate a multipart request
        final Request request = generateMultipartArrayRequest(context, urlString,fieldName,fileNames,files,fields,useSession);
        if (request == null) {
            listener.onFailure("Unable to read the file. Please try again");
            return;
        }

        // create a client
        OkHttpClient client = new OkHttpClient();

        // enqueue request
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
                listener.onFailure("Unable to connect to server. Please try again later");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                handleResponse(context, response, useSession, listener);
            }
        });
    }

    /**
     * helper method to upload a single file with request
     * @param fieldName fieldName of the file
     * @param fileName filename with extension
     * @param file file to upload
     * @param fields other fields being uploaded
     * @param listener custom network response listener
     */
    public static void doMultipartRequest (@NonNull final Context context, @NonNull String urlString,
                                           final String fieldName,
                                           final String fileName,
                                           final File file,
                                           Map<String, String> fields,
                                           final boolean useSession,
                                           final NetworkResponseListener listener) {
        // An offline device gets one onFailure and nothing is uploaded.
        if (!isNetworkAvailable(context)) {
            listener.onFailure("Internet not available");
            return;
        }

        // generate a multipart request
        final Request request = generateMultipartRequest(context, urlString ,fieldName,fileName,file,fields,useSession);
        if (request == null) {
            listener.onFailure("Unable to read the file. Please try again");
            return;
        }

        // create a client
        OkHttpClient client = new OkHttpClient();

        // enqueue request
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
                listener.onFailure("Unable to connect to server. Please try again later");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                handleResponse(context,response,useSession,listener);
            }
        });

    }

    /**
     * Uploads one file with the session id sent as a cookie. The POST headers are not added here,
     * so there is no sessionid header and no JSON content type.
     */
    public static void doMultipartRequestWithCookie (@NonNull final Context context, @NonNull String urlString,
                                           final String fieldName,
                                           final String fileName,
                                           final File file,
                                           Map<String, String> fields,
                                           final boolean useSession,
                                           final NetworkResponseListener listener) {
        if (!isNetworkAvailable(context)) {
            listener.onFailure("Internet not available");
            return;
        }

        OkHttpClient client = new OkHttpClient();
        // The read timeout is 5000 ms, and OkHttp retries when a connection attempt fails.
        client.setReadTimeout(5000, TimeUnit.MILLISECONDS);
        client.setRetryOnConnectionFailure(true);

        // generate a multipart request
        String sessionID = new SharedPreferenceUtils().getSessionID(context);
        RequestBody body = generateMultipartBody(fieldName, fileName, file, fields);
        if (body == null) {
            listener.onFailure("Unable to read the file. Please try again");
            return;
        }
        Request request = new Request.Builder()
                .url(urlString)
                .post(body)
                .addHeader("Cookie", "sessionid="+sessionID)
                .build();

        // enqueue request
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
                listener.onFailure("Unable to connect to server. Please try again later");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                handleResponse(context,response,useSession,listener);
            }
        });

    }

    /**
     * method to do a post request
     * @param context application context
     * @param urlString String - url of the server
     * @param jsonArray json object to send to server (can be null)
     * @param listener Custom NetworkResponseListener
     */
    public static void doPostRequest(@NonNull final Context context, @NonNull String urlString, JSONObject jsonArray, final boolean useSession, final NetworkResponseListener listener){

        if (!isNetworkAvailable(context)) {
            listener.onFailure("Internet not available");
            return;
        }

        // a null object is sent as "{}"
        String json = jsonArray == null ? "{}" : jsonArray.toString();

        // generate a request
        final Request request = generatePOSTRequest(context, urlString, json, useSession);

        // create a client
        OkHttpClient client = new OkHttpClient();

        // make request async using client
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
                listener.onFailure("Unable to connect to server. Please try again later");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                handleResponse(context, response, useSession, listener);
            }

        });
    }

    /* method generates a get request
     * appends query params to the url for returning url get request
     */
    private static Request generateGETRequest(Context context ,String urlString, Map<String, String> queryMap, boolean useSession) {

        // create a http url from string
        HttpUrl.Builder httpBuilder = HttpUrl.parse(urlString).newBuilder();

        // add query string if any
        if (queryMap != null) {
            // Each map entry becomes one encoded query parameter, in the map's iteration order.
            // For example {page=2} on .../docs gives .../docs?page=2.
            for (String key: queryMap.keySet()) {
                httpBuilder.addQueryParameter(key,queryMap.get(key));
            }
        }

        // get the okhttp url from builder
        String url = httpBuilder.build().toString();

        // build the request
        // must add the headers
        return new Request.Builder()
                    .headers(generateHeader(context, useSession))
                    .url(url)
                    .build();
    }

    /* method to return the default header, with check of whether to include
     * the session id from saved shared prefs
     */
    private static Headers generateHeader(Context context, boolean useSession) {

        // GET requests carry no content type, only the optional sessionid header.
        Headers.Builder builder = new Headers.Builder();

        // some places we want to include the session id field
        if (useSession) {
            SharedPreferenceUtils prefsutil = new SharedPreferenceUtils();
            // use the saved session id
            String sessionID = prefsutil.getSessionID(context);
            // The session id goes in a header named sessionid, not in a cookie.
            builder.add("sessionid", sessionID);
        }

        return builder.build();
    }

    /* method to generate the multipart request body
     * based on the passed parameters without any headers
     * for uploading multiple files in one field
     */
    private static RequestBody generateMultipartArrayBody(String fieldName, ArrayList<String> fileNames, ArrayList<File> files, Map<String, String> fields) {

        try {

            final MultipartBuilder builder = new MultipartBuilder();

            builder.type(MultipartBuilder.FORM);

            ArrayList<RequestBody> fileBody = new ArrayList<>();

            // add the file fields
            for (int i=0; i<files.size(); i++) {
                fileBody.add(
                        RequestBody.create(
                                MediaType.parse(getFileContentType(files.get(i))),
                                files.get(i)));

                builder.addFormDataPart(fieldName+"["+i+"]", fileNames.get(i), fileBody.get(i));
            }

            // extract the keys of the fields adding each to builder
            for (String key: fields.keySet()) {
                builder.addFormDataPart(key, fields.get(key));
            }

            // return the build body
            return builder.build();

        } catch (Exception e) {
            // Any exception while building, such as an I/O error while reading a content type,
            // ends with a null body being returned.
            e.printStackTrace();
        }

        return null;
    }

    /* returns the content type reported for the file's URL
     * and closes the stream opened while finding it
     */
    private static String getFileContentType(File file) throws IOException {
        URLConnection connection = file.toURL().openConnection();
        try {
            return connection.getContentType();
        } finally {
            connection.getInputStream().close();
        }
    }

    /* generates a multipart request for multiple files
     * uses the default POST headers
     */
    private static Request generateMultipartArrayRequest(Context context, String urlString,
                                                         String fieldName, final ArrayList<String> fileNames,
                                                         final ArrayList<File> files,
                                                         Map<String, String> fields, boolean useSession) {
        RequestBody body = generateMultipartArrayBody(fieldName, fileNames,files, fields);
        if (body == null) {
            return null;
        }
        return new Request.Builder()
                .url(urlString)
                .headers(generatePOSTHeader(context, useSession))
                .post(body)
                .build();
    }

    /* method to generate the multipart request body
     * based on the passed parameters without any headers
     * for a single file upload
     */
    private static RequestBody generateMultipartBody(String fieldName, String fileName, File file, Map<String, String> fields) {

        try {

            final MultipartBuilder builder = new MultipartBuilder();
            // The media type is taken from what URLConnection reports for the file's URL.
            RequestBody formBody = RequestBody.create(MediaType.parse(getFileContentType(file)), file);
            builder.type(MultipartBuilder.FORM);
            // Plain fields are added before the file part here, the reverse of the order in
            // generateMultipartArrayBody. fields must not be null.
            for (String key: fields.keySet()) {
                builder.addFormDataPart(key,fields.get(key));
            }

            builder.addFormDataPart(fieldName, fileName, formBody);

            // return the built body
            return builder.build();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /* generates a multipart request
     * uses the default POST headers
     */
    private static Request generateMultipartRequest(Context context, String urlString, String fieldName, String fileName, File file, Map<String, String> fields,boolean useSession) {
        RequestBody body = generateMultipartBody(fieldName, fileName, file,fields);
        if (body == null) {
            return null;
        }
        return new Request.Builder()
                .url(urlString)
                .headers(generatePOSTHeader(context, useSession))
                .post(body)
                .build();
    }

    /* method to generate headers for post request
     * other than normal headers
     * all POST requests are treated as JSON
     * so simply add a json content type
     */
    private static Headers generatePOSTHeader(Context context, boolean useSession) {

        Headers.Builder builder = new Headers.Builder();

        // some places we want to include the session id field
        if (useSession) {
            // Same session handling as generateHeader. The only difference for POST is the extra
            // Content-Type header below.
            SharedPreferenceUtils prefsutil = new SharedPreferenceUtils();
            // use the saved session id
            String sessionID = prefsutil.getSessionID(context);
            builder.add("sessionid", sessionID);
        }

        // add content type header
        // defaults to json type
        builder.add("Content-Type", "application/json");

        return builder.build();
    }

    /**
     * method generates a post request with json data
     */
    private static Request generatePOSTRequest(Context context, String urlString, String json, boolean useSession) {
        return new Request.Builder()
                .url(urlString)
                .headers(generatePOSTHeader(context, useSession))
                .post(generateRequestBody(json))
                .build();
    }

    /* generates a post request without json data
     */
    private static Request generatePOSTRequest(Context context, String urlString, boolean useSession) {
        return new Request.Builder()
                .url(urlString)
                .headers(generatePOSTHeader(context, useSession))
                .build();
    }

    /**
     * method to return a generated request body for post request
     */
    private static RequestBody generateRequestBody(String json) {
        // The charset is stated explicitly, so the JSON text is encoded as UTF-8.
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
    }

    /*
     * default response handling method
     * uses other methods of this class to handle response
     * this method:
     *  parse response in a json response handler
     *  handles success, failure or auth failures
     */
    private static void handleResponse(Context context, Response response, boolean useSession, NetworkResponseListener listener) throws IOException {
        // Status 500 and above is tested first. Statuses other than 401 get the same generic
        // failure message.
        if (!response.isSuccessful()) {
            response.body().close();
            if (response.networkResponse().code() >= 500) {
                listener.onFailure("Unable to connect to server. Please try again later");
            } else if (response.code() == 401 || response.networkResponse().code() == 401){
                Log.e("Response", "onAuthFailure");
                listener.onAuthFailure();
            } else {
                listener.onFailure("Unable to connect to server. Please try again later");
            }
        } else {
            // The body is read once and kept, because an OkHttp body cannot be read twice.
            final String resultResponse = response.body().string();
            if (useSession) {
                SharedPreferenceUtils sharedPreferenceUtils = new SharedPreferenceUtils();
                // only log whether a session id exists, never its value
                Log.d("SessionID" , sharedPreferenceUtils.getSessionID(context) != null ? "present" : "missing");
            }

            Log.d("Response" , response.toString());
            Log.d("Response Body" , resultResponse);

            // parse the successful JSON response
            parseSuccessfulResponse(resultResponse, listener);
        }
    }

    /**
     * checker against network status
     */
    public static boolean isNetworkAvailable(Context context) {
        // getActiveNetworkInfo returns null when there is no default network. isConnected is false
        // while a connection is still being set up.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /*
     * parse a JSONResponse string to test the error/ success code and handle accordingly
     * basically is a response handler, to which we pass the listener and callback on these checks
     */
    private static void parseSuccessfulResponse(String response, NetworkResponseListener listener){
        try {

            // A body that is not a JSON object, or has no response_code, throws here and ends in
            // onFailure(null).
            JSONObject jsonObject = new JSONObject(response);

            // Code 0 is success. data is preferred, then message, then "". For example
            // {"response_code":0,"message":"ok"} gives "ok".
            if (jsonObject.getInt("response_code") == 0) {
                String data = jsonObject.optString("data",null);
                String msg = jsonObject.optString("message", null);
                String result = data != null ? data : msg != null ? msg : "";

                listener.onResponse(result);
            } else {
                // Code 3 passes the server's message to onFailure. If message is missing,
                // getString throws and the result is onFailure(null).
                if (jsonObject.getInt("response_code") == 3) {
                    listener.onFailure(jsonObject.getString("message"));
                } else {
                    listener.onFailure(jsonObject.optString("message", null));
                }
            }

        } catch (JSONException e) {
            // report failure with a null message
            e.printStackTrace();
            listener.onFailure(null);
        }

    }


}
