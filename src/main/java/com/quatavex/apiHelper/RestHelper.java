/*
 * Builds a RestRequest from an action path, query parameters, body parameters, headers, files and
 * a JSON body, then hands it to a RestClient with itself as the listener. Every sendRequest
 * overload fills in defaults and ends in the reqType-first ten-argument version, which stores the
 * call's state in fields. When the client reports back through onRequestComplete, the stored
 * callback receives a Constant code, a message and a RestResponse. If the device is offline at
 * send time, the client is skipped and the callback fires at once.
 */
package com.quatavex.apiHelper;

import android.net.Uri;
import android.util.Log;

import com.quatavex.constant.Constant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class RestHelper implements RestClientListener {

    public static final int REQUEST_TYPE_GET = 0;
    public static final int REQUEST_TYPE_POST = 1;
    public static final int CONTENT_TYPE_FROMDATA = 0;
    public static final int CONTENT_TYPE_JSON = 1;
    public static final int CONTENT_TYPE_MULTIPART = 2;
    /**
     * cancelRequest forwards to this single client, so it acts on whatever this helper last sent.
     */
    RestClient restClient = new RestClient();
    private HashMap<String, Object> params;
    private HashMap<String, String> headers,qryparams;
    /**
     * Overwritten by every sendRequest and read in onRequestComplete, so a result reported after a
     * newer request has started goes to the newer callback.
     */
    private RestHelperCallback callback;
    private int contentType, reqType;
    private String action, identifier;
    static final String NO_INTERNET_ERR = "No internet connection";
    static final String INTERNAL_SERVER_ERR = "Internal Server Error. Please try again later.";

    /**
     * Form-data POST with body parameters only, and no query string, headers or JSON.
     */
    public void sendRequest(String identifier, String action, HashMap<String, Object> params, RestHelperCallback callback) {
        sendRequest(identifier, action, null, params,  null, CONTENT_TYPE_FROMDATA, REQUEST_TYPE_POST,null, callback);
    }

    /**
     * Plain GET with no parameters, headers or body, so the action is used unchanged as the path.
     */
    public void sendRequest(String identifier, String action, RestHelperCallback callback) {
        sendRequest(identifier, action, null, null, null, CONTENT_TYPE_FROMDATA, REQUEST_TYPE_GET, null,callback);
    }

    public void sendRequest(String identifier, String action, HashMap<String, String> queryParams, HashMap<String, Object> params, HashMap<String, String> headers, RestHelperCallback callback) {
        sendRequest(identifier, action, queryParams, params, headers, CONTENT_TYPE_FROMDATA, REQUEST_TYPE_POST,null, callback);
    }

    /**
     * POST whose body is the given JSON object, with content type JSON and no form parameters.
     */
    public void sendRequest(String identifier, String action, JSONObject jsonObject, RestHelperCallback callback) {
        sendRequest(identifier, action, null, null, null, CONTENT_TYPE_JSON, REQUEST_TYPE_POST, jsonObject, callback);
    }

    /**
     * Adds a null file map; the next overloads only reorder arguments into the reqType-first
     * version.
     */
    public void sendRequest(String identifier, String action, HashMap<String, String> queryParams, HashMap<String, Object> params, HashMap<String, String> headers, int contentType, int reqType,JSONObject jsonObject, RestHelperCallback callback) {
        sendRequest(identifier, action, queryParams, params, headers, contentType, reqType,jsonObject,null, callback);

    }

    public void sendRequest(int reqType, String identifier,String action, int contentType, HashMap<String, String> queryParams, HashMap<String, Object> params, HashMap<String, String> headers, JSONObject jsonObject, RestHelperCallback callback) {
        sendRequest(reqType, identifier, action, contentType, queryParams, params, headers,null, jsonObject, callback);
    }

    /**
     * Multipart POST where identifier doubles as the action path; each file entry's key and value
     * are passed to addFile.
     */
    public void sendRequest(String identifier, HashMap<String, Object> params,HashMap<String, String> files, RestHelperCallback callback) {
        sendRequest(REQUEST_TYPE_POST, identifier, identifier, CONTENT_TYPE_MULTIPART, null, params, null, files,null, callback);
    }

    public void sendRequest(String identifier, String action, HashMap<String, String> queryParams, HashMap<String, Object> params, HashMap<String, String> headers, int contentType, int reqType, JSONObject jsonObject,HashMap<String, String> files, RestHelperCallback callback) {
        sendRequest(reqType, identifier, action, contentType, queryParams, params, headers,files, jsonObject, callback);
    }

    public void sendRequest(int reqType, String identifier, String action, int contentType, HashMap<String, String> queryParams, HashMap<String, Object> params, HashMap<String, String> headers,HashMap<String, String> files, JSONObject jsonObject, RestHelperCallback callback) {
        // Method to send rest request to the server
        this.action = action;
        this.params = params;
        this.headers = headers;
        this.callback = callback;
        this.contentType = contentType;
        this.identifier = identifier;
        this.reqType = reqType;
        // Each entry adds key=value&, with only the value run through Uri.encode, in HashMap
        // iteration order and with the trailing & kept. Example: action list with {page=2, q=a b}
        // can give list?page=2&q=a%20b&.
        String urlAdd = "";
        if (queryParams != null && queryParams.size() > 0) {
            Iterator qryIter = queryParams.entrySet().iterator();
            while (qryIter.hasNext()) {
                Map.Entry pair = (Map.Entry) qryIter.next();
                urlAdd += pair.getKey() + "=" + Uri.encode(String.valueOf(pair.getValue())) + "&";
            }
        }

        // Only the local action gains the query string; the action field keeps the bare path.
        if (urlAdd != null && urlAdd.length() > 0) {
            action = action + "?" + urlAdd;
        }

        RestRequest request = new RestRequest();
        request.setIdentifier(identifier);
        // Any reqType other than REQUEST_TYPE_POST yields a GET, not just REQUEST_TYPE_GET.
        if (reqType == REQUEST_TYPE_POST) {
            request.setReqMethod(RestConst.RequestMethod.METHOD_POST);
        } else {
            request.setReqMethod(RestConst.RequestMethod.METHOD_GET);
        }
        String baseUrl = "https://app-server.example/";
        request.setBaseUrl(baseUrl);
        request.setAction(action);
        request.setJsonObject(jsonObject);

        Log.d("API NAME: ", baseUrl + action);

        if (params != null && params.size() > 0) {
            setDefaultParams();
            Iterator paramIter = params.entrySet().iterator();
            while (paramIter.hasNext()) {
                Map.Entry pair = (Map.Entry) paramIter.next();
                Log.d("PARAMS: key=" + pair.getKey(), ", value set");
                request.addParam((String) pair.getKey(), pair.getValue());
            }
        }
        if (headers != null && headers.size() > 0) {
            Iterator headerIter = headers.entrySet().iterator();
            while (headerIter.hasNext()) {
                Map.Entry pair = (Map.Entry) headerIter.next();
                Log.d("HEADERS: key=" + pair.getKey(), ", value set");
                request.addHeader((String) pair.getKey(), (String) pair.getValue());
            }
        }

        if (contentType == CONTENT_TYPE_MULTIPART) {
            request.setContentType(RestConst.ContentType.CONTENT_MULTIPART);
            if (files != null && files.size() > 0) {
                Iterator headerIter = files.entrySet().iterator();
                while (headerIter.hasNext()) {
                    Map.Entry pair = (Map.Entry) headerIter.next();
                    Log.d("HEADERS: key=" + pair.getKey(), ", value=" + pair.getValue());
                    request.addFile((String) pair.getKey(), (String) pair.getValue());
                }
            }


            // A "media" value must be an ArrayList<String> of paths, and a different type throws
            // to the caller because this runs outside the try. The entry is then removed from the
            // caller's own map, which this method shares and does not copy.
            if (params != null && params.containsKey("media")) {
                request.setImageKey("media");
                request.setMediaPathArray((ArrayList<String>) params.get("media"));
                params.remove("media");
            }

        } else if (contentType == CONTENT_TYPE_JSON) {
            request.setContentType(RestConst.ContentType.CONTENT_JSON);
        } else {
            // Any contentType other than multipart or JSON falls back to form data.
            request.setContentType(RestConst.ContentType.CONTENT_FORMDATA);
        }

        try {
            // When offline, the client is never called, and the callback gets FAIL_INTERNET_CODE
            // inside this call, with an empty response carrying the error text.
            if (RestUtil.isConnectingToInternet()) {
                Log.d("executeRestRequest", ":--Network  Available");
                Log.d("exr Action:", ":-" + request.getAction());
                // Passing this as the listener routes the result into onRequestComplete below.
                restClient.execute(request, this);

            } else {
                Log.d("executeRestRequest", ":--Network not Available");
                RestResponse errorResponse = new RestResponse();
                errorResponse.setError(NO_INTERNET_ERR);
                callback.onRequestCallback(Constant.FAIL_INTERNET_CODE, NO_INTERNET_ERR, errorResponse);
            }

        } catch (Exception e) {
            // An exception here, including one thrown by the callback, is only printed, and no
            // callback follows it.
            e.printStackTrace();
        }


    }

    private void setDefaultParams() {
    }

    public void cancelRequest() {
        restClient.cancelRequest();
    }

    /**
     * SUCCESS maps to SUCCESS_CODE with an empty message, and CANCEL maps to CANCEL_CODE. ERROR
     * while the device is offline now maps to FAIL_INTERNET_CODE. FAIL, or ERROR while online,
     * maps to FAIL_CODE. Connectivity is checked again at completion, which tells a dropped
     * network apart from a server failure.
     */
    @Override
    public void onRequestComplete(RestConst.ResponseCode responseCode, RestResponse response) {
        try {
            if (response != null) {
                Log.d("restRes", ":--" + responseCode);
                Log.d("restRes String", ":--" + response.getResString());
                if (responseCode.equals(RestConst.ResponseCode.SUCCESS)) {
                    callback.onRequestCallback(Constant.SUCCESS_CODE, "", response);

                } else {
                    Log.d("RestResponse", ":--" + responseCode);
                    if (responseCode.equals(RestConst.ResponseCode.CANCEL)) {
                        callback.onRequestCallback(Constant.CANCEL_CODE, INTERNAL_SERVER_ERR, response);
                    } else {
                        if (responseCode.equals(RestConst.ResponseCode.ERROR) && !RestUtil.isConnectingToInternet()) {
                            callback.onRequestCallback(Constant.FAIL_INTERNET_CODE, NO_INTERNET_ERR, response);
                        } else {
                            callback.onRequestCallback(Constant.FAIL_CODE, INTERNAL_SERVER_ERR, response);
                        }
                    }
                }
            } else {
                Log.d("RestResponse", ":--" + responseCode);
                // A null response is replaced by an empty RestResponse, so the callback never
                // receives null; the code mapping is the same as above.
                RestResponse errorResponse = new RestResponse();
                if (responseCode.equals(RestConst.ResponseCode.CANCEL)) {
                    callback.onRequestCallback(Constant.CANCEL_CODE, INTERNAL_SERVER_ERR, errorResponse);
                } else {
                    if (responseCode.equals(RestConst.ResponseCode.ERROR) && !RestUtil.isConnectingToInternet()) {
                        callback.onRequestCallback(Constant.FAIL_INTERNET_CODE, NO_INTERNET_ERR, errorResponse);
                    } else {
                        callback.onRequestCallback(Constant.FAIL_CODE, INTERNAL_SERVER_ERR, errorResponse);
                    }
                }
            }

        } catch (Exception e) {
            // A null responseCode throws on equals and ends up here, as does any exception from
            // the callback, with no further notification.
            e.printStackTrace();
        }
    }


    /**
     * requestID carries a Constant code, errorMsg is empty only on success, and response is
     * non-null on every call made by RestHelper.
     */
    public interface RestHelperCallback {
        void onRequestCallback(int requestID, String errorMsg, RestResponse response);
    }
}
