/*
 * Runs one POST off the main thread with AsyncTask. doInBackground sends the request's payload as
 * JSON with a bearer token, and onPostExecute, on the main thread, passes the parsed answer or the
 * failure to the GLRequestDone. The status code and message travel between the two through fields,
 * so each instance serves a single request, and AsyncTask refuses a second execute anyway.
 */
package io.garleren.sdk.network;

import android.os.AsyncTask;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POSTs a request's payload as JSON and reads the answer into its response class.
 */
public class GLPostReqAsync extends AsyncTask<GLRequest, Void, GLResponse> {

    private final String apiToken;
    private final GLRequestDone requestDone;
    private int statusCode;
    private String statusMessage;

    public GLPostReqAsync(String apiToken, GLRequestDone requestDone) {
        this.apiToken = apiToken;
        this.requestDone = requestDone;
    }

    @Override
    protected GLResponse doInBackground(GLRequest... requests) {
        // Only the first request is sent, and any others passed to execute are ignored.
        GLRequest request = requests[0];
        Gson gson = new Gson();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.url).openConnection();
            connection.setRequestMethod("POST");
            // setDoOutput lets the connection send a request body, which the JSON payload needs.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + apiToken);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(gson.toJson(request.payload).getBytes(StandardCharsets.UTF_8));
            }
            statusCode = connection.getResponseCode();
            statusMessage = connection.getResponseMessage();
            // Integer division keeps the whole 2xx class: 204 / 100 is 2 and passes, while 304 and
            // 404 give 3 and 4 and fail with their own status.
            if (statusCode / 100 != 2) {
                return null;
            }
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                GLResponse response = new GLResponse();
                response.responseObject = gson.fromJson(reader, request.responseClass);
                return response;
            }
        } catch (Exception e) {
            //  No answer: the status stays 0
            statusMessage = e.toString();
            return null;
        } finally {
            if (connection != null) {
                // This runs on every path, including the early returns and the catch.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(GLResponse response) {
        if (response != null) {
            // For example, a 401 answer arrives here as GLRequestFailed(401, its message).
            requestDone.GLRequestSuccess(response);
        } else {
            requestDone.GLRequestFailed(statusCode, statusMessage);
        }
    }
}
