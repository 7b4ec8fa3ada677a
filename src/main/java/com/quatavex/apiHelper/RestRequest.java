/*
 * Holds everything one HTTP call needs for RestClient, which reads the package-private fields
 * directly. The maps are LinkedHashMaps, so parameters, headers and files go out in the order
 * first added. Adding an existing key again keeps its position but replaces its value.
 */
package com.quatavex.apiHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * One request as RestHelper builds it; RestClient sends it.
 */
public class RestRequest {

    String identifier;
    RestConst.RequestMethod reqMethod;
    RestConst.ContentType contentType;
    String baseUrl;
    String action;
    JSONObject jsonObject;
    LinkedHashMap<String, Object> params = new LinkedHashMap<>();
    LinkedHashMap<String, String> headers = new LinkedHashMap<>();
    LinkedHashMap<String, String> files = new LinkedHashMap<>();
    /**
     * Part name given to every media path. A param under this same key is left out of the
     * multipart text parts.
     */
    String imageKey;
    /**
     * Starts empty, so a multipart send without media writes no media parts; setMediaPathArray
     * replaces this list with the caller's own.
     */
    ArrayList<String> mediaPathArray = new ArrayList<>();

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setReqMethod(RestConst.RequestMethod reqMethod) {
        this.reqMethod = reqMethod;
    }

    public void setContentType(RestConst.ContentType contentType) {
        this.contentType = contentType;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public void addParam(String key, Object value) {
        params.put(key, value);
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    /**
     * Sends the file at path as a multipart file part named key.
     */
    public void addFile(String key, String path) {
        // Keyed by part name, so a second addFile with the same key replaces the earlier path.
        files.put(key, path);
    }

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    public void setMediaPathArray(ArrayList<String> mediaPathArray) {
        this.mediaPathArray = mediaPathArray;
    }
}
