package com.norlelin.constants;

/**
 * The web API's URLs. Every one is BASE_URL plus a path, and BASE_URL comes from the system
 * property "norlelin.api.url" (default: the local stand-in server on port 8095). The property is
 * read once, when this class is first loaded, so it must be set before the first network call.
 * None of these is a compile-time constant, so callers read the value at run time.
 */
public class NetworkConstants {

    public static final String BASE_URL = System.getProperty("norlelin.api.url", "http://127.0.0.1:8095/api/v1/");

    // account
    public static final String URL_COUNTRY_LIST = BASE_URL + "common/countries";
    public static final String URL_SIGNUP = BASE_URL + "user/signup";
    public static final String URL_VERIFY_OTP = BASE_URL + "user/verify_otp";
    public static final String URL_LOGIN = BASE_URL + "user/login";
    public static final String URL_FCM_UPDATE = BASE_URL + "user/fcm_token";
    public static final String URL_FORGOT_PASSWORD = BASE_URL + "user/forgot_password";
    public static final String URL_FORGOT_PASSWORD_VERIFY = BASE_URL + "user/forgot_password/verify";
    public static final String URL_CHANGE_PASSWORD = BASE_URL + "user/change_password";
    public static final String URL_GET_DOCUMENTS = BASE_URL + "user/documents";
    public static final String URL_UPLOAD_DOCUMENTS = BASE_URL + "user/documents/upload";

    // enrolment and monitoring
    public static final String URL_ENROLLMENT_DETAILS = BASE_URL + "patient/enrollment";
    public static final String URL_CHECK_ENROLLMENT = BASE_URL + "patient/enrollment/status";
    public static final String URL_REQUEST_ENROLLMENT = BASE_URL + "patient/enrollment/request";
    public static final String URL_SCHEDULE_LIST = BASE_URL + "patient/schedules";
    public static final String URL_SCHEDULE_DATA = BASE_URL + "patient/schedules/data";
    public static final String URL_SCHEDULE_ECG_DATA = BASE_URL + "patient/schedules/ecg";
    public static final String URL_SCHEDULE_IMAGE = BASE_URL + "patient/schedules/image";
    public static final String URL_OTHER_TEST = BASE_URL + "patient/other_test";
    public static final String URL_GET_QUESTIONS = BASE_URL + "patient/questions";

    // content
    public static final String URL_GET_ARTICLES = BASE_URL + "articles";
    public static final String URL_GET_FEATURED_ARTICLES = BASE_URL + "articles/featured";
    public static final String URL_GET_ARTICLE_LIKE = BASE_URL + "articles/like";
    public static final String URL_GET_ARTICLE_UNLIKE = BASE_URL + "articles/unlike";
    public static final String URL_GET_DOCTORS = BASE_URL + "doctors";
    public static final String URL_ASK_DOCTORS = BASE_URL + "doctors/ask";
    public static final String URL_BOOK_DOCTORS = BASE_URL + "doctors/book";

    // calls
    public static final String URL_CALL_CONFIG = BASE_URL + "call/config";
    public static final String URL_REQUEST_CALL = BASE_URL + "call/request";
    public static final String URL_CALL_STATUS = BASE_URL + "call/status";
    public static final String URL_DISCONNECT_CALL = BASE_URL + "call/disconnect";

    private NetworkConstants() {
    }
}
