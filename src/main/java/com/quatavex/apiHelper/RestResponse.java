/*
 * Carries the reply body and an error message from RestClient to its listener. error stays null
 * only on success, and the body is kept even for error statuses.
 */
package com.quatavex.apiHelper;

public class RestResponse {

    private String resString;
    private String error;

    public String getResString() {
        return resString;
    }

    public void setResString(String resString) {
        this.resString = resString;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
