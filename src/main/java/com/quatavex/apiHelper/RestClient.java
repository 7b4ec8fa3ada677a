/*
 * Performs one HTTP call per execute on an AsyncTask. doInBackground opens a connection to baseUrl
 * plus action and copies the headers. For POST it writes a body shaped by the content type: JSON,
 * multipart or URL-encoded form. It then reads the reply into a RestResponse, marking any non-2xx
 * status or exception as an error. onPostExecute or onCancelled then hands the result to the
 * RestClientListener on the main thread. Only the latest task is kept, so cancelRequest reaches
 * only the most recent execute.
 */
package com.quatavex.apiHelper;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends a RestRequest on a background thread and answers its listener on the main thread:
 * SUCCESS with the body for a 2xx, ERROR for another status or a failed connection, CANCEL once
 * cancelRequest stopped it.
 */
public class RestClient {

    /**
     * Multipart separator. Each part starts with "--" plus this value, and the body ends with
     * "--", this value and "--".
     */
    private static final String BOUNDARY = "----RestClientBoundary7MA4YWxkTrZu0gW";
    private RequestTask task;

    public void execute(RestRequest request, RestClientListener listener) {
        task = new RequestTask(request, listener);
        task.execute();
    }

    public void cancelRequest() {
        if (task != null) {
            // cancel(true) may interrupt the worker thread. Once cancelled, AsyncTask calls
            // onCancelled instead of onPostExecute, so the listener gets CANCEL with a null
            // response.
            task.cancel(true);
        }
    }

    private static class RequestTask extends AsyncTask<Void, Void, RestResponse> {
        private RestRequest request;
        private RestClientListener listener;

        RequestTask(RestRequest request, RestClientListener listener) {
            this.request = request;
            this.listener = listener;
        }

        @Override
        protected RestResponse doInBackground(Void... voids) {
            RestResponse response = new RestResponse();
            try {
                // The two parts are joined with no separator added between them.
                HttpURLConnection connection = (HttpURLConnection) new URL(request.baseUrl + request.action).openConnection();
                for (Map.Entry<String, String> header : request.headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                // Any other method sends no body and keeps HttpURLConnection's default GET.
                if (request.reqMethod == RestConst.RequestMethod.METHOD_POST) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    writeBody(connection);
                }
                // getResponseCode sends the request, including any body already written, and
                // blocks until the status line arrives.
                int code = connection.getResponseCode();
                // From 400 up, getInputStream would throw, so the error stream is read instead.
                // That stream can be null when there is no body, and it is then stored as an empty
                // string.
                InputStream input = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                response.setResString(input == null ? "" : new String(read(input), "UTF-8"));
                // Integer division picks the status class. For example, 204/100 is 2, so it counts
                // as success. 304/100 is 3, so its body is stored but the response is also marked
                // "HTTP 304".
                if (code / 100 != 2) {
                    response.setError("HTTP " + code);
                }
                connection.disconnect();
            } catch (Exception e) {
                // getMessage can be null; String.valueOf turns that into the text "null", so error
                // is never left null here and the listener still gets ERROR.
                response.setError(String.valueOf(e.getMessage()));
            }
            return response;
        }

        /**
         * A contentType other than JSON or multipart, including null, falls through to a
         * URL-encoded form.
         */
        private void writeBody(HttpURLConnection connection) throws Exception {
            if (request.contentType == RestConst.ContentType.CONTENT_JSON) {
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // String.valueOf means a null jsonObject is sent as the text null rather than
                // throwing.
                write(connection, String.valueOf(request.jsonObject).getBytes("UTF-8"));
            } else if (request.contentType == RestConst.ContentType.CONTENT_MULTIPART) {
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                OutputStream out = connection.getOutputStream();
                // Text parts go out first, in the order params were added.
                for (Map.Entry<String, Object> param : request.params.entrySet()) {
                    // the media list goes out as files under the image key, not as text
                    if (!param.getKey().equals(request.imageKey)) {
                        out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
                                + "\"\r\n\r\n" + param.getValue() + "\r\n").getBytes("UTF-8"));
                    }
                }
                // Then the named file parts, one per key.
                for (Map.Entry<String, String> file : request.files.entrySet()) {
                    writeFile(out, file.getKey(), file.getValue());
                }
                // Then every media path becomes its own part, all sharing the name imageKey.
                for (String path : request.mediaPathArray) {
                    writeFile(out, request.imageKey, path);
                }
                // The closing delimiter ends the multipart body; without it the server cannot tell
                // where the last part stops.
                out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
                out.close();
            } else {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                StringBuilder body = new StringBuilder();
                // For example, params a=1 and b="x y" give a=1&b=x+y, since URLEncoder turns a
                // space into a plus sign.
                for (Map.Entry<String, Object> param : request.params.entrySet()) {
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                write(connection, body.toString().getBytes("UTF-8"));
            }
        }

        /**
         * The whole file is read into memory before it is written. Its part type is always
         * application/octet-stream, and the part name is key.
         */
        private void writeFile(OutputStream out, String key, String path) throws Exception {
            File file = new File(path);
            out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + key + "\"; filename=\""
                    + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            out.write(read(new FileInputStream(file)));
            out.write("\r\n".getBytes("UTF-8"));
        }

        private void write(HttpURLConnection connection, byte[] body) throws Exception {
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
        }

        /**
         * Drains the stream through an 8 KB buffer until read returns -1, then closes it. An empty
         * stream gives an empty array.
         */
        private byte[] read(InputStream input) throws Exception {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            input.close();
            return bytes.toByteArray();
        }

        @Override
        protected void onPostExecute(RestResponse response) {
            // The outcome rests only on whether error is null, which doInBackground sets for any
            // non-2xx code or exception.
            listener.onRequestComplete(response.getError() == null ? RestConst.ResponseCode.SUCCESS
                    : RestConst.ResponseCode.ERROR, response);
        }

        @Override
        protected void onCancelled() {
            listener.onRequestComplete(RestConst.ResponseCode.CANCEL, null);
        }
    }
}
