/*
 * Uploads a document file to the server as a multipart request and hands the caller the URL that
 * comes back. uploadDocumentImage sends the request and relays failure and auth-failure callbacks
 * unchanged. A successful body is reduced by parseDocumentUploadData to its "url" string before it
 * reaches the listener.
 */
package com.norlelin.intractors;

import android.content.Context;

import com.norlelin.constants.NetworkConstants;
import com.norlelin.listener.InteractorResponseListener;
import com.norlelin.listener.NetworkResponseListener;
import com.norlelin.services.network.NetworkCall;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDocumentScreenInteractor extends BaseInteractor {

    public AddDocumentScreenInteractor(Context context) {
        super(context);
    }

    //region parser functions
    private String parseDocumentUploadData(String data) {
        String fileURL = "";

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonObject == null)
            return fileURL;

        try {
            fileURL = jsonObject.getString("url");

        } catch (JSONException e) {
            e.printStackTrace();

        }
        return fileURL;
    }
    //endregion

    //region interface implementation
    public void uploadDocumentImage(File file, String name, InteractorResponseListener responseListener) {

        Map<String, String> headers = new HashMap<>();
        // The name value travels twice: as the "name" header here and as the argument after the
        // "file" part name in the call below.
        headers.put("name", name);

        NetworkCall.doMultipartRequestWithCookie(context, NetworkConstants.URL_UPLOAD_DOCUMENTS, "file", name, file, headers, true, new NetworkResponseListener() {
            @Override
            public void onResponse(String response) {
                responseListener.onResponse(parseDocumentUploadData(response));
            }

            @Override
            public void onFailure(String errorMessage) {
                responseListener.onFailure(errorMessage);
            }

            @Override
            public void onAuthFailure() {
                responseListener.onAuthFailure();
            }
        });

    }
    //endregion
}
