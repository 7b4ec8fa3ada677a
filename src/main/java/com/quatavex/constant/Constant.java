/*
 * Shared constants for the rest of the app: server request paths, integer result codes, cache
 * folder pieces, preference keys, and a database name and version.
 */
package com.quatavex.constant;

public class Constant {

    public static final String INTENT_ISFIRST = "isFirst";

    public static final String PATH = "http://sampark.example/WebServices/api.php";
    public static final String BASE_URL = "http://sampark.example/";

    /**
     * Both update paths append the same query to BASE_URL, so changing BASE_URL moves them too.
     * They are compile-time constants, so Java copies their values into the classes that use them,
     * and those classes must be recompiled after a change.
     */
    public static final String API_UPDATE_PROFILE = BASE_URL + "WebServices/api.php?request=updateMemberFromApp";
    public static final String API_UPDATE_PROFILE_2 = BASE_URL + "WebServices/api.php?request=updateMemberFromApp";

    /**
     * Result codes 0 to 3 are distinct ints that a caller can switch on, so any new code needs its
     * own unused value.
     */
    public static final int FAIL_CODE = 0;
    public static final int SUCCESS_CODE = 1;
    public static final int CANCEL_CODE = 2;
    public static final int FAIL_INTERNET_CODE = 3;

    public static final String FOLDER_NAME = "/Android/data/com.Sampark/cache/";
    public static final String LOW = "low/";
    public static final String HIGH = "high/";
    public static final String PREFRENCE = "pref";

    public static final String PREF_LAST_ID = "lastId";
    public static final String PREF_QUOTE_SEEN = "Quote";
    public static final String ITEM = "item";
    public static final String PREF_LAST_DATE = "lastDate";
    public static final String PREF_IMAGE_PATH = "imagepath";
    public static final String PREF_MOBILE_NO = "mobileNo";
    public static final String PREF_DATE_SYNC = "sync";
    public static final String PREF_IS_VERIFIED = "isVerifiedViaVersion";
    public static final String PREF_ISNOTIFICATION_SET = "notification";
    public static final String DB_NAME = "Demo";
    public static final int DB_VERSION = 5;
}
