/*
 * Groups the enums that describe a request's content type and HTTP method, and a response's
 * outcome and payload kind.
 */
package com.quatavex.apiHelper;

public class RestConst {


    public enum ContentType {
        CONTENT_JSON,
        CONTENT_FORMDATA,
        CONTENT_MULTIPART,
    }

    public enum RequestMethod {
        METHOD_GET,
        METHOD_POST,
    }

    public enum ResponseCode {
        SUCCESS, ERROR,CANCEL,FAIL
    }

    public enum ResponseType {
        RES_TYPE_JSON,RES_TYPE_IMAGE,
    }


}
