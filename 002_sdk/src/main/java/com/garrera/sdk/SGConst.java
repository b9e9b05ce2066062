/*
 * Lists the integer result codes the SDK uses, grouped by operation into numeric bands: 30s-40s
 * general errors, 100s init, 200s login and WeChat auth, 300s signup, 600s and 700s password
 * change and reset, 800s kids, 900s session, 1000s token, 1100s payments, 1200s to 2400s orders
 * and single actions, 8000s iOS and 9900s Android local errors. All values are distinct, so a code
 * alone identifies its case. Success does not follow one pattern, so callers must compare against
 * the exact constant.
 */
package com.garrera.sdk;

public class SGConst {
    //返回值定义
    public final static int SGSDK_ERR_UNINITIALIZED = 30;
    /**
     * Like every constant here, this is a compile-time constant copied into calling classes at
     * build time, so a changed value only takes effect in code that is recompiled.
     */
    public final static int SGSDK_ERR_ACCOUNT_UNKNOWN = 31;
    public final static int SGSDK_ERR_NOT_LOGINED = 32;
    public final static int SGSDK_ERR_DATABASE = 33;
    public final static int SGSDK_ERR_WEBPAGE_CLOSED = 41;

    /**
     * Initialization results: 101 is success and 102 to 106 each name a failure reason.
     */
    public final static int SGSDK_INIT_OK = 101;
    public final static int SGSDK_INIT_POST_BAD = 102;
    public final static int SGSDK_INIT_GAME_UNKNOWN = 103;
    public final static int SGSDK_INIT_SECRET_BAD = 104;
    public final static int SGSDK_INIT_CHANNEL_BAD = 105;
    public final static int SGSDK_INIT_VERSION_OBSOLETE = 106;

    public final static int SGSDK_LOGIN_OK = 201;
    public final static int SGSDK_LOGIN_RESET_PASSWD = 202;
    public final static int SGSDK_LOGIN_CREDENTIAL_BAD = 203;
    public final static int SGSDK_LOGIN_WECHAT_BAD = 204;
    public final static int SGSDK_LOGIN_WECHAT = 205;

    /**
     * WeChat authorization codes 210 to 215 sit inside the login band but are separate from
     * SGSDK_LOGIN_WECHAT (205) and SGSDK_LOGIN_WECHAT_BAD (204); success here is 210, not a value
     * ending in 01.
     */
    public final static int SGSDK_WeChat_Auth_Ok = 210;
    public final static int SGSDK_WeChat_Auth_Denied = 211;
    public final static int SGSDK_WeChat_User_Cancel = 212;
    public final static int SGSDK_WeChat_Invalid_Code = 213;
    public final static int SGSDK_WeChat_GetToken_Ok = 214;
    public final static int SGSDK_WeChat_GetUserInfo_Ok = 215;

    /**
     * Further login-flow outcomes use 251 to 255, split from the 201-205 block by the WeChat
     * codes.
     */
    public final static int SGSDK_LOGIN_OPENID_BAD = 251;
    public final static int SGSDK_NOT_INSTALL_SGPLUGIN = 252;
    public final static int SGSDK_SGPLUGIN_ERROR = 253;
    public final static int SGSDK_NOT_INSTALL_WECHAT = 254;
    public final static int SGSDK_LOGIN_SEQUENCE_ENDED = 255;

    /**
     * Signup results run 301 to 310; 310, SGSDK_SIGNUP_GOT_CODE, is not a failure, so the band
     * cannot be read as "everything after 301 is an error".
     */
    public final static int SGSDK_SIGNUP_OK = 301;
    public final static int SGSDK_SIGNUP_CAPTCHA_NEEDED = 302;
    public final static int SGSDK_SIGNUP_PASSWORD_MISMATCHING = 303;
    public final static int SGSDK_SIGNUP_PASSWORD_TOO_SHORT = 304;
    public final static int SGSDK_SIGNUP_ACCOUNT_OCCUPIED = 305;
    public final static int SGSDK_SIGNUP_CAPTHA_MISSING = 306;
    public final static int SGSDK_SIGNUP_CAPTHA_OBSOLETE = 307;
    public final static int SGSDK_SIGNUP_CAPTHA_WRONG = 308;
    public final static int SGSDK_SIGNUP_ACCOUNT_ERROR = 309;
    public final static int SGSDK_SIGNUP_GOT_CODE = 310;

    /**
     * Password change uses 601 to 604; nothing is assigned in the 400s or 500s.
     */
    public final static int SGSDK_CHGPASSWD_OK = 601;
    public final static int SGSDK_CHGPASSWD_NEWPASSWORD_MISMATCHING = 602;
    public final static int SGSDK_CHGPASSWD_NEWPASSWORD_TOO_SHORT = 603;
    public final static int SGSDK_CHGPASSWD_OLDPASSWD_WRONG = 604;

    /**
     * The reset-password band starts at 700 rather than 701: SGSDK_RSTPASSWD_OPEN comes before the
     * OK code.
     */
    public final static int SGSDK_RSTPASSWD_OPEN = 700;
    public final static int SGSDK_RSTPASSWD_OK = 701;
    public final static int SGSDK_RSTPASSWD_POST_BAD = 702;
    public final static int SGSDK_RSTPASSWD_DISABLED = 703;
    public final static int SGSDK_RSTPASSWD_PASSWORD_MISMATCHING = 704;
    public final static int SGSDK_RSTPASSWD_FAILED = 705;
    public final static int SGSDK_RSTPASSWD_PASSWORD_BAD = 706;

    /**
     * Kid-management codes skip 803 to 805, so 806 follows 802 directly.
     */
    public final static int SGSDK_MYKID_OK = 801;
    public final static int SGSDK_MYKID_FIELD_BLANK = 802;
    public final static int SGSDK_MYKID_INDEX_BAD = 806;

    public final static int SGSDK_VERIFYSESSION_OK = 901;
    public final static int SGSDK_VERIFYSESSION_ERROR = 902;
    public final static int SGSDK_VERIFYSESSION_POST_BAD = 903;
    public final static int SGSDK_VERIFYSESSION_GAME_UNKNOWN = 904;
    public final static int SGSDK_VERIFYSESSION_SIGN_BAD = 905;

    public final static int SGSDK_LOGINTOKEN_OK = 1001;
    public final static int SGSDK_LOGINTOKEN_TOKEN_UNKNOWN = 1002;
    public final static int SGSDK_LOGINTOKEN_TOKEN_BAD = 1003;

    /**
     * Generic payment results run 1101 to 1111; the platform-specific blocks below start at 1120,
     * 1130 and 1151.
     */
    public final static int SGSDK_PAY_OK = 1101;
    public final static int SGSDK_PAY_ERROR = 1102;
    public final static int SGSDK_PAY_DATA_BAD = 1103;
    public final static int SGSDK_PAY_ORDER_DUPLICATED = 1104;
    public final static int SGSDK_PAY_U8SEND_ERROR = 1105;
    public final static int SGSDK_PAY_U8RECV_ERROR = 1106;
    public final static int SGSDK_PAY_U8CALLBACK_FAILED = 1107;
    public final static int SGSDK_PAY_NOTIFY_WAITING = 1108;
    public final static int SGSDK_PAY_RECEIPT_BAD = 1109;
    public final static int SGSDK_PAY_GAMESVRCALLBACK_FAILED = 1110;
    public final static int SGSDK_PAY_GAMESVRSEND_ERROR = 1111;
    //微信支付错误
    public final static int SGSDK_PAY_WECHAT_OK = 1120;
    public final static int SGSDK_PAY_WECHAT_ORDER_OK = 1121;
    public final static int SGSDK_PAY_WECHAT_ORDER_ERROR = 1122;
    public final static int SGSDK_PAY_WECHAT_ORDER_FAILED = 1123;
    public final static int SGSDK_PAY_WECHAT_POSTRSP_EMPTY = 1124;
    /**
     * 1125 is not assigned, so WeChat payment codes run 1120-1124 and then 1126-1127.
     */
    public final static int SGSDK_PAY_WECHAT_FAILED = 1126;
    public final static int SGSDK_PAY_WECHAT_SIGN_BAD = 1127;



    //苹果支付错误
    public final static int SGSDK_PAY_APPLE_UNINITIALIZED = 1130;
    /**
     * Apple payment codes form one unbroken run from 1130 to 1142, with success values such as
     * 1136 and 1141 in the middle.
     */
    public final static int SGSDK_PAY_APPLE_INITIALIZED = 1131;
    public final static int SGSDK_PAY_APPLE_UNABLE = 1132;
    public final static int SGSDK_PAY_APPLE_PRODUCT_MISSING = 1133;
    public final static int SGSDK_PAY_APPLE_PRODUCT_BAD = 1134;
    public final static int SGSDK_PAY_APPLE_PRODUCT_UNKNOWN = 1135;
    public final static int SGSDK_PAY_APPLE_PURCHASE_OK = 1136;
    public final static int SGSDK_PAY_APPLE_PURCHASE_FAILED = 1137;
    public final static int SGSDK_PAY_APPLE_PURCHASE_STATE_UNKNOWN = 1138;
    public final static int SGSDK_PAY_APPLE_RECEIPT_FAILED = 1139;
    public final static int SGSDK_PAY_APPLE_RESTORE_NOTHING = 1140;
    public final static int SGSDK_PAY_APPLE_RESTORE_OK = 1141;
    public final static int SGSDK_PAY_APPLE_ONGOING = 1142;

    //谷歌支付错误
    public final static int SGSDK_PAY_GOOGLE_INITIALIZED = 1151;
    /**
     * Google payment codes are grouped by step in tens: 1150s init, 1160s subscription, 1170s
     * purchase and consume, 1180s restore, and 1190 channel error.
     */
    public final static int SGSDK_PAY_GOOGLE_INITIALIZATION_ERROR = 1152;

    public final static int SGSDK_PAY_GOOGLE_SUBSCRIBED = 1161;
    public final static int SGSDK_PAY_GOOGLE_SUBSCRIPTION_FAILED = 1162;

    public final static int SGSDK_PAY_GOOGLE_PUCHASE_OK = 1171;
    public final static int SGSDK_PAY_GOOGLE_PUCHASE_FAILED = 1172;

    public final static int SGSDK_PAY_GOOGLE_CONSUME_OK = 1173;
    public final static int SGSDK_PAY_GOOGLE_CONSUME_FAILED = 1174;

    public final static int SGSDK_PAY_GOOGLE_RESTORE_NOTHING = 1180;
    public final static int SGSDK_PAY_GOOGLE_RESTORE_OK = 1181;

    public final static int SGSDK_PAY_GOOGLE_SDK_CHANNEL_ERROR = 1190;

    /**
     * Order lookup codes 1201 to 1206 give post, game, sign and unknown-order failures their own
     * values.
     */
    public final static int SGSDK_GETORDER_OK = 1201;
    public final static int SGSDK_GETORDER_ERROR = 1202;
    public final static int SGSDK_GETORDER_POST_BAD = 1203;
    public final static int SGSDK_GETORDER_GAME_UNKNOWN = 1204;
    public final static int SGSDK_GETORDER_SIGN_ERROR = 1205;
    public final static int SGSDK_GETORDER_ORDER_UNKNOWN = 1206;

    /**
     * The remaining single-operation bands step by hundreds from 1300 to 1800, then jump to 2401.
     */
    public final static int SGSDK_GAMESTART_OK = 1301;

    public final static int SGSDK_GAMESTOP_OK = 1401;
    public final static int SGSDK_GAMESTOP_NOT_STARTED = 1402;

    public final static int SGSDK_SELKID_OK = 1501;
    public final static int SGSDK_SELKID_INDEX_BAD = 1502;

    public final static int SGSDK_LOGOUT_OK = 1601;

    public final static int SGSDK_CHANGE_LANGUAGE_OK = 1701;

    public final static int SGSDK_MY_Account_OK = 1801;


    public final static int SGSDK_Parental_Lock_OK = 2401;

    //本地校验错误
    public final static int SGSDK_ERR_ANDROID_METADATA = 9900;
    /**
     * Android-side local errors start at 9900, with gaps at 9902-9903 and 9908-9909, and tens for
     * the web API call, response and cancel cases.
     */
    public final static int SGSDK_ERR_INIT = 9901;
    public final static int SGSDK_ERR_OUTSIDEWEB_START = 9904;
    public final static int SGSDK_ERR_WEBACTIVITY_START = 9905;
    public final static int SGSDK_ERR_WEBVIEW_CREATE = 9906;
    public final static int SGSDK_ERR_PAGE_LOAD = 9907;
    public final static int SGSDK_ERR_ANDROID_WEBAPI_CALL = 9910;
    public final static int SGSDK_ERR_ANDROID_WEBAPI_RSP = 9920;
    public final static int SGSDK_ERR_ANDROID_WEBAPI_CANCELLED = 9930;

    /**
     * iOS-side local errors use 8000 to 8004, numerically below the Android block even though they
     * are declared after it.
     */
    public final static int SGSDK_ERR_IOS_GET_RESULT = 8000;
    public final static int SGSDK_ERR_IOS_JSON = 8001;
    public final static int SGSDK_ERR_IOS_HTTP_RSP = 8002;
    public final static int SGSDK_ERR_IOS_HTTP_RSP_SYNTAX = 8003;
    public final static int SGSDK_ERR_IOS_GET_OPENID = 8004;

}
