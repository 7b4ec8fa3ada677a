/*
 * Declares the callback through which a finished REST request reports its outcome code and its
 * response; RestHelper implements it.
 */
package com.quatavex.apiHelper;

public interface RestClientListener {


    /**
     * Called when a rest request has completed execution.
     *
     * @param responseCode         Response status of the response e.g. SUCCESS or ERROR
     * @param response             The RestResponse we received to process
     */
    void onRequestComplete(RestConst.ResponseCode responseCode, RestResponse response);
}
